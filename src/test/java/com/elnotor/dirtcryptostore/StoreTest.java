/*
 * Covers the store and payment screens from a player's side. The tests check which products the
 * store lists, creating an invoice and the screen it opens, and the random, sequential and
 * full-range amounts. They also check that a pending invoice replaces a store screen opened
 * earlier, that refused purchases send their messages, and that the payment screen's reopen,
 * refresh and cancel buttons work. Config text is swapped in pairs when each TestServer starts.
 * Tests that start more than one server give each its own subdirectory.
 */
package com.elnotor.dirtcryptostore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.util.TimeUtil;

import java.nio.file.Path;

import org.bukkit.inventory.meta.MapMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {

    /**
     * Adds a permission line under the gold product's material, so Gold Pack needs store.gold.
     */
    static final String[] GOLD_NEEDS_PERMISSION = {"    material: GOLD_INGOT\n", "    material: GOLD_INGOT\n    permission-required: \"store.gold\"\n"};

    @TempDir
    Path dir;

    @Test
    void storeShowsOnlyProductsThePlayerMayBuyAndItsButtonsWork() throws Exception {
        // Limiting the allowed products to coins keeps VIP at slot 11 hidden throughout, so only
        // the permission decides whether slot 15 shows.
        try (TestServer test = new TestServer(dir, GOLD_NEEDS_PERMISSION[0], GOLD_NEEDS_PERMISSION[1],
                "allow-products: []", "allow-products: [coins]")) {
            String hidden = test.run("join Steve", "as Steve cryptostore", "inv Steve");
            assertFalse(hidden.contains("top 11:") || hidden.contains("top 15:"), hidden);

            // Clicking slot 26 reopens the store, and the new permission is taken into account.
            String shown = test.run("perm Steve store.gold", "click Steve 26", "inv Steve");
            assertTrue(shown.contains("[Steve] opened: Crypto Store"), shown);
            // The $2.50 estimate for 0.00005 BTC corresponds to 50,000 USD per BTC.
            assertTrue(shown.contains("top 15: GOLD_INGOT \"Gold Pack\" [Price: 0.00005000 BTC (5000 sats), About $2.50]"), shown);
            assertFalse(shown.contains("top 11:"), shown);

            // Slot 22 closes the store and leaves the player in his own Crafting view.
            String closed = test.run("click Steve 22", "inv Steve");
            assertTrue(closed.contains("[Steve] closed: Crypto Store") && closed.contains("view: Crafting"), closed);
        }
    }

    @Test
    void buyingCreatesAUniquePendingInvoiceAndShowsItsPaymentScreen() throws Exception {
        try (TestServer test = new TestServer(dir.resolve("random"))) {
            String out = test.run("join Steve", "as Steve cryptostore", "click Steve 11", "inv Steve");
            PendingInvoice invoice = test.pending("Steve");
            assertEquals(PendingInvoice.Status.PENDING, invoice.getStatus());
            // The random range adds 1 to 200 sats to the base of 20000.
            assertTrue(invoice.getAmountSats() > 20000 && invoice.getAmountSats() <= 20200, String.valueOf(invoice.getAmountSats()));
            String amount = TimeUtil.formatBtcAmount(invoice.getAmountSats());
            for (String expected : new String[] {"[Steve] Invoice created for VIP Rank.", "[Steve] sound: ENTITY_EXPERIENCE_ORB_PICKUP",
                    "[Steve] title: Invoice created", "[Steve] view: Crypto Payment",
                    "top 10: BOOK \"Product\" [VIP Rank via Bitcoin, Amount: " + amount + ", Invoice: " + invoice.getInvoiceId() + "]",
                    "To: " + PaymentWatcherTest.ADDRESS, "top 16: CLOCK \"Status\" [Waiting for payment, TXID: N/A, Time left: 29m",
                    "Confirmations: 0/2]", "slot 40: FILLED_MAP \"Crypto QR\""}) {
                assertTrue(out.contains(expected), expected + " in:\n" + out);
            }

            // Running the command again while the invoice is open goes straight to the payment
            // screen.
            String again = test.run("as Steve cryptostore");
            assertTrue(again.contains("[Steve] You already have a pending payment.\n[Steve] opened: Crypto Payment"), again);
        }
        // Sequential amounts go up by one for each open invoice: 20001, then 20002.
        try (TestServer test = new TestServer(dir.resolve("sequential"), "mode: RANDOM_RANGE", "mode: SEQUENTIAL")) {
            assertEquals(20001, test.buy("Steve", 11).getAmountSats());
            assertEquals(20002, test.buy("Alex", 11).getAmountSats());
        }
        // With a one-value range taken, the next amount is the first free one above it.
        try (TestServer test = new TestServer(dir.resolve("full"), "max-extra-sats: 200", "max-extra-sats: 1")) {
            assertEquals(20001, test.buy("Steve", 11).getAmountSats());
            assertEquals(20002, test.buy("Alex", 11).getAmountSats());
        }
    }

    @Test
    void pendingInvoiceIsShownInsteadOfAStoreScreenOpenedBeforeIt() throws Exception {
        try (TestServer test = new TestServer(dir)) {
            test.run("join Steve", "as Steve cryptostore");
            // The Gold Pack invoice is created behind the already open store. Clicking VIP must
            // then show that invoice instead of buying.
            test.server.getScheduler().runAndWait(() -> test.plugin.getInvoiceManager().createInvoice(test.player("Steve"),
                    test.plugin.getConfigManager().getProduct("coins"), test.plugin.getConfigManager().getWallet("main")));
            String out = test.run("click Steve 11", "inv Steve");
            assertTrue(out.contains("[Steve] You already have a pending payment.\n[Steve] opened: Crypto Payment"), out);
            assertTrue(out.contains("[Gold Pack via Bitcoin"), out);
        }
    }

    @Test
    void purchasesAreRefusedWithTheirMessages() throws Exception {
        // Gold Pack sits behind a filler pane, needs a permission and pays to a wallet with no address.
        try (TestServer test = new TestServer(dir, GOLD_NEEDS_PERMISSION[0], GOLD_NEEDS_PERMISSION[1],
                "slots: [0, 1, 2, 3, 4, 5, 6, 7, 8, 18,", "slots: [0, 1, 2, 3, 4, 5, 6, 7, 8, 15, 18,",
                "    slot: 15\n    wallet: main\n", "    slot: 15\n    wallet: empty\n",
                "wallets:\n", "wallets:\n  empty:\n    address: \"\"\n")) {
            String noPermission = test.run("join Steve", "as Steve cryptostore", "click Steve 15");
            assertTrue(noPermission.contains("[Steve] You do not have permission."), noPermission);
            // With the permission granted, the wallet with an empty address refuses with the
            // review message, and no invoice is left open.
            String noAddress = test.run("perm Steve store.gold", "click Steve 15");
            assertTrue(noAddress.contains("[Steve] A matching payment was found but needs review."), noAddress);
            assertNull(test.pending("Steve"));

            PendingInvoice vip = test.buy("Steve", 11);
            // Once VIP is force-confirmed from the console, buying it again is refused and no new
            // invoice is opened.
            test.run("cryptostore forceconfirm " + vip.getInvoiceId());
            String once = test.run("as Steve cryptostore", "click Steve 11");
            assertTrue(once.contains("[Steve] This invoice is already paid."), once);
            assertNull(test.pending("Steve"));
        }
    }

    @Test
    void paymentScreenButtonsReopenRefreshAndCancel() throws Exception {
        try (TestServer test = new TestServer(dir.resolve("cancel"))) {
            PendingInvoice invoice = test.buy("Steve", 11);
            // Slot 18 on the payment screen reopens it.
            assertTrue(test.run("click Steve 18").contains("[Steve] opened: Crypto Payment"));

            int mapBefore = ((MapMeta) test.player("Steve").getInventory().getItemInOffHand().getItemMeta()).getMapView().getId();
            // Slot 26 replaces the map, seen as a different map id in the off-hand.
            String refreshed = test.run("click Steve 26");
            assertTrue(refreshed.contains("[Steve] Your QR payment map has been refreshed in your off-hand.\n[Steve] opened: Crypto Payment"), refreshed);
            assertNotEquals(mapBefore, ((MapMeta) test.player("Steve").getInventory().getItemInOffHand().getItemMeta()).getMapView().getId());

            // A player's own cancel sets CANCELLED, takes back the map and returns to the store.
            String cancelled = test.run("click Steve 22", "inv Steve");
            assertTrue(cancelled.contains("[Steve] Your pending payment was cancelled.\n[Steve] opened: Crypto Store"), cancelled);
            assertFalse(cancelled.contains("slot 40:"), cancelled);
            assertEquals(PendingInvoice.Status.CANCELLED, invoice.getStatus());
        }
        // With allow-cancel false, slot 22 does nothing and the invoice stays PENDING.
        try (TestServer test = new TestServer(dir.resolve("kept"), "allow-cancel: true", "allow-cancel: false")) {
            PendingInvoice invoice = test.buy("Steve", 11);
            assertFalse(test.run("click Steve 22").contains("cancelled."));
            assertEquals(PendingInvoice.Status.PENDING, invoice.getStatus());
        }
    }
}
