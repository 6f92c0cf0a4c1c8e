/*
 * Immutable value object carrying the result of a payment lookup: whether a match was found, plus
 * the transaction id, confirmation count and block height supplied with it.
 */
package com.elnotor.dirtcryptostore.model;

public class BlockchainPaymentMatch {

    /**
     * Nothing here ties the other fields to this flag; when it is false they hold whatever the
     * caller passed in.
     */
    private final boolean found;
    private final String txid;
    private final int confirmations;
    private final int blockHeight;

    public BlockchainPaymentMatch(boolean found, String txid, int confirmations, int blockHeight) {
        this.found = found;
        this.txid = txid;
        this.confirmations = confirmations;
        this.blockHeight = blockHeight;
    }

    public boolean isFound() {
        return found;
    }

    public String getTxid() {
        return txid;
    }

    public int getConfirmations() {
        return confirmations;
    }

    public int getBlockHeight() {
        return blockHeight;
    }
}
