// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.inventory;

/**
 * What a player has open: a top inventory over their own slots, numbered by raw slot as in the
 * game. A chest of size N has raw 0..N-1, then N..N+26 for player slots 9-35 and N+27..N+35 for
 * the hotbar. With no chest open the top is the 5-slot crafting grid, then armour at raw 5-8,
 * 9-35, the hotbar at 36-44 and the off-hand at 45.
 */
public final class InventoryView {

    private final Inventory top;
    private final PlayerInventory bottom;
    private final boolean ownView;

    public InventoryView(Inventory top, PlayerInventory bottom, boolean ownView) {
        this.top = top;
        this.bottom = bottom;
        this.ownView = ownView;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public String getTitle() {
        return top.getTitle();
    }

    public int countSlots() {
        return top.getSize() + (ownView ? 41 : 36);
    }

    public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) {
            return rawSlot;
        }
        if (ownView) {
            if (rawSlot <= 8) {
                // Raw 5 is the helmet, player slot 39.
                return 44 - rawSlot;
            }
            if (rawSlot <= 35) {
                return rawSlot;
            }
            return rawSlot <= 44 ? rawSlot - 36 : PlayerInventory.OFF_HAND;
        }
        int offset = rawSlot - size;
        return offset < 27 ? offset + 9 : offset - 27;
    }

    public ItemStack getItem(int rawSlot) {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : bottom.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) {
            top.setItem(rawSlot, item);
        } else {
            bottom.setItem(convertSlot(rawSlot), item);
        }
    }
}
