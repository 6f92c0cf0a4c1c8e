/*
 * Checks the QR payment map: the image in the off-hand and on the payment screen decodes to the
 * invoice's bitcoin URI. It also checks that lore follows the config switches, that an address too
 * long to encode falls back to the configured material, and that the off-hand is emptied for the
 * map or left as it is. Finally, the map must stay locked in place while its invoice is open. Map
 * pixels are written as '#' and '.' text, so the same decode works on a console print and on a
 * canvas rendered here.
 */
package com.elnotor.dirtcryptostore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.util.QrPlaceholderUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QrMapTest {

    @TempDir
    Path dir;

    /**
     * Reads 128 rows of '#' and '.' as the console's map print gives them.
     */
    static String decode(String rows) throws Exception {
        // '#' becomes opaque black and '.' opaque white in ARGB, and other characters such as line
        // breaks are dropped. 128 rows of 128 therefore give 16384 values.
        int[] pixels = rows.chars().filter(c -> c == '#' || c == '.').map(c -> c == '#' ? 0xFF000000 : 0xFFFFFFFF).toArray();
        assertEquals(128 * 128, pixels.length);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(128, 128, pixels)))).getText();
    }

    /**
     * Draws every renderer of the item's map onto a fresh canvas and reads it with y as the outer
     * loop, giving the same row layout as the console print.
     */
    static String render(TestServer test, ItemStack item) {
        MapView view = ((MapMeta) item.getItemMeta()).getMapView();
        MapCanvas canvas = new MapCanvas();
        view.getRenderers().forEach(renderer -> renderer.render(view, canvas, test.player("Steve")));
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                rows.append(canvas.isDark(x, y) ? '#' : '.');
            }
        }
        return rows.toString();
    }

    @Test
    void offHandMapAndPaymentScreenShowTheInvoiceUriAsQrCode() throws Exception {
        try (TestServer test = new TestServer(dir.resolve("map"))) {
            PendingInvoice invoice = test.buy("Steve", 11);
            String printed = test.run("map Steve");
            // The text from the first newline on drops the line before the map rows.
            String uri = decode(printed.substring(printed.indexOf('\n')));
            assertEquals(QrPlaceholderUtil.buildBitcoinUri(invoice), uri);
            // The amount is "0.000" followed by five digits, because random amounts run from 20001
            // to 20200 sats, for example 20123 giving 0.00020123.
            assertTrue(uri.matches("bitcoin:" + PaymentWatcherTest.ADDRESS + "\\?amount=0\\.000\\d{5}"), uri);
            ItemStack screenItem = test.player("Steve").getOpenInventory().getTopInventory().getItem(13);
            // The off-hand map and item 13 on the payment screen must draw the same picture.
            assertEquals(render(test, test.player("Steve").getInventory().getItemInOffHand()), render(test, screenItem));
            assertTrue(test.run("inv Steve").contains("Confirmations: 0, URI: bitcoin:"));
        }
        // With all four lore switches off, only the invoice, amount and reopen hint lines remain.
        try (TestServer test = new TestServer(dir.resolve("lore"), "include-wallet-address-in-lore: true", "include-wallet-address-in-lore: false",
                "include-expiry-in-lore: true", "include-expiry-in-lore: false", "include-confirmations-in-lore: true",
                "include-confirmations-in-lore: false", "include-bitcoin-uri-in-lore: true", "include-bitcoin-uri-in-lore: false")) {
            PendingInvoice invoice = test.buy("Steve", 11);
            // Prefixing "0.000" to the sats works because the amount has five digits, so 20123
            // reads 0.00020123 BTC.
            assertEquals(Arrays.asList("§7Invoice: §f" + invoice.getInvoiceId(), "§7Amount: §f0.000" + invoice.getAmountSats() + " BTC",
                    "§7Use /cryptostore to reopen controls."), test.player("Steve").getInventory().getItemInOffHand().getItemMeta().getLore());
        }
        // An address too long for a QR code: both items fall back to the configured material.
        try (TestServer test = new TestServer(dir.resolve("fallback"), "bc1qexampleaddressreplacewithyourownxxxxxx", "x".repeat(3000),
                "fallback-material-if-map-fails: PAPER", "fallback-material-if-map-fails: BOOK")) {
            test.buy("Steve", 11);
            String out = test.run("inv Steve");
            // Both the screen item at 13 and the off-hand at slot 40 fall back to BOOK, the
            // material configured here.
            assertTrue(out.contains("top 13: BOOK \"Scan QR To Pay\" [Send exactly"), out);
            assertTrue(out.contains("slot 40: BOOK \"Crypto QR\" [Invoice: "), out);
        }
    }

    @Test
    void offHandItemMakesRoomForTheMapOrKeepsItsPlace() throws Exception {
        try (TestServer test = new TestServer(dir.resolve("room"))) {
            // Ten torches are swapped into the off-hand and sixty more are put in the hand. When
            // the map is placed, the 70 torches become a full stack of 64 in slot 0 and 6 in slot
            // 1.
            test.run("join Steve", "give Steve torch 10", "swap Steve", "give Steve torch 60");
            test.buy("Steve", 11);
            int mapId = ((MapMeta) test.player("Steve").getInventory().getItemInOffHand().getItemMeta()).getMapView().getId();
            // Refreshing makes a new map, seen as a changed map id. The off-hand already holds a
            // map, so nothing else is moved and no third slot is used.
            String refreshed = test.run("click Steve 26", "inv Steve");
            assertTrue(test.output().contains("[Steve] Your off-hand item was moved into your inventory before placing the QR payment map."));
            assertTrue(refreshed.contains("slot 0: TORCH x64") && refreshed.contains("slot 1: TORCH x6"), refreshed);
            assertFalse(refreshed.contains("moved") || refreshed.contains("slot 2:"), refreshed);
            assertNotEquals(mapId, ((MapMeta) test.player("Steve").getInventory().getItemInOffHand().getItemMeta()).getMapView().getId());
        }
        try (TestServer test = new TestServer(dir.resolve("full"))) {
            // 2304 stone is 36 stacks of 64, which fills every main-inventory slot, so the shield
            // has nowhere to go and keeps the off-hand.
            test.run("join Steve", "give Steve shield 1", "swap Steve", "give Steve stone 2304");
            test.buy("Steve", 11);
            assertTrue(test.output().contains("[Steve] Your off-hand is occupied and your inventory is full."));
            assertEquals(Material.SHIELD, test.player("Steve").getInventory().getItemInOffHand().getType());
        }
    }

    @Test
    void activeMapStaysInTheOffHandUntilTheInvoiceEnds() throws Exception {
        try (TestServer test = new TestServer(dir)) {
            test.buy("Steve", 11);
            PlayerInventory inventory = test.player("Steve").getInventory();
            ItemStack map = inventory.getItemInOffHand();
            // Each action tries to move the map. With the screen closed the view is the player's
            // own, where raw slot 45 is the off-hand and 36 the first hotbar slot, which holds the
            // given diamonds.
            String locked = test.run("click Steve 13 40", "swap Steve", "close Steve", "click Steve 45",
                    "give Steve diamond 3", "click Steve 36", "drag Steve 45", "click Steve 36");
            // A copy of the map put in the main hand checks that dropping it is blocked too.
            test.server.getScheduler().runAndWait(() -> inventory.setItem(0, map.clone()));
            locked += test.run("drop Steve");
            for (String cancelled : new String[] {"click on 13 cancelled", "swap cancelled", "click on 45 cancelled", "drag cancelled", "drop cancelled"}) {
                assertTrue(locked.contains(cancelled), cancelled + " in:\n" + locked);
            }
            // The warning is sent at most once per 1.5 s.
            assertEquals(1, locked.split("stays in your off-hand").length - 1, locked);
            assertTrue(map.isSimilar(inventory.getItemInOffHand()));
            // Waiting past 1.5 s lets the warning be sent again on the next swap.
            Thread.sleep(1600);
            assertTrue(test.run("swap Steve").contains("stays in your off-hand"));

            // Cancelling from the reopened payment screen ends the invoice, after which the
            // off-hand is empty and a swap goes through.
            String released = test.run("as Steve cryptostore", "click Steve 22", "close Steve", "inv Steve", "swap Steve");
            assertFalse(released.contains("slot 40:") || released.contains("swap cancelled"), released);
        }
    }
}
