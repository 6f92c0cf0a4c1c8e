// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player; what reaches them is printed by the server, tagged with their name.
 */
public final class Player implements HumanEntity, CommandSender {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> grantedPermissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final InventoryView ownView = new InventoryView(new Inventory(null, 5, "Crafting"), inventory, true);
    private InventoryView openView = ownView;
    private ItemStack cursor;
    private boolean op;
    private boolean online = true;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // An offline-mode server derives the id from the name, so a player keeps it across restarts.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void grantPermission(String node) {
        grantedPermissions.add(node);
    }

    @Override
    public boolean hasPermission(String node) {
        return op || grantedPermissions.contains(node) || server.isPermissionDefault(node, op);
    }

    @Override
    public void sendMessage(String message) {
        server.print(this, message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(this, "title: " + title + " / " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound's name is printed.
        server.print(this, "sound: " + sound);
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        // Always the same fixed spot, unlike Bukkit, where the location follows the player's
        // position.
        return new Location(getWorld(), 0.5D, 64.0D, 0.5D);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack cursor) {
        this.cursor = cursor;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /**
     * Opens at once and fires no InventoryOpenEvent, unlike Bukkit, where a listener can cancel
     * the opening.
     */
    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, inventory, false);
        server.print(this, "opened: " + top.getTitle());
        return openView;
    }

    public void closeInventory() {
        // No InventoryCloseEvent is fired here, unlike Bukkit.
        if (openView != ownView) {
            server.print(this, "closed: " + openView.getTitle());
            openView = ownView;
        }
    }

    /**
     * Sends the client its inventory again; nothing to do with no client.
     */
    public void updateInventory() {
    }
}
