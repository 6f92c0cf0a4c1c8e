// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
