// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit;

public enum Sound {
    BLOCK_ENDER_CHEST_OPEN, UI_BUTTON_CLICK, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_VILLAGER_NO
}
