// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, END_ROD, TOTEM_OF_UNDYING, SMOKE
}
