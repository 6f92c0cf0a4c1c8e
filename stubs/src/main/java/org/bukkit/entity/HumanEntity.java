// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.entity;

/**
 * Whoever clicks in an inventory; on this server that is always a Player.
 */
public interface HumanEntity {

    String getName();
}
