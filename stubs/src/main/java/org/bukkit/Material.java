// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit;

import java.util.Locale;

/**
 * The item types this server knows, with the game's stack sizes.
 */
public enum Material {
    AIR, STONE, PAPER, BOOK, WRITABLE_BOOK(1), FILLED_MAP, CLOCK, AMETHYST_SHARD, EMERALD, REDSTONE, DIAMOND,
    GOLD_INGOT, IRON_INGOT, TORCH, SHIELD(1), ARROW, BARRIER, SUNFLOWER, GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE;

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Accepts the game's spellings ("minecraft:gold_ingot", "gold ingot"); null when unknown.
     */
    public static Material matchMaterial(String name) {
        // Null gives null here; Bukkit's matchMaterial throws on null.
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[\\s-]+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
