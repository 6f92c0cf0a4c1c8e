/*
 * Turns millisecond durations and satoshi amounts into display text.
 */
package com.elnotor.dirtcryptostore.util;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static String formatRemaining(long millis) {
        // Negative input clamps to "0m 0s". Minutes are not capped at an hour, so 3725000 ms gives
        // "62m 5s".
        long totalSeconds = Math.max(0L, millis / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes + "m " + seconds + "s";
    }

    public static String formatBtcAmount(long amountSats) {
        // 100,000,000 sats per BTC, padded to eight decimals: 123456789 gives "1.23456789 BTC".
        long whole = amountSats / 100_000_000L;
        long fractional = amountSats % 100_000_000L;
        return whole + "." + String.format("%08d", fractional) + " BTC";
    }

    /**
     * Same digits without the " BTC" suffix, for use inside URIs.
     */
    public static String formatBtcRaw(long amountSats) {
        long whole = amountSats / 100_000_000L;
        long fractional = amountSats % 100_000_000L;
        return whole + "." + String.format("%08d", fractional);
    }
}
