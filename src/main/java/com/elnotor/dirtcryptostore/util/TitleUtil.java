/*
 * Shows a player a colored title and subtitle read from "titles.<key>". The global
 * "titles.enabled" switch defaults to on, and any section that exists is shown, since sections
 * have no enabled flag of their own.
 */
package com.elnotor.dirtcryptostore.util;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class TitleUtil {

    private TitleUtil() {
    }

    public static void sendTitle(DirtCryptoStorePlugin plugin, Player player, String key) {
        if (!plugin.getConfig().getBoolean("titles.enabled", true)) {
            return;
        }

        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("titles." + key);
        if (cfg == null) {
            return;
        }

        // A missing line becomes an empty string, so a section may set only a title or only a
        // subtitle.
        String title = ColorUtil.color(cfg.getString("title", ""));
        String subtitle = ColorUtil.color(cfg.getString("subtitle", ""));
        // Timings are in server ticks: the defaults give half a second fade-in, 2.5 seconds on
        // screen and half a second fade-out.
        int fadeIn = cfg.getInt("fade-in", 10);
        int stay = cfg.getInt("stay", 50);
        int fadeOut = cfg.getInt("fade-out", 10);

        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }
}
