package com.elnotor.dirtcryptostore;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.elnotor.dirtcryptostore.model.PendingInvoice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * The stand-in server with the plugin loaded from target/classes by its plugin.yml, in a folder of
 * the test's. Config edits are text replacements of the shipped config.yml, written before start.
 */
final class TestServer implements AutoCloseable {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final Server server;
    final DirtCryptoStorePlugin plugin;

    TestServer(Path dir, String... replacements) throws Exception {
        Path config = dir.resolve("plugins/DirtCryptoStore/config.yml");
        // Replacements come in pairs, old text then new. An odd count throws on the last one. With
        // none, no config.yml is written here.
        if (replacements.length > 0) {
            String text = Files.readString(Path.of("target/classes/config.yml"));
            for (int i = 0; i < replacements.length; i += 2) {
                // Fails the test when the old text is missing from the shipped config, so an edit
                // can never silently do nothing.
                assertTrue(text.contains(replacements[i]), replacements[i]);
                // Replaces every occurrence, not just the first.
                text = text.replace(replacements[i], replacements[i + 1]);
            }
            Files.createDirectories(config.getParent());
            Files.writeString(config, text);
        }
        // Autoflush makes each printed line visible to output() at once.
        server = new Server(dir.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
        plugin = (DirtCryptoStorePlugin) server.start(new File("target/classes"));
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs console lines and returns what they printed.
     */
    String run(String... lines) {
        // console() returns only after the line has run, so what follows the mark is that line's
        // output plus anything printed meanwhile.
        int mark = output().length();
        for (String line : lines) {
            server.console(line);
        }
        return output().substring(mark);
    }

    /**
     * Waits for text printed after the mark, such as a message from the watcher's next poll.
     */
    String await(int mark, String text) throws InterruptedException {
        // Polls every 100 ms for up to 150 tries, about 15 seconds.
        for (int i = 0; i < 150; i++) {
            String since = output().substring(mark);
            if (since.contains(text)) {
                return since;
            }
            Thread.sleep(100);
        }
        // fail always throws; the return only satisfies the compiler.
        return fail("no \"" + text + "\" in:\n" + output().substring(mark));
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    PendingInvoice pending(String name) {
        return plugin.getInvoiceManager().getPendingInvoice(player(name).getUniqueId());
    }

    /**
     * Joins the player, opens the store and clicks the product's slot.
     */
    PendingInvoice buy(String name, int slot) {
        run("join " + name, "as " + name + " cryptostore", "click " + name + " " + slot);
        return pending(name);
    }

    @Override
    public void close() {
        server.stop();
    }
}
