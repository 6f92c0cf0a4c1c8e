/*
 * Builds a QR payment map item for an invoice and manages placing it in, restoring it to, and
 * removing it from the player's off-hand. The map holding one active item per player UUID is the
 * shared state: giveToOffhand records it, clear and clearAll drop it, and the lookup methods
 * compare held items against it by similarity. Whatever the player was holding in the off-hand is
 * first moved into their main storage, and placement is refused if it cannot fit.
 */
package com.elnotor.dirtcryptostore.manager;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.util.ColorUtil;
import com.elnotor.dirtcryptostore.util.MessageUtil;
import com.elnotor.dirtcryptostore.util.QrMapUtil;
import com.elnotor.dirtcryptostore.util.QrPlaceholderUtil;
import com.elnotor.dirtcryptostore.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class QrMapManager {
    private final DirtCryptoStorePlugin plugin;
    /**
     * Tracks the last QR map handed to each player so later calls can recognise it by similarity
     * rather than by identity.
     */
    private final Map<UUID, ItemStack> activeQrMaps = new HashMap<>();

    public QrMapManager(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
    }

    public ItemStack createQrMap(Player player, PendingInvoice invoice) {
        String bitcoinUri = QrPlaceholderUtil.buildBitcoinUri(invoice);

        // Each lore line is controlled by its own setting except the invoice ID, amount and the
        // closing hint, which are always shown.
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtil.color("&7Invoice: &f" + invoice.getInvoiceId()));
        lore.add(ColorUtil.color("&7Amount: &f" + TimeUtil.formatBtcAmount(invoice.getAmountSats())));

        if (plugin.getConfig().getBoolean("settings.qr.include-wallet-address-in-lore", true)) {
            lore.add(ColorUtil.color("&7Address: &f" + invoice.getWalletAddress()));
        }
        if (plugin.getConfig().getBoolean("settings.qr.include-expiry-in-lore", true)) {
            lore.add(ColorUtil.color("&7Expires in: &f" + TimeUtil.formatRemaining(invoice.getRemainingMillis())));
        }
        if (plugin.getConfig().getBoolean("settings.qr.include-confirmations-in-lore", true)) {
            lore.add(ColorUtil.color("&7Confirmations: &f" + invoice.getConfirmations()));
        }
        if (plugin.getConfig().getBoolean("settings.qr.include-bitcoin-uri-in-lore", true)) {
            lore.add(ColorUtil.color("&7URI: &f" + bitcoinUri));
        }

        lore.add(ColorUtil.color("&7Use /cryptostore to reopen controls."));

        return QrMapUtil.createQrMapItem(
            plugin,
            player,
            bitcoinUri,
            ColorUtil.color(plugin.getConfig().getString("settings.qr.map-title", "&8Crypto QR")),
            lore,
            plugin.getConfig().getString("settings.qr.fallback-material-if-map-fails", "PAPER")
        );
    }

    public boolean giveToOffhand(Player player, PendingInvoice invoice) {
        ItemStack qrMap = createQrMap(player, invoice);
        ItemStack currentOffhand = player.getInventory().getItemInOffHand();
        ItemStack previousActive = activeQrMaps.get(player.getUniqueId());

        // An off-hand item only needs moving if it is not the player's current QR map; an existing
        // map is simply overwritten by the new one.
        boolean needsMoveOffhand = !isEmpty(currentOffhand)
            && (previousActive == null || !currentOffhand.isSimilar(previousActive));

        if (needsMoveOffhand) {
            boolean moved = moveOffhandItemToInventory(player, currentOffhand);
            // On failure nothing is recorded or placed, so the off-hand item stays where it was
            // and the caller gets false.
            if (!moved) {
                MessageUtil.send(plugin, player,
                    "messages.qr-offhand-inventory-full",
                    "&cYour off-hand is occupied and your inventory is full. Make room so your QR payment map can be placed safely."
                );
                return false;
            }

            MessageUtil.send(plugin, player,
                "messages.qr-offhand-item-moved",
                "&7Your off-hand item was moved into your inventory before placing the QR payment map."
            );
        }

        // The moved item is never removed from the off-hand explicitly; setting the QR map over it
        // is what empties that slot.
        this.activeQrMaps.put(player.getUniqueId(), qrMap);
        player.getInventory().setItemInOffHand(qrMap);
        player.updateInventory();
        return true;
    }

    public void clear(Player player) {
        // Tracking is dropped even when the off-hand no longer holds the map, so a map the player
        // moved elsewhere is left in place and no longer recognised.
        ItemStack active = activeQrMaps.remove(player.getUniqueId());
        if (active == null) {
            return;
        }

        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand != null && offhand.isSimilar(active)) {
            player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
            player.updateInventory();
        }
    }

    public ItemStack getActiveMap(UUID playerUuid) {
        return activeQrMaps.get(playerUuid);
    }

    public boolean isActiveMap(Player player, ItemStack item) {
        if (player == null || isEmpty(item)) {
            return false;
        }

        ItemStack active = activeQrMaps.get(player.getUniqueId());
        return active != null && item.isSimilar(active);
    }

    public void restoreActiveMapToOffhand(Player player) {
        if (player == null) {
            return;
        }

        ItemStack active = activeQrMaps.get(player.getUniqueId());
        if (active == null) {
            return;
        }

        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (isEmpty(offhand)) {
            // A clone is placed so the stored reference is never the live inventory item, and an
            // occupied off-hand is never overwritten.
            player.getInventory().setItemInOffHand(active.clone());
            player.updateInventory();
        }
    }

    public boolean hasActiveMap(UUID playerUuid) {
        return activeQrMaps.containsKey(playerUuid);
    }

    public void clearAll() {
        // Only forgets the tracked maps; items already in players' off-hands are left untouched.
        activeQrMaps.clear();
    }

    private boolean moveOffhandItemToInventory(Player player, ItemStack item) {
        if (isEmpty(item)) {
            return true;
        }

        ItemStack remaining = item.clone();
        // Works on a copy of the storage contents and writes it back only once the whole stack is
        // placed, so a partial fit leaves the real inventory unchanged.
        ItemStack[] inventory = player.getInventory().getStorageContents();

        // First pass tops up matching partial stacks, e.g. 40 arrows into a slot holding 60 of 64
        // moves 4 and leaves 36.
        for (int i = 0; i < inventory.length; i++) {
            ItemStack slot = inventory[i];
            if (isEmpty(slot) || !slot.isSimilar(remaining)) {
                continue;
            }

            int space = slot.getMaxStackSize() - slot.getAmount();
            if (space <= 0) {
                continue;
            }

            int move = Math.min(space, remaining.getAmount());
            ItemStack updated = slot.clone();
            updated.setAmount(slot.getAmount() + move);
            inventory[i] = updated;
            remaining.setAmount(remaining.getAmount() - move);

            if (remaining.getAmount() <= 0) {
                player.getInventory().setStorageContents(inventory);
                return true;
            }
        }

        // Second pass fills empty slots with up to one full stack each, so the remaining 36 arrows
        // from the example take one slot.
        for (int i = 0; i < inventory.length; i++) {
            if (!isEmpty(inventory[i])) {
                continue;
            }

            int move = Math.min(remaining.getMaxStackSize(), remaining.getAmount());
            ItemStack placed = remaining.clone();
            placed.setAmount(move);
            inventory[i] = placed;
            remaining.setAmount(remaining.getAmount() - move);

            if (remaining.getAmount() <= 0) {
                player.getInventory().setStorageContents(inventory);
                return true;
            }
        }

        return false;
    }

    private boolean isEmpty(ItemStack item) {
        // Treats null, air and non-positive amounts alike as an empty slot.
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }
}
