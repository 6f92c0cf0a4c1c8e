// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit;

public final class Location implements Cloneable {

    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        // Bukkit prints Location{world=...}; here a null world throws.
        return world.getName() + " " + x + "," + y + "," + z;
    }
}
