// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event {

    private final Player player;
    private final InventoryView view;
    private final Set<Integer> rawSlots;
    private final ItemStack oldCursor;

    public InventoryDragEvent(Player player, InventoryView view, Set<Integer> rawSlots, ItemStack oldCursor) {
        this.player = player;
        this.view = view;
        this.rawSlots = rawSlots;
        this.oldCursor = oldCursor;
    }

    public HumanEntity getWhoClicked() {
        return player;
    }

    public InventoryView getView() {
        return view;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    public ItemStack getOldCursor() {
        // Returns the stored item itself, not the clone Bukkit hands out.
        return oldCursor;
    }
}
