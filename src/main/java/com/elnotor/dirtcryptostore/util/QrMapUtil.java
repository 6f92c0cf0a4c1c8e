package com.elnotor.dirtcryptostore.util;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class QrMapUtil {

    /**
     * Map canvases are 128 by 128 pixels, and the QR matrix is requested at this size so each
     * matrix cell is one canvas pixel.
     */
    private static final int MAP_SIZE = 128;

    private QrMapUtil() {
    }

    /**
     * A filled map showing text as a QR code over the whole canvas. If the code or the map can't
     * be made, the player still gets an item of the fallback material with the same name and lore.
     */
    public static ItemStack createQrMapItem(DirtCryptoStorePlugin plugin, Player player, String text, String name,
                                            List<String> lore, String fallbackMaterial) {
        try {
            // A one-module quiet zone keeps the code as large as the map allows while readers
            // still find its edges.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, MAP_SIZE, MAP_SIZE,
                    Map.of(EncodeHintType.MARGIN, 1));
            // Each call makes a new map view, so a refreshed item always carries a different map
            // id.
            MapView view = Bukkit.createMap(player.getWorld());
            view.addRenderer(new MapRenderer() {
                @Override
                public void render(MapView map, MapCanvas canvas, Player viewer) {
                    for (int x = 0; x < MAP_SIZE; x++) {
                        for (int y = 0; y < MAP_SIZE; y++) {
                            // Every pixel is painted, dark modules black and the rest white, so
                            // nothing from an earlier draw shows through.
                            canvas.setPixelColor(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                }
            });
            ItemStack item = new ItemStack(Material.FILLED_MAP);
            MapMeta meta = (MapMeta) item.getItemMeta();
            meta.setMapView(view);
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
            return item;
        } catch (Exception | LinkageError ex) {
            plugin.getLogger().warning("Could not create QR map, using fallback item: " + ex.getMessage());
        }

        // An unrecognised material name falls back to paper.
        Material material = Material.matchMaterial(fallbackMaterial);
        ItemStack item = new ItemStack(material == null ? Material.PAPER : material);
        ItemMeta meta = item.getItemMeta();
        // Some materials have no item meta; such an item goes out without name or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
