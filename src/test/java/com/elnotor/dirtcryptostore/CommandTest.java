/*
 * Drives the cryptostore command through scripted TestServer runs and checks the chat each sender
 * receives. The tests cover a player's status view, the permission gate on admin subcommands, an
 * operator's force-confirm, cancel and reload, and tab completion. Each test gets its own server
 * in a fresh temporary directory. Output is matched by substring, so unrelated lines do not affect
 * the result.
 */
package com.elnotor.dirtcryptostore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnotor.dirtcryptostore.model.PendingInvoice;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    @TempDir
    Path dir;

    /**
     * The failure message includes the whole output, so a missing line can be seen in context.
     */
    static void assertContains(String out, String... expected) {
        for (String text : expected) {
            assertTrue(out.contains(text), text + " in:\n" + out);
        }
    }

    @Test
    void statusShowsThePlayersOwnPendingInvoice() throws Exception {
        try (TestServer test = new TestServer(dir)) {
            // The command without "as" is sent from the console, which is refused because it is
            // not a player. The leading newline in the expected text makes sure that reply is a
            // line of its own, not one tagged with a player name.
            assertContains(test.run("join Steve", "as Steve cryptostore status", "cryptostore status"),
                    "[Steve] You do not have a pending payment.", "\nOnly players can use this command.");
            test.buy("Steve", 15);
            // The 30-minute expiry already reads 29m a moment after creation, so the remaining
            // minutes are shown rounded down.
            assertContains(test.run("as Steve cryptostore status"), "[Steve] Product: coins", "[Steve] Amount: 0.0000",
                    "[Steve] TXID: N/A", "[Steve] Status: PENDING", "[Steve] Expires in: 29m", "[Steve] Notes: Invoice created.");
        }
    }

    @Test
    void adminCommandsNeedTheAdminPermission() throws Exception {
        try (TestServer test = new TestServer(dir)) {
            String out = test.run("join Steve", "as Steve cryptostore review", "as Steve cryptostore forceconfirm x",
                    "as Steve cryptostore cancelinvoice x", "as Steve cryptostore reload");
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // exactly the number of refusals. This holds even when a refusal ends the output. Four
            // commands must give four refusals.
            assertEquals(4, out.split("You do not have permission.", -1).length - 1, out);
        }
    }

    @Test
    void adminsForceConfirmCancelAndReload() throws Exception {
        try (TestServer test = new TestServer(dir)) {
            // Each subcommand is sent once without an id and once with an unknown one. This checks
            // both the usage line and the not-found reply, and the last expected string also fixes
            // their order.
            assertContains(test.run("join Admin", "op Admin", "as Admin cryptostore review", "as Admin cryptostore forceconfirm",
                            "as Admin cryptostore forceconfirm nope", "as Admin cryptostore cancelinvoice", "as Admin cryptostore cancelinvoice nope"),
                    "[Admin] No invoices are currently under review.", "[Admin] Usage: /cryptostore forceconfirm <invoiceId>",
                    "[Admin] Invoice not found.\n[Admin] Usage: /cryptostore cancelinvoice <invoiceId>\n[Admin] Invoice not found.");

            PendingInvoice vip = test.buy("Steve", 11);
            // The output length before the command is kept so the wait below only looks at text
            // printed after this point.
            int mark = test.output().length();
            assertContains(test.run("as Admin cryptostore forceconfirm " + vip.getInvoiceId()), "[Admin] Invoice force-confirmed: " + vip.getInvoiceId());
            // Delivery is waited for rather than read from run's output, and the give line shows
            // the product command ran.
            test.await(mark, "Gave 5 [DIAMOND] to Steve");
            assertEquals(PendingInvoice.Status.FULFILLED, vip.getStatus());

            PendingInvoice coins = test.buy("Steve", 15);
            String cancelled = test.run("as Admin cryptostore cancelinvoice " + coins.getInvoiceId(), "inv Steve");
            assertContains(cancelled, "[Admin] Invoice cancelled: " + coins.getInvoiceId(), "[Steve] Your pending payment was cancelled.");
            // Slot 40 is the off-hand, so its absence means the QR map was taken back on cancel.
            assertFalse(cancelled.contains("slot 40:"), cancelled);
            // An admin cancel leaves the invoice EXPIRED with its own note.
            assertEquals(PendingInvoice.Status.EXPIRED, coins.getStatus());
            assertEquals("Cancelled by admin.", coins.getNotes());

            Path config = dir.resolve("plugins/DirtCryptoStore/config.yml");
            // The config is edited on disk, so the store item shown after reload proves the new
            // display name was read.
            Files.writeString(config, Files.readString(config).replace("&eGold Pack", "&eGold Bundle"));
            assertContains(test.run("as Admin cryptostore reload", "as Admin cryptostore", "inv Admin"),
                    "[Admin] DirtCryptoStore reloaded.", "top 15: GOLD_INGOT \"Gold Bundle\"");
        }
    }

    @Test
    void tabCompletionFollowsPrefixAndPermission() throws Exception {
        try (TestServer test = new TestServer(dir)) {
            String id = test.buy("Steve", 11).getInvoiceId();
            // A trailing space asks for completions of an empty next word. Steve only gets status,
            // and the admin gets the subcommands starting with "re". A four-character id prefix
            // completes to the full invoice id. An unpermitted subcommand, or one that takes no
            // id, gives an empty list.
            assertContains(test.run("join Admin", "op Admin", "tab Steve cryptostore ", "tab Admin cryptostore re",
                            "tab Admin cryptostore forceconfirm " + id.substring(0, 4), "tab Steve cryptostore cancelinvoice ",
                            "tab Admin cryptostore status "),
                    "[Steve] tab: status\n", "[Admin] tab: reload, review\n", "[Admin] tab: " + id + "\n", "[Steve] tab: \n", "[Admin] tab: \n");
        }
    }
}
