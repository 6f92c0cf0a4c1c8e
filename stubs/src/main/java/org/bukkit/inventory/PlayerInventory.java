// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.inventory;

import java.util.Arrays;

/**
 * The game's 41 player slots: 0-8 hotbar, 9-35 main, 36-39 armour, 40 off-hand; the main hand is
 * hotbar slot 0 on this server.
 */
public final class PlayerInventory extends Inventory {

    public static final int STORAGE_SIZE = 36;
    public static final int OFF_HAND = 40;

    public PlayerInventory() {
        super(null, 41, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        return getItem(0);
    }

    public ItemStack getItemInOffHand() {
        return getItem(OFF_HAND);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, STORAGE_SIZE);
    }

    /**
     * Fewer than 36 throws; Bukkit clears the missing slots.
     */
    public void setStorageContents(ItemStack[] contents) {
        System.arraycopy(contents, 0, items, 0, STORAGE_SIZE);
    }
}
