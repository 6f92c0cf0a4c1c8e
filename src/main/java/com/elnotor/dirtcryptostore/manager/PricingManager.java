/*
 * Turns a product's price into satoshis, either straight from its configured base amount or, in
 * LIVE_USD mode, by converting its USD price with a BTC/USD rate fetched over HTTP. The rate is
 * cached in two volatile fields guarded by double-checked locking, and any failed or unusable
 * fetch falls back to the last good rate or to null.
 */
package com.elnotor.dirtcryptostore.manager;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.model.Product;
import com.elnotor.dirtcryptostore.util.HttpUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PricingManager {
    private final DirtCryptoStorePlugin plugin;
    /**
     * A value of -1 means no rate has been fetched yet or the cache was cleared; every read treats
     * anything not above zero as empty.
     */
    private volatile double cachedBtcUsdPrice = -1;
    private volatile long lastFetchTime = 0;

    public PricingManager(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
    }

    public long resolveBaseSats(Product product) {
        String mode = plugin.getConfig().getString("settings.pricing.mode", "BASE_SATS");
        if ("LIVE_USD".equalsIgnoreCase(mode)) {
            Double btcUsdPrice = getLiveBtcUsdPrice();
            if (btcUsdPrice == null || btcUsdPrice <= 0) {
                boolean fallback = plugin.getConfig().getBoolean("settings.pricing.fallback-to-base-sats", true);
                // With fallback disabled, -1 signals that no price can be quoted.
                return fallback ? product.getBaseSats() : -1;
            }

            double usdPrice = product.getPriceUsd();
            if (usdPrice <= 0) {
                return product.getBaseSats();
            }

            // Example: a 10 USD product at 50,000 USD per BTC is 0.0002 BTC, or 20,000 sats.
            double btcAmount = usdPrice / btcUsdPrice;
            double sats = btcAmount * 100_000_000.0;

            boolean roundUp = plugin.getConfig().getBoolean("settings.pricing.round-up-to-sat", true);
            // Rounding up keeps the charge from falling below the USD price, e.g. 3,333.33 sats
            // becomes 3,334 rather than 3,333.
            long resolved = roundUp ? (long) Math.ceil(sats) : Math.round(sats);
            return resolved <= 0 ? -1 : resolved;
        }

        return product.getBaseSats();
    }

    public Double getLiveBtcUsdPrice() {
        long cacheSeconds = plugin.getConfig().getLong("settings.pricing.cache-seconds", 60L);
        long now = System.currentTimeMillis();

        // A lock-free read serves the cache while it is fresh; with the default 60 seconds a rate
        // fetched under 60,000 ms ago is reused.
        if (cachedBtcUsdPrice > 0 && now - lastFetchTime < cacheSeconds * 1000L) {
            return cachedBtcUsdPrice;
        }

        synchronized (this) {
            // Rechecked under the lock so threads that waited while another fetched reuse its
            // result instead of repeating the request.
            if (cachedBtcUsdPrice > 0 && now - lastFetchTime < cacheSeconds * 1000L) {
                return cachedBtcUsdPrice;
            }

            try {
                String provider = plugin.getConfig().getString("settings.pricing.live-rate-provider", "COINGECKO");
                if (!"COINGECKO".equalsIgnoreCase(provider)) {
                    // Any provider other than COINGECKO never triggers a fetch and only returns
                    // whatever rate is already cached.
                    return cachedBtcUsdPrice > 0 ? cachedBtcUsdPrice : null;
                }

                int timeoutSeconds = plugin.getConfig().getInt("settings.blockchain.request-timeout-seconds", 10);
                String userAgent = plugin.getConfig().getString("settings.blockchain.user-agent", "DirtCryptoStore/1.0.0");
                String url = plugin.getConfig().getString("settings.pricing.coingecko-url", "https://api.coingecko.com/api/v3/simple/price?ids=bitcoin&vs_currencies=usd");

                String json = HttpUtil.get(url, timeoutSeconds, userAgent);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                JsonObject bitcoin = root.getAsJsonObject("bitcoin");
                if (bitcoin == null || !bitcoin.has("usd")) {
                    return cachedBtcUsdPrice > 0 ? cachedBtcUsdPrice : null;
                }

                double price = bitcoin.get("usd").getAsDouble();
                if (price > 0) {
                    cachedBtcUsdPrice = price;
                    lastFetchTime = now;
                    if (plugin.getConfig().getBoolean("settings.debug", false)) {
                        plugin.getLogger().info("Updated live BTC/USD price: " + price);
                    }
                    return price;
                }
            } catch (Exception ex) {
                if (plugin.getConfig().getBoolean("settings.debug", false)) {
                    plugin.getLogger().warning("Failed to fetch live BTC price: " + ex.getMessage());
                }
            }

            // Reached after a non-positive price or any exception; a stale rate is preferred to
            // none, and the fetch time is not updated, so the next call tries again.
            return cachedBtcUsdPrice > 0 ? cachedBtcUsdPrice : null;
        }
    }

    public void clearCache() {
        // Resetting both fields forces the next getLiveBtcUsdPrice call to fetch.
        cachedBtcUsdPrice = -1;
        lastFetchTime = 0;
    }
}
