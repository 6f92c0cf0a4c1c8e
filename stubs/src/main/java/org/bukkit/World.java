// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit;

import org.bukkit.entity.Player;

/**
 * The server's one world; every online player is in it, so its particles reach them all.
 */
public final class World {

    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Offsets and extra are ignored here, unlike Bukkit.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        for (Player player : server.getOnlinePlayers()) {
            server.print(player, "particle " + particle + " x" + count + " at " + location);
        }
    }
}
