/*
 * Checks what the plugin keeps in its SQLite file across restarts. A second TestServer on the same
 * directory acts as the restart, and the sql helper reads or edits the database directly between
 * runs. The first test checks that an open invoice comes back with its id, amount, status, txid
 * and notes, and that paid and reviewed invoices keep their effect. The second checks that loading
 * expires overdue invoices and prunes rows by age and status.
 */
package com.elnotor.dirtcryptostore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnotor.dirtcryptostore.model.PendingInvoice;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ChainServer;

class PersistenceTest {

    @TempDir
    Path dir;

    /**
     * Runs one statement on the plugin's database file, binding values to parameters 1, 2 and so
     * on. For an update it returns the changed row count. For a query it returns the first column
     * of the first row, or -1 when there is no row.
     */
    static int sql(Path dir, String statement, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/DirtCryptoStore/dirtcryptostore.db"));
             PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        }
    }

    @Test
    void invoicesSurviveARestartAndKeepTheirAmountsReserved() throws Exception {
        // This chain server is started and stopped by hand, because it has to outlive the first
        // server; the finally below stops it.
        ChainServer chain = ChainServer.start(0, 800000, 50000);
        // Sequential amounts make the next amount after the restart predictable.
        String[] config = PaymentWatcherTest.chainConfig(chain.getPort(), "mode: RANDOM_RANGE", "mode: SEQUENTIAL");
        PendingInvoice before;
        String bobId;
        try (TestServer test = new TestServer(dir, config)) {
            before = test.buy("Steve", 15);
            int mark = test.output().length();
            PaymentWatcherTest.post(chain, "/send?to=" + PaymentWatcherTest.ADDRESS + ":" + before.getAmountSats());
            test.await(mark, "[Steve] Payment detected");
            // Force-confirming Alex leaves a paid invoice for him to run into after the restart.
            test.run("cryptostore forceconfirm " + test.buy("Alex", 11).getInvoiceId());
            PendingInvoice bob = test.buy("Bob", 11);
            bobId = bob.getInvoiceId();
            // Bob's invoice loads after Steve's and names the transaction Steve's claimed.
            test.plugin.getInvoiceManager().markUnderReview(bob, before.getTxid(), 0, "TXID already claimed by another invoice.");
        }
        // The config written by the first server stays on disk, so the restarted watcher still
        // reaches the chain server, as the final delivery shows.
        try (TestServer test = new TestServer(dir)) {
            String out = test.run("join Steve", "as Steve cryptostore");
            // Steve's DETECTED invoice still counts as pending after loading, so the command
            // reopens the payment screen.
            assertTrue(out.contains("[Steve] You already have a pending payment.\n[Steve] opened: Crypto Payment"), out);
            PendingInvoice after = test.pending("Steve");
            assertEquals(List.of(before.getInvoiceId(), before.getAmountSats(), PendingInvoice.Status.DETECTED, before.getTxid(), before.getNotes()),
                    List.of(after.getInvoiceId(), after.getAmountSats(), after.getStatus(), after.getTxid(), after.getNotes()));

            // The counter starts again at base+1, which Steve's open invoice still holds.
            assertEquals(before.getAmountSats() + 1, test.buy("Carl", 15).getAmountSats());
            // Alex's forced confirmation survived the restart, so buying VIP again is refused.
            assertTrue(test.run("join Alex", "as Alex cryptostore", "click Alex 11").contains("[Alex] This invoice is already paid."));
            assertTrue(test.run("cryptostore review").contains("Invoice: " + bobId));
            test.run("join Bob");
            // An invoice under review is not treated as Bob's pending invoice.
            assertNull(test.pending("Bob"));

            int mark = test.output().length();
            // The transaction detected before the restart confirms now, and the restarted server
            // delivers it.
            PaymentWatcherTest.post(chain, "/mine?blocks=2");
            test.await(mark, "[Steve] Your purchase has been delivered.");
        } finally {
            chain.stop();
        }
    }

    @Test
    void loadExpiresOverdueInvoicesAndPrunesOldOnes() throws Exception {
        String cancelled;
        String overdue;
        String open;
        String stevesNext;
        try (TestServer test = new TestServer(dir)) {
            cancelled = test.buy("Steve", 11).getInvoiceId();
            // Slot 22 on the payment screen cancels, which leaves Steve free to buy again.
            test.run("click Steve 22");
            stevesNext = test.buy("Steve", 15).getInvoiceId();
            overdue = test.buy("Alex", 11).getInvoiceId();
            open = test.buy("Bob", 11).getInvoiceId();
        }
        // An expires_at of 1 sets a deadline long past, so the next load must expire this invoice.
        sql(dir, "UPDATE invoices SET expires_at = ? WHERE invoice_id = ?", 1L, overdue);
        // Everything is older than zero days; only cancelled invoices are pruned.
        try (TestServer test = new TestServer(dir, "prune-after-days: 30", "prune-after-days: 0", "      - EXPIRED\n", "")) {
            assertNull(test.plugin.getInvoiceManager().getInvoiceById(cancelled));
            // The row is gone from the file as well as from memory.
            assertEquals(0, sql(dir, "SELECT COUNT(*) FROM invoices WHERE invoice_id = ?", cancelled));
            assertEquals(PendingInvoice.Status.EXPIRED, test.plugin.getInvoiceManager().getInvoiceById(overdue).getStatus());
            assertEquals(PendingInvoice.Status.PENDING, test.plugin.getInvoiceManager().getInvoiceById(open).getStatus());
            // Pruning Steve's cancelled invoice leaves him his next one.
            test.run("join Steve");
            assertEquals(stevesNext, test.pending("Steve").getInvoiceId());
        }
    }
}
