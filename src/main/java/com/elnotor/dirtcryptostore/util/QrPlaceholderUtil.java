/*
 * Builds a "bitcoin:" payment URI from the invoice's wallet address and amount, e.g. 150000 sats
 * gives "amount=0.00150000".
 */
package com.elnotor.dirtcryptostore.util;

import com.elnotor.dirtcryptostore.model.PendingInvoice;

public final class QrPlaceholderUtil {

    private QrPlaceholderUtil() {
    }

    public static String buildBitcoinUri(PendingInvoice invoice) {
        return "bitcoin:" + invoice.getWalletAddress() + "?amount=" + TimeUtil.formatBtcRaw(invoice.getAmountSats());
    }
}
