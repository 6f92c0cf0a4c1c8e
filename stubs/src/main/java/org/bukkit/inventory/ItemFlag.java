// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
