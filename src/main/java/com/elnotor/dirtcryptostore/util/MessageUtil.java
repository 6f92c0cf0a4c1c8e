package com.elnotor.dirtcryptostore.util;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;

import org.bukkit.command.CommandSender;

public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Sends the config text at path, or the fallback when the key is missing. Placeholders come
     * in pairs after the fallback: "%product%", name, ...
     */
    public static void send(DirtCryptoStorePlugin plugin, CommandSender sender, String path, String fallback, String... placeholders) {
        String text = plugin.getConfig().getString(path, fallback);
        // Placeholders are applied pair by pair in order, and a trailing key with no value is
        // ignored.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace(placeholders[i], placeholders[i + 1]);
        }
        sender.sendMessage(ColorUtil.color(text));
    }
}
