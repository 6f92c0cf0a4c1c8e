/*
 * Builds and opens the payment screen for one pending invoice, and tags the inventory with a
 * PAYMENT holder that carries the invoice id. open first checks the invoice and, on the
 * non-snapshot path, swaps in the player's current pending invoice; then it fills the inventory in
 * two passes. The first pass places the configured filler panes and the second places the product,
 * QR, status and button items, so an item overwrites filler in any slot both use. Placeholder
 * values are computed once per opening and substituted into the configured names and lore through
 * %token% replacement. All layout is read from the gui.payment section of the plugin config.
 */
package com.elnotor.dirtcryptostore.gui;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.model.Product;
import com.elnotor.dirtcryptostore.model.WalletConfig;
import com.elnotor.dirtcryptostore.util.ColorUtil;
import com.elnotor.dirtcryptostore.util.MessageUtil;
import com.elnotor.dirtcryptostore.util.QrMapUtil;
import com.elnotor.dirtcryptostore.util.QrPlaceholderUtil;
import com.elnotor.dirtcryptostore.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PaymentGui {

    private final DirtCryptoStorePlugin plugin;

    public PaymentGui(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the screen only if the invoice is still the player's active pending one; otherwise the
     * player gets a message and the store screen.
     */
    public void open(Player player, PendingInvoice invoice) {
        open(player, invoice, true);
    }

    /**
     * Skips the check against the invoice manager and shows the invoice exactly as passed, so an
     * invoice that is no longer pending can still be displayed.
     */
    public void openSnapshot(Player player, PendingInvoice invoice) {
        open(player, invoice, false);
    }

    private void open(Player player, PendingInvoice invoice, boolean requireActiveInvoice) {
        // StoreGui.open sends the player back to this class if the manager does hold a pending
        // invoice for them.
        if (invoice == null) {
            MessageUtil.send(plugin, player, "messages.no-pending-payment", "&cYou do not have a pending payment.");
            new StoreGui(plugin).open(player);
            return;
        }
        // The given invoice must still be the player's current pending one; the live copy is shown
        if (requireActiveInvoice) {
            PendingInvoice activeInvoice = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
            // Invoice ids are compared case-insensitively.
            if (activeInvoice == null || !activeInvoice.getInvoiceId().equalsIgnoreCase(invoice.getInvoiceId())) {
                // A stale invoice that is still PENDING but past its expiry gets the expired
                // message; any other mismatch, such as a cancelled or replaced invoice, gets the
                // generic no-pending message.
                if (invoice.getStatus() == PendingInvoice.Status.PENDING && invoice.isExpired()) {
                    MessageUtil.send(plugin, player, "messages.invoice-expired", "&cThis payment request expired.");
                } else {
                    MessageUtil.send(plugin, player, "messages.no-pending-payment", "&cYou do not have a pending payment.");
                }
                new StoreGui(plugin).open(player);
                return;
            }
            invoice = activeInvoice;
        }
        String title = ColorUtil.color(plugin.getConfig().getString("gui.payment.title", "&8Crypto Payment"));
        // The size goes straight to Bukkit.createInventory, which rejects sizes that are not a
        // multiple of 9; the default 27 is three rows.
        int size = plugin.getConfig().getInt("gui.payment.size", 27);
        CryptoGuiHolder holder = new CryptoGuiHolder(CryptoGuiHolder.Screen.PAYMENT, invoice.getInvoiceId());
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        // The holder has to exist before createInventory, so it only receives its inventory
        // afterwards.
        holder.setInventory(inventory);
        // Filler goes in before the dynamic items so that a slot listed both as filler and as an
        // item ends up showing the item.
        applyStaticItems(inventory);
        applyDynamicItems(player, inventory, invoice);
        player.openInventory(inventory);
    }

    /**
     * Only the filler key is handled here; every other key under gui.payment.items is placed by
     * applyDynamicItems and is skipped in this loop.
     */
    private void applyStaticItems(Inventory inventory) {
        ConfigurationSection itemsSection = plugin.getConfig().getConfigurationSection("gui.payment.items");
        if (itemsSection == null) {
            return;
        }
        for (String key : itemsSection.getKeys(false)) {
            ConfigurationSection item = itemsSection.getConfigurationSection(key);
            if (item == null || !item.getBoolean("enabled", true)) {
                continue;
            }
            if (!key.equalsIgnoreCase("filler")) {
                continue;
            }
            ItemStack stack = createItem(
                    item.getString("material", "BLACK_STAINED_GLASS_PANE"),
                    item.getString("name", " "),
                    item.getStringList("lore"),
                    0,
                    false
            );
            // Filler lists many slots; any slot outside the inventory size is skipped instead of
            // failing.
            for (int slot : item.getIntegerList("slots")) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, stack);
                }
            }
        }
    }

    /**
     * Computes every placeholder value once and hands the same values to each item, so the
     * product, QR and status items agree. An unknown product or wallet id is shown as the raw id
     * instead of a display name.
     */
    private void applyDynamicItems(Player player, Inventory inventory, PendingInvoice invoice) {
        ConfigurationSection itemsSection = plugin.getConfig().getConfigurationSection("gui.payment.items");
        if (itemsSection == null) {
            return;
        }
        Product product = plugin.getConfigManager().getProduct(invoice.getProductId());
        WalletConfig wallet = plugin.getConfigManager().getWallet(invoice.getWalletId());
        String productName = product == null ? invoice.getProductId() : product.getDisplayName();
        String walletName = wallet == null ? invoice.getWalletId() : wallet.getDisplayName();
        String amountStr = TimeUtil.formatBtcAmount(invoice.getAmountSats());
        String amountRawStr = TimeUtil.formatBtcRaw(invoice.getAmountSats());
        // The confirmation target comes from the wallet when it is known, else from
        // settings.payment.confirmations-required, which defaults to 2.
        int requiredConfs = wallet == null ? plugin.getConfig().getInt("settings.payment.confirmations-required", 2) : wallet.getMinConfirmations();
        String statusStr = formatStatus(invoice, requiredConfs);
        // A null or empty txid is shown as N/A.
        String txidStr = invoice.getTxid() == null || invoice.getTxid().isEmpty() ? "N/A" : invoice.getTxid();
        String timeStr = TimeUtil.formatRemaining(invoice.getRemainingMillis());
        String addressStr = invoice.getWalletAddress();
        String uriStr = QrPlaceholderUtil.buildBitcoinUri(invoice);

        placeDynamicItem(inventory, itemsSection, "product", invoice, replaceLore(itemsSection, "product",
                productName, walletName, amountStr, amountRawStr, invoice.getAmountSats(), statusStr, txidStr, timeStr, addressStr,
                invoice.getConfirmations(), requiredConfs, uriStr, invoice.getInvoiceId()));
        placeQrItem(player, inventory, itemsSection, invoice, productName, walletName, amountStr, amountRawStr, statusStr, txidStr, timeStr, addressStr, requiredConfs, uriStr);
        placeDynamicItem(inventory, itemsSection, "status", invoice, replaceLore(itemsSection, "status",
                productName, walletName, amountStr, amountRawStr, invoice.getAmountSats(), statusStr, txidStr, timeStr, addressStr,
                invoice.getConfirmations(), requiredConfs, uriStr, invoice.getInvoiceId()));
        // Buttons take their lore verbatim, with no placeholder substitution.
        placeConfiguredButton(inventory, itemsSection, "back");
        placeConfiguredButton(inventory, itemsSection, "cancel");
        placeConfiguredButton(inventory, itemsSection, "refresh");
    }

    /**
     * Renders the bitcoin URI through QrMapUtil with a substituted name and lore. It also passes
     * the material named by settings.qr.fallback-material-if-map-fails, which defaults to PAPER;
     * the qr section's own material key is not read.
     */
    private void placeQrItem(Player player, Inventory inventory, ConfigurationSection itemsSection, PendingInvoice invoice,
                             String productName, String walletName, String amountStr, String amountRawStr, String statusStr,
                             String txidStr, String timeStr, String addressStr, int requiredConfs, String uriStr) {
        ConfigurationSection item = itemsSection.getConfigurationSection("qr");
        if (item == null || !item.getBoolean("enabled", true)) {
            return;
        }
        // A missing slot reads as -1, so an unset or out-of-range slot leaves the QR item out
        // without any error.
        int slot = item.getInt("slot", -1);
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        List<String> loreTemplate = replaceLore(itemsSection, "qr", productName, walletName, amountStr, amountRawStr,
                invoice.getAmountSats(), statusStr, txidStr, timeStr, addressStr, invoice.getConfirmations(), requiredConfs, uriStr, invoice.getInvoiceId());
        ItemStack icon = QrMapUtil.createQrMapItem(
                plugin,
                player,
                uriStr,
                ColorUtil.color(replaceText(item.getString("name", "&aScan QR To Pay"), productName, walletName, amountStr,
                        amountRawStr, invoice.getAmountSats(), statusStr, txidStr, timeStr, addressStr, invoice.getConfirmations(),
                        requiredConfs, uriStr, invoice.getInvoiceId())),
                ColorUtil.color(loreTemplate),
                plugin.getConfig().getString("settings.qr.fallback-material-if-map-fails", "PAPER")
        );
        inventory.setItem(slot, icon);
    }

    /**
     * Places the product or status item at its configured slot with lore that has already been
     * substituted. Only the status key can have its material swapped by resolveStatusMaterial, and
     * it always glows for DETECTED and FULFILLED invoices even when glow is false in config.
     */
    private void placeDynamicItem(Inventory inventory, ConfigurationSection itemsSection, String key, PendingInvoice invoice, List<String> lore) {
        ConfigurationSection item = itemsSection.getConfigurationSection(key);
        if (item == null || !item.getBoolean("enabled", true)) {
            return;
        }
        int slot = item.getInt("slot", -1);
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        String material = item.getString("material", "PAPER");
        boolean glow = item.getBoolean("glow", false);
        if (key.equalsIgnoreCase("status")) {
            material = resolveStatusMaterial(invoice, material);
            glow = glow || invoice.getStatus() == PendingInvoice.Status.DETECTED || invoice.getStatus() == PendingInvoice.Status.FULFILLED;
        }
        inventory.setItem(slot, createItem(
                material,
                item.getString("name", "&fItem"),
                lore,
                item.getInt("custom-model-data", 0),
                glow
        ));
    }

    private void placeConfiguredButton(Inventory inventory, ConfigurationSection itemsSection, String key) {
        ConfigurationSection item = itemsSection.getConfigurationSection(key);
        if (item == null || !item.getBoolean("enabled", true)) {
            return;
        }
        int slot = item.getInt("slot", -1);
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, createItem(
                item.getString("material", "STONE"),
                item.getString("name", "&fButton"),
                item.getStringList("lore"),
                item.getInt("custom-model-data", 0),
                item.getBoolean("glow", false)
        ));
    }

    /**
     * Returns an empty list when the key has no section; otherwise it returns one substituted line
     * per configured lore line, in order.
     */
    private List<String> replaceLore(ConfigurationSection itemsSection, String key, String productName, String walletName,
                                     String amountStr, String amountRawStr, long amountSats, String statusStr, String txidStr, String timeStr,
                                     String addressStr, int currentConfirmations, int requiredConfirmations, String uriStr, String invoiceId) {
        ConfigurationSection item = itemsSection.getConfigurationSection(key);
        if (item == null) {
            return new ArrayList<>();
        }
        List<String> out = new ArrayList<>();
        for (String line : item.getStringList("lore")) {
            out.add(replaceText(line, productName, walletName, amountStr, amountRawStr, amountSats, statusStr, txidStr, timeStr,
                    addressStr, currentConfirmations, requiredConfirmations, uriStr, invoiceId));
        }
        return out;
    }

    /**
     * Each replace runs on the previous result, so a substituted value that contains a later token
     * is expanded too. String.replace throws NullPointerException on a null replacement, so every
     * value passed in must be non-null. %confirmations% is the required count and
     * %current_confirmations% the current one; the colour codes in the line itself are applied by
     * the caller.
     */
    private String replaceText(String line, String productName, String walletName, String amountStr, String amountRawStr, long amountSats,
                               String statusStr, String txidStr, String timeStr, String addressStr, int currentConfirmations,
                               int requiredConfirmations, String uriStr, String invoiceId) {
        return line
                .replace("%invoice_id%", invoiceId)
                .replace("%product%", ColorUtil.color(productName))
                .replace("%wallet%", ColorUtil.color(walletName))
                .replace("%amount%", amountStr)
                .replace("%amount_raw%", amountRawStr)
                .replace("%amount_sats%", String.valueOf(amountSats))
                .replace("%status%", statusStr)
                .replace("%status_raw%", ColorUtil.strip(statusStr))
                .replace("%txid%", txidStr)
                .replace("%time%", timeStr)
                .replace("%address%", addressStr)
                .replace("%bitcoin_uri%", uriStr)
                .replace("%current_confirmations%", String.valueOf(currentConfirmations))
                .replace("%confirmations%", String.valueOf(requiredConfirmations));
    }

    /**
     * Example: a DETECTED invoice with 1 of 2 confirmations shows "&6Confirming 1/2" and with 2
     * shows "&aPayment detected"; a PENDING invoice past expiry already reads Expired. The switch
     * has no default, so a new Status constant does not compile until it is handled here.
     */
    private String formatStatus(PendingInvoice invoice, int requiredConfirmations) {
        return switch (invoice.getStatus()) {
            case PENDING -> invoice.isExpired() ? "&cExpired" : "&eWaiting for payment";
            case DETECTED -> invoice.getConfirmations() >= requiredConfirmations
                    ? "&aPayment detected"
                    : "&6Confirming " + invoice.getConfirmations() + "/" + requiredConfirmations;
            case FULFILLED -> "&aPaid";
            case EXPIRED -> "&cExpired";
            case CANCELLED -> "&cCancelled";
            case UNDER_REVIEW -> "&cUnder review";
        };
    }

    // Only the default CLOCK material (or none) is swapped for a per-status material
    private String resolveStatusMaterial(PendingInvoice invoice, String configuredMaterial) {
        if (configuredMaterial != null && !configuredMaterial.equalsIgnoreCase("CLOCK")) {
            return configuredMaterial;
        }
        // A status item configured as PAPER keeps PAPER for every status, while one left as CLOCK
        // turns EMERALD once the invoice is FULFILLED.
        return switch (invoice.getStatus()) {
            case PENDING -> "CLOCK";
            case DETECTED -> "AMETHYST_SHARD";
            case FULFILLED -> "EMERALD";
            case EXPIRED, CANCELLED -> "REDSTONE";
            case UNDER_REVIEW -> "WRITABLE_BOOK";
        };
    }

    /**
     * An unknown material name becomes STONE. Custom model data is applied only when positive, and
     * glow adds a Luck of the Sea enchantment that is hidden by HIDE_ENCHANTS. A material with no
     * meta, such as AIR, returns the bare stack with no name or lore.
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
