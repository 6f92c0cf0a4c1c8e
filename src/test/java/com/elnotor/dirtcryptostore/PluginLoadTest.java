/*
 * Loads the plugin on a test server and checks the store a player opens: its title, the two
 * configured products at slots 11 and 15 with their BTC and sat prices, and the refusal of the
 * same command from the console.
 */
package com.elnotor.dirtcryptostore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoadTest {

    @TempDir
    Path dir;

    @Test
    void playerOpensStoreWithConfiguredProductsAndConsoleIsRefused() throws Exception {
        try (TestServer test = new TestServer(dir)) {
            String out = test.run("join Steve", "as Steve cryptostore", "inv Steve", "cryptostore");

            assertTrue(out.contains("[Steve] Opening crypto store..."), out);
            assertTrue(out.contains("[Steve] view: Crypto Store"), out);
            // 20000 sats is shown as 0.00020000 BTC, with eight decimals because one BTC is
            // 100,000,000 sats.
            assertTrue(out.contains("top 11: DIAMOND \"VIP Rank\" [Price: 0.00020000 BTC (20000 sats)"), out);
            assertTrue(out.contains("top 15: GOLD_INGOT \"Gold Pack\" [Price: 0.00005000 BTC (5000 sats)"), out);
            assertTrue(out.contains("\nOnly players can use this command."), out);
        }
    }
}
