/*
 * Builds and opens the store screen that lists the products a player can buy, or redirects to the
 * payment screen when the player already has a pending invoice. The inventory is tagged with a
 * STORE holder and an empty invoice id. It is filled first with configured static items from
 * gui.store.items and then with product icons, so a product overwrites a static item in a shared
 * slot. Each product's lore has its wallet, amount and price placeholders filled in before the
 * icon is built.
 */
package com.elnotor.dirtcryptostore.gui;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.model.Product;
import com.elnotor.dirtcryptostore.model.WalletConfig;
import com.elnotor.dirtcryptostore.util.ColorUtil;
import com.elnotor.dirtcryptostore.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StoreGui {

    private final DirtCryptoStorePlugin plugin;

    public StoreGui(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        // A player with a pending invoice sees the payment screen instead of the store
        PendingInvoice pending = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
        if (pending != null) {
            new PaymentGui(plugin).open(player, pending);
            return;
        }

        String title = ColorUtil.color(plugin.getConfig().getString("gui.store.title", "&8Crypto Store"));
        int size = plugin.getConfig().getInt("gui.store.size", 27);
        CryptoGuiHolder holder = new CryptoGuiHolder(CryptoGuiHolder.Screen.STORE, "");
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inventory);

        applyStaticItems(inventory);
        applyProducts(player, inventory);
        player.openInventory(inventory);
        // The sound plays only after the store is actually shown; the redirect to the payment
        // screen returns before this and plays nothing.
        playOpenSound(player);
    }

    /**
     * Unlike the payment screen, every enabled key is placed here: filler uses its slots list, and
     * any other key becomes a single item at its slot.
     */
    private void applyStaticItems(Inventory inventory) {
        ConfigurationSection itemsSection = plugin.getConfig().getConfigurationSection("gui.store.items");
        if (itemsSection == null) {
            return;
        }
        for (String key : itemsSection.getKeys(false)) {
            ConfigurationSection item = itemsSection.getConfigurationSection(key);
            if (item == null || !item.getBoolean("enabled", true)) {
                continue;
            }
            if (key.equalsIgnoreCase("filler")) {
                ItemStack stack = createItem(
                        item.getString("material", "GRAY_STAINED_GLASS_PANE"),
                        item.getString("name", " "),
                        item.getStringList("lore"),
                        0,
                        false
                );
                for (int slot : item.getIntegerList("slots")) {
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, stack);
                    }
                }
                continue;
            }
            // A missing slot reads as -1, so that entry is skipped, as is any slot beyond the
            // inventory size.
            int slot = item.getInt("slot", -1);
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            inventory.setItem(slot, createItem(
                    item.getString("material", "STONE"),
                    item.getString("name", "&fItem"),
                    item.getStringList("lore"),
                    item.getInt("custom-model-data", 0),
                    item.getBoolean("glow", false)
            ));
        }
    }

    /**
     * A product is shown only if it is enabled, the player passes its permission check, its slot
     * is in range, and its wallet exists, is enabled and allows this product. Failing any check
     * skips the product silently.
     */
    private void applyProducts(Player player, Inventory inventory) {
        for (Product product : plugin.getConfigManager().getProducts()) {
            if (!product.isEnabled()) {
                continue;
            }
            // An empty permission string means the product needs no permission.
            if (!product.getPermissionRequired().isEmpty() && !player.hasPermission(product.getPermissionRequired())) {
                continue;
            }
            if (product.getSlot() < 0 || product.getSlot() >= inventory.getSize()) {
                continue;
            }
            WalletConfig wallet = plugin.getConfigManager().getWallet(product.getWallet());
            if (wallet == null || !wallet.isEnabled()) {
                continue;
            }
            if (!plugin.getConfigManager().isWalletAllowedForProduct(wallet, product.getId())) {
                continue;
            }
            List<String> lore = new ArrayList<>();
            for (String line : product.getLore()) {
                // Amounts here come from the product's base sats, not from an invoice. %price_usd%
                // uses two decimals in the default locale, e.g. 5.0 becomes 5.00 in an English
                // locale.
                String processed = line
                        .replace("%wallet%", ColorUtil.color(wallet.getDisplayName()))
                        .replace("%wallet_address%", wallet.getAddress())
                        .replace("%amount%", TimeUtil.formatBtcAmount(product.getBaseSats()))
                        .replace("%amount_sats%", String.valueOf(product.getBaseSats()))
                        .replace("%price_usd%", String.format("%.2f", product.getPriceUsd()))
                        .replace("%product%", ColorUtil.color(product.getDisplayName()));
                lore.add(processed);
            }
            inventory.setItem(product.getSlot(), createItem(
                    product.getMaterialName(),
                    product.getDisplayName(),
                    lore,
                    product.getCustomModelData(),
                    product.isGlow()
            ));
        }
    }

    /**
     * Plays only when both gui.store.open-sound and sounds.enabled are true (each defaults to
     * true) and a sounds.store-open section exists.
     */
    private void playOpenSound(Player player) {
        if (!plugin.getConfig().getBoolean("gui.store.open-sound", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("sounds.enabled", true)) {
            return;
        }
        ConfigurationSection soundSection = plugin.getConfig().getConfigurationSection("sounds.store-open");
        if (soundSection == null) {
            return;
        }
        try {
            // Sound.valueOf needs the exact enum constant name, such as BLOCK_ENDER_CHEST_OPEN; a
            // lower-case or misspelled name throws IllegalArgumentException.
            Sound sound = Sound.valueOf(soundSection.getString("sound", "BLOCK_ENDER_CHEST_OPEN"));
            float volume = (float) soundSection.getDouble("volume", 1.0);
            float pitch = (float) soundSection.getDouble("pitch", 1.0);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            // Unknown sound name in config: play nothing
        }
    }

    /**
     * Works the same as PaymentGui.createItem: an unknown material becomes STONE, custom model
     * data is set only when positive, glow adds a hidden enchantment, and a material with no meta
     * returns the bare stack.
     */
    private ItemStack createItem(String materialName, String name, List<String> lore, int customModelData, boolean glow) {
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            material = Material.STONE;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(ColorUtil.color(name));
        meta.setLore(ColorUtil.color(lore));
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }
        if (glow) {
            meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }
}
