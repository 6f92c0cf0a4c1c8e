package com.elnotor.dirtcryptostore.util;

import java.util.ArrayList;
import java.util.List;

public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Turns "&a"-style codes into the section-sign codes the client draws; a lone '&' stays.
     */
    public static String color(String text) {
        return text == null ? "" : text.replaceAll("&([0-9a-fA-Fk-oK-OrR])", "\u00a7$1");
    }

    /**
     * The result is always a new list: a null list gives an empty one, and each null line becomes
     * an empty string.
     */
    public static List<String> color(List<String> lines) {
        List<String> out = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                out.add(color(line));
            }
        }
        return out;
    }

    /**
     * Removes colour codes written either way, so text coloured from config and text still in
     * '&' form both come out plain.
     */
    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("[&\u00a7][0-9a-fA-Fk-oK-OrRxX]", "");
    }
}
