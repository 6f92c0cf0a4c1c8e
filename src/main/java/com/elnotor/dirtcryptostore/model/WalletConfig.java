/*
 * Immutable settings for one wallet: its id, display name, coin, address, explorer type, minimum
 * confirmation count and a list of allowed product ids. The allowed list is copied on the way in
 * and on the way out, so neither the caller's list nor the returned list can change the stored
 * one.
 */
package com.elnotor.dirtcryptostore.model;

import java.util.ArrayList;
import java.util.List;

public class WalletConfig {

    private final String id;
    private final boolean enabled;
    private final String displayName;
    private final String coin;
    private final String address;
    private final String explorerType;
    /**
     * Stored as given, with no range check.
     */
    private final int minConfirmations;
    private final List<String> allowProducts;

    public WalletConfig(
            String id,
            boolean enabled,
            String displayName,
            String coin,
            String address,
            String explorerType,
            int minConfirmations,
            List<String> allowProducts
    ) {
        this.id = id;
        this.enabled = enabled;
        this.displayName = displayName;
        this.coin = coin;
        this.address = address;
        this.explorerType = explorerType;
        this.minConfirmations = minConfirmations;
        // A null list becomes an empty one; what an empty list means is up to the code that reads
        // it.
        this.allowProducts = allowProducts == null ? new ArrayList<>() : new ArrayList<>(allowProducts);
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

    public String getCoin() {
        return coin;
    }

    public String getAddress() {
        return address;
    }

    public String getExplorerType() {
        return explorerType;
    }

    public int getMinConfirmations() {
        return minConfirmations;
    }

    /**
     * Each call returns a new copy, so edits to it are not kept.
     */
    public List<String> getAllowProducts() {
        return new ArrayList<>(allowProducts);
    }
}
