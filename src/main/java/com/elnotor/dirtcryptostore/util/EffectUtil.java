/*
 * Spawns a particle burst around a player, as set in the plugin config under "effects.<key>". The
 * global "effects.enabled" switch defaults to on, but each key's own "enabled" flag defaults to
 * off, so every effect must be switched on explicitly.
 */
package com.elnotor.dirtcryptostore.util;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class EffectUtil {

    private EffectUtil() {
    }

    public static void playEffect(DirtCryptoStorePlugin plugin, Player player, String key) {
        if (!plugin.getConfig().getBoolean("effects.enabled", true)) {
            return;
        }

        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("effects." + key);
        // A missing section and a missing flag both end the call quietly.
        if (cfg == null || !cfg.getBoolean("enabled", false)) {
            return;
        }

        try {
            // A name that is not a Particle constant makes valueOf throw IllegalArgumentException,
            // which the catch below absorbs.
            Particle particle = Particle.valueOf(cfg.getString("type", "VILLAGER_HAPPY"));
            int count = cfg.getInt("count", 10);
            double offsetX = cfg.getDouble("offset-x", 0.3D);
            double offsetY = cfg.getDouble("offset-y", 0.6D);
            double offsetZ = cfg.getDouble("offset-z", 0.3D);
            double extra = cfg.getDouble("extra", 0.0D);
            // Raises the spawn point one block above the player's feet so the particles surround
            // the body.
            Location loc = player.getLocation().clone().add(0.0D, 1.0D, 0.0D);
            player.getWorld().spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, extra);
        } catch (IllegalArgumentException ignored) {
            // Unknown particle type in config: skip the effect.
        }
    }
}
