/*
 * Immutable product definition that combines display settings, wallet id, price and permission
 * rules with the lists of commands and lore. The constructor copies both lists and turns a null
 * list into an empty one, and the getters return fresh copies, so no caller can change a Product
 * after it is built. Two helpers turn a satoshi count into an eight-decimal BTC string, one for
 * display and one as a bitcoin: payment URI.
 */
package com.elnotor.dirtcryptostore.model;

import java.util.ArrayList;
import java.util.List;

public class Product {

    private final String id;
    private final boolean enabled;
    private final String displayName;
    private final String materialName;
    private final int customModelData;
    private final boolean glow;
    private final int slot;

    private final String wallet;
    private final double priceUsd;
    private final long baseSats;

    private final String permissionRequired;
    private final boolean purchasableOnce;

    private final List<String> commands;
    private final List<String> lore;

    public Product(
            String id,
            boolean enabled,
            String displayName,
            String materialName,
            int customModelData,
            boolean glow,
            int slot,
            String wallet,
            double priceUsd,
            long baseSats,
            String permissionRequired,
            boolean purchasableOnce,
            List<String> commands,
            List<String> lore
    ) {
        this.id = id;
        this.enabled = enabled;
        this.displayName = displayName;
        this.materialName = materialName;
        this.customModelData = customModelData;
        this.glow = glow;
        this.slot = slot;
        this.wallet = wallet;
        this.priceUsd = priceUsd;
        this.baseSats = baseSats;
        // A null permission becomes an empty string, so getPermissionRequired never returns null.
        this.permissionRequired = permissionRequired == null ? "" : permissionRequired;
        this.purchasableOnce = purchasableOnce;
        // Copying here means later changes to the caller's list do not reach this product.
        this.commands = commands == null ? new ArrayList<>() : new ArrayList<>(commands);
        this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMaterialName() {
        return materialName;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    public boolean isGlow() {
        return glow;
    }

    public int getSlot() {
        return slot;
    }

    public String getWallet() {
        return wallet;
    }

    public double getPriceUsd() {
        return priceUsd;
    }

    public long getBaseSats() {
        return baseSats;
    }

    public String getPermissionRequired() {
        return permissionRequired;
    }

    public boolean isPurchasableOnce() {
        return purchasableOnce;
    }

    /**
     * Each call builds a new list, so edits to the result are not kept.
     */
    public List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public List<String> getLore() {
        return new ArrayList<>(lore);
    }

    /**
     * Splits the count at 100,000,000 sats per BTC and zero-pads the remainder to eight digits:
     * 150000000 gives "1.50000000 BTC" and 12345 gives "0.00012345 BTC".
     */
    public String formatBtcAmount(long sats) {
        long whole = sats / 100_000_000L;
        long fractional = sats % 100_000_000L;
        return whole + "." + String.format("%08d", fractional) + " BTC";
    }

    /**
     * Uses the same eight-digit split without the unit suffix: 12345 sats to address A gives
     * "bitcoin:A?amount=0.00012345". The address is inserted as given.
     */
    public String formatBitcoinUri(long sats, String address) {
        long whole = sats / 100_000_000L;
        long fractional = sats % 100_000_000L;
        String amount = whole + "." + String.format("%08d", fractional);
        return "bitcoin:" + address + "?amount=" + amount;
    }
}
