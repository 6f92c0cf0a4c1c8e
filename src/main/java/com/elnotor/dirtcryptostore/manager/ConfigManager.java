/*
 * Reads the wallets and products sections of the plugin configuration into two insertion-ordered
 * maps keyed by lowercased section name. Lookups against them ignore case. load() clears both maps
 * and rebuilds them, wallets first, so it can run again after the configuration changes. Until it
 * runs, the getters find nothing. Missing keys inside a wallet or product fall back to fixed
 * defaults rather than failing the load.
 */
package com.elnotor.dirtcryptostore.manager;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.model.Product;
import com.elnotor.dirtcryptostore.model.WalletConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class ConfigManager {

    private final DirtCryptoStorePlugin plugin;
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, WalletConfig> wallets = new LinkedHashMap<>();

    public ConfigManager(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        products.clear();
        wallets.clear();

        loadWallets();
        loadProducts();
    }

    private void loadWallets() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("wallets");
        if (section == null) {
            return;
        }

        // getKeys(false) lists only direct children, so each key is one wallet. A key whose value
        // is not a section is skipped.
        for (String key : section.getKeys(false)) {
            ConfigurationSection walletSection = section.getConfigurationSection(key);
            if (walletSection == null) {
                continue;
            }

            // Defaults: enabled, coin BTC, explorer type BTC, two confirmations, an empty address,
            // and the key itself as display name. A missing allow-products list comes back empty.
            WalletConfig wallet = new WalletConfig(
                    key,
                    walletSection.getBoolean("enabled", true),
                    walletSection.getString("display-name", key),
                    walletSection.getString("coin", "BTC"),
                    walletSection.getString("address", ""),
                    walletSection.getString("explorer-type", "BTC"),
                    walletSection.getInt("min-confirmations", 2),
                    walletSection.getStringList("allow-products")
            );

            // Keys that differ only in case collapse to one entry, and the one loaded last wins.
            wallets.put(key.toLowerCase(), wallet);
        }
    }

    private void loadProducts() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("products");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            ConfigurationSection productSection = section.getConfigurationSection(key);
            if (productSection == null) {
                continue;
            }

            // Defaults: enabled, material STONE, no glow, slot -1, wallet "default", zero USD
            // price and zero base sats. A missing commands or lore list comes back empty.
            Product product = new Product(
                    key,
                    productSection.getBoolean("enabled", true),
                    productSection.getString("display-name", key),
                    productSection.getString("material", "STONE"),
                    productSection.getInt("custom-model-data", 0),
                    productSection.getBoolean("glow", false),
                    productSection.getInt("slot", -1),
                    productSection.getString("wallet", "default"),
                    productSection.getDouble("price-usd", 0.0D),
                    productSection.getLong("base-sats", 0L),
                    productSection.getString("permission-required", ""),
                    productSection.getBoolean("purchasable-once", false),
                    productSection.getStringList("commands"),
                    productSection.getStringList("lore")
            );

            // As with wallets, product ids are stored lowercased, so getProduct("Vip") and
            // getProduct("vip") find the same entry.
            products.put(key.toLowerCase(), product);
        }
    }

    public Collection<Product> getProducts() {
        // A read-only view rather than a copy: it reflects the map as rebuilt by a later load().
        return Collections.unmodifiableCollection(products.values());
    }

    public Product getProduct(String id) {
        if (id == null) {
            return null;
        }
        return products.get(id.toLowerCase());
    }

    public WalletConfig getWallet(String id) {
        if (id == null) {
            return null;
        }
        return wallets.get(id.toLowerCase());
    }

    /**
     * An empty allow-products list lets the wallet sell every product. Otherwise productId must
     * equal one entry, ignoring case.
     */
    public boolean isWalletAllowedForProduct(WalletConfig wallet, String productId) {
        if (wallet == null || productId == null) {
            return false;
        }

        if (wallet.getAllowProducts().isEmpty()) {
            return true;
        }

        for (String allowed : wallet.getAllowProducts()) {
            if (allowed.equalsIgnoreCase(productId)) {
                return true;
            }
        }

        return false;
    }
}
