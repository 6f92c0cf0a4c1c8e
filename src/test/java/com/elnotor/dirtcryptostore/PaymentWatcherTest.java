/*
 * Runs the payment watcher against a local chain server that each test drives by POST requests,
 * sending transactions and mining blocks. The tests cover an exact payment moving from pending to
 * detected to fulfilled after two confirmations, and a transaction older than its invoice being
 * ignored. They also cover one transaction paying two invoices, an unpaid invoice expiring, and
 * live USD pricing with its fallback and its refusal. A fresh chain server is started before each
 * test and stopped after it, and TestServer is pointed at its port through config text
 * replacements.
 */
package com.elnotor.dirtcryptostore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnotor.dirtcryptostore.model.PendingInvoice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ChainServer;

class PaymentWatcherTest {

    /**
     * This is the wallet address text from the shipped config; QrMapTest replaces the same text
     * with an over-long one.
     */
    static final String ADDRESS = "bc1qexampleaddressreplacewithyourownxxxxxx";

    @TempDir
    Path dir;
    ChainServer chain;

    @BeforeEach
    void startChain() throws IOException {
        // The last argument is the BTC price the feed reports, which the live pricing test's
        // figure of 40,000 USD/BTC relies on.
        chain = ChainServer.start(0, 800000, 40000);
    }

    @AfterEach
    void stopChain() {
        chain.stop();
    }

    /**
     * The shipped config with a 1 s poll and both services pointed at the chain stand-in.
     */
    static String[] chainConfig(int port, String... more) {
        // Replacements come in pairs of old and new text. The 30 s poll becomes 1 s so awaited
        // changes appear quickly, and both remote service base URLs are sent to the local port.
        // Any extra pairs from the test are appended after these.
        List<String> replacements = new ArrayList<>(List.of("poll-seconds: 30", "poll-seconds: 1",
                "https://blockchain.info", "http://127.0.0.1:" + port, "https://api.coingecko.com", "http://127.0.0.1:" + port));
        replacements.addAll(List.of(more));
        return replacements.toArray(new String[0]);
    }

