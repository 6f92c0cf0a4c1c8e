// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/**
 * Meta of a filled map: which map view it shows.
 */
public class MapMeta extends ItemMeta {

    private MapView mapView;

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public MapMeta clone() {
        return (MapMeta) super.clone();
    }

    // Two maps are alike only when they show the same map view.
    @Override
    public boolean equals(Object other) {
        return super.equals(other) && mapView == ((MapMeta) other).mapView;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + (mapView == null ? 0 : mapView.getId());
    }
}
