/*
 * Tags a custom inventory as either the store screen or the payment screen for one invoice, so
 * code that gets the inventory's holder can read back which screen it is and which invoice it
 * shows.
 */
package com.elnotor.dirtcryptostore.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class CryptoGuiHolder implements InventoryHolder {

    public enum Screen {
        STORE,
        PAYMENT
    }

    private final Screen screen;
    private final String invoiceId;
    private Inventory inventory;

    public CryptoGuiHolder(Screen screen, String invoiceId) {
        this.screen = screen;
        // A null invoice id is stored as an empty string, so getInvoiceId never returns null.
        this.invoiceId = invoiceId == null ? "" : invoiceId;
    }

    public Screen getScreen() {
        return screen;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