    /**
     * Returns the trimmed response body; for /send this is the new transaction id, which the tests
     * compare with the invoice's txid.
     */
    static String post(ChainServer chain, String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + chain.getPort() + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    @Test
    void exactPaymentIsDetectedConfirmedAndFulfilled() throws Exception {
        try (TestServer test = new TestServer(dir, chainConfig(chain.getPort()))) {
            PendingInvoice invoice = test.buy("Steve", 11);
            // A payment one sat above the amount must not match. The watcher has to pick the exact
            // output sent after it, not merely the first payment to the address.
            post(chain, "/send?to=" + ADDRESS + ":" + (invoice.getAmountSats() + 1));
            String txid = post(chain, "/send?to=" + ADDRESS + ":" + invoice.getAmountSats());

            int mark = test.output().length();
            test.await(mark, "[Steve] Payment detected for VIP Rank.");
            String screen = test.run("as Steve cryptostore status", "inv Steve");
            assertTrue(screen.contains("Status: DETECTED"), screen);
            // No block has been mined yet, so the transaction has no confirmations; the "0/2"
            // shows the configured requirement of two.
            assertTrue(screen.contains("[Confirming 0/2"), screen);
            assertEquals(txid, invoice.getTxid());

            // Two mined blocks reach the required confirmations, after which the product is given
            // and slot 40, the off-hand, is cleared.
            post(chain, "/mine?blocks=2");
            test.await(mark, "Gave 5 [DIAMOND] to Steve");
            String after = test.await(mark, "[Steve] Your purchase has been delivered.");
            assertTrue(after.contains("[Steve] Your crypto payment for VIP Rank has been confirmed."), after);
            assertTrue(after.contains("title: Payment confirmed"), after);
            assertEquals(PendingInvoice.Status.FULFILLED, invoice.getStatus());
            String inventory = test.run("inv Steve");
            assertTrue(inventory.contains("slot 0: DIAMOND x5"), inventory);
            assertFalse(inventory.contains("slot 40:"), inventory);
        }
    }

    @Test
    void transactionSentBeforeTheInvoiceDoesNotPayIt() throws Exception {
        // This payment is sent before the server starts, so its timestamp comes before the invoice
        // created below.
        post(chain, "/send?to=" + ADDRESS + ":20001");
        // Transaction times are whole seconds.
        Thread.sleep(1000);
        // SEQUENTIAL pricing makes the first VIP amount exactly 20001, the base of 20000 plus one.
        // The earlier transaction therefore matches by value, and only its time can rule it out.
        try (TestServer test = new TestServer(dir, chainConfig(chain.getPort(), "mode: RANDOM_RANGE", "mode: SEQUENTIAL"))) {
            PendingInvoice invoice = test.buy("Steve", 11);
            assertEquals(20001, invoice.getAmountSats());
            // Calling run directly performs one poll on this thread instead of waiting for the
            // timer.
            test.plugin.getPaymentWatcher().run();
            assertEquals(PendingInvoice.Status.PENDING, invoice.getStatus());

            String txid = post(chain, "/send?to=" + ADDRESS + ":20001");
            test.plugin.getPaymentWatcher().run();
            // The second transaction, with the same value but sent after the invoice, is the one
            // recorded.
            assertEquals(List.of(PendingInvoice.Status.DETECTED, txid), List.of(invoice.getStatus(), invoice.getTxid()));
        }
    }

    @Test
    void outputOfAClaimedTransactionSendsTheOtherInvoiceToReview() throws Exception {
        try (TestServer test = new TestServer(dir, chainConfig(chain.getPort()))) {
            PendingInvoice steve = test.buy("Steve", 11);
            PendingInvoice alex = test.buy("Alex", 15);
            int mark = test.output().length();
            // One transaction pays both exact amounts in two outputs. The invoice that claims it
            // first is detected, and the other goes to review with the claimed-txid note.
            post(chain, "/send?to=" + ADDRESS + ":" + steve.getAmountSats() + "&to=" + ADDRESS + ":" + alex.getAmountSats());

            test.await(mark, "A matching payment was found but needs review.");
            // The invoice that claimed the transaction first goes on to be fulfilled.
            post(chain, "/mine?blocks=2");
            test.await(mark, "has been delivered.");
            // Which invoice wins is not fixed, so the set of statuses is compared and the reviewed
            // invoice is then picked out by status.
            Set<PendingInvoice.Status> statuses = List.of(steve, alex).stream().map(PendingInvoice::getStatus).collect(Collectors.toSet());
            assertEquals(Set.of(PendingInvoice.Status.FULFILLED, PendingInvoice.Status.UNDER_REVIEW), statuses);
            PendingInvoice reviewed = steve.getStatus() == PendingInvoice.Status.UNDER_REVIEW ? steve : alex;
            String review = test.run("cryptostore review");
            assertTrue(review.contains("Invoice: " + reviewed.getInvoiceId()), review);
            assertTrue(review.contains("Notes: TXID already claimed by another invoice."), review);
        }
    }

    @Test
    void pendingInvoicePastItsExpiryIsExpiredAndItsMapCleared() throws Exception {
        // An expiry of zero minutes makes the invoice overdue as soon as it exists, so the next
        // expiry check ends it.
        try (TestServer test = new TestServer(dir, chainConfig(chain.getPort(), "invoice-expire-minutes: 30", "invoice-expire-minutes: 0"))) {
            test.run("join Steve");
            // A one-element array lets the lambda hand the created invoice back to the test.
            PendingInvoice[] invoice = new PendingInvoice[1];
            int mark = test.output().length();
            // Created and handed out as the store does, but without the payment screen, whose own
            // check would expire it first.
            test.server.getScheduler().runAndWait(() -> {
                invoice[0] = test.plugin.getInvoiceManager().createInvoice(test.player("Steve"),
                        test.plugin.getConfigManager().getProduct("vip"), test.plugin.getConfigManager().getWallet("main"));
                test.plugin.getQrMapManager().giveToOffhand(test.player("Steve"), invoice[0]);
            });

            test.await(mark, "[Steve] This payment request expired.");
            assertEquals(PendingInvoice.Status.EXPIRED, invoice[0].getStatus());
            ItemStack offHand = test.player("Steve").getInventory().getItemInOffHand();
            // An emptied off-hand can read as null or as AIR, so both are accepted.
            assertTrue(offHand == null || offHand.getType() == Material.AIR, String.valueOf(offHand));
        }
    }

    @Test
    void liveUsdPricingUsesTheFeedThenFallsBackOrRefuses() throws Exception {
        String[] live = chainConfig(chain.getPort(), "mode: BASE_SATS", "mode: LIVE_USD");
        // Each of the three servers gets its own subdirectory so their configs and databases stay
        // separate.
        try (TestServer test = new TestServer(dir.resolve("live"), live)) {
            long amount = test.buy("Steve", 11).getAmountSats();
            // $10 at 40,000 USD/BTC is 25,000 sats, plus the 1-200 sat micro amount.
            assertTrue(amount > 25000 && amount <= 25200, String.valueOf(amount));
        }
        // With the chain server stopped, the price feed cannot answer. The shipped fallback then
        // uses the base price of 20,000 sats plus the micro amount.
        chain.stop();
        try (TestServer test = new TestServer(dir.resolve("fallback"), live)) {
            long amount = test.buy("Steve", 11).getAmountSats();
            assertTrue(amount > 20000 && amount <= 20200, String.valueOf(amount));
        }
        // With fallback switched off, the same outage refuses the purchase: buy gives null and the
        // player is told why.
        String[] refuse = chainConfig(chain.getPort(), "mode: BASE_SATS", "mode: LIVE_USD",
                "fallback-to-base-sats: true", "fallback-to-base-sats: false");
        try (TestServer test = new TestServer(dir.resolve("refuse"), refuse)) {
            assertNull(test.buy("Steve", 11));
            assertTrue(test.output().contains("[Steve] Live BTC pricing is currently unavailable."), test.output());
        }
    }
}
