// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click on a raw slot of the clicker's open view, optionally with a hotbar key (0-8, or 40 for
 * the off-hand key); -1 when no key was pressed.
 */
public class InventoryClickEvent extends Event {

    private final Player player;
    private final InventoryView view;
    private final int rawSlot;
    private final int hotbarButton;

    public InventoryClickEvent(Player player, InventoryView view, int rawSlot, int hotbarButton) {
        this.player = player;
        this.view = view;
        this.rawSlot = rawSlot;
        this.hotbarButton = hotbarButton;
    }

    public HumanEntity getWhoClicked() {
        return player;
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * A negative raw slot throws here; Bukkit gives null for a click outside the window.
     */
    public ItemStack getCurrentItem() {
        return view.getItem(rawSlot);
    }

    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public int getHotbarButton() {
        return hotbarButton;
    }
}
