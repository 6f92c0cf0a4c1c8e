/*
 * Holds one invoice: its identity, product, wallet and price are fixed at construction, while
 * status, txid, confirmations, fulfilment and notes change through setters as the invoice
 * progresses. The constructor and setters share the same null handling, so status is never null
 * and txid and notes are never null. Expiry helpers compare expiresAt against
 * System.currentTimeMillis, so all timestamps are epoch milliseconds. Two status predicates split
 * the lifecycle into matchable and final states, and UNDER_REVIEW falls in neither.
 */
package com.elnotor.dirtcryptostore.model;

import java.util.UUID;

public class PendingInvoice {

    /**
     * SQLiteStorage writes these by name() and reads unknown names back as PENDING, so renaming a
     * constant turns existing stored rows into PENDING.
     */
    public enum Status {
        PENDING,
        DETECTED,
        FULFILLED,
        EXPIRED,
        CANCELLED,
        UNDER_REVIEW
    }

    /**
     * These fields are final; only the block starting at status below can change after
     * construction.
     */
    private final String invoiceId;
    private final UUID playerUuid;
    private final String playerName;
    private final String productId;
    private final String walletId;
    private final String walletAddress;
    private final long amountSats;
    private final long createdAt;
    private final long expiresAt;

    /**
     * These are the lifecycle fields that the setters update.
     */
    private Status status;
    private String txid;
    private int confirmations;
    /**
     * Kept separately from status; no method here keeps fulfilled and Status.FULFILLED in step, so
     * callers must set both.
     */
    private boolean fulfilled;
    private long matchedAt;
    private long fulfilledAt;
    private String notes;

    public PendingInvoice(
            String invoiceId,
            UUID playerUuid,
            String playerName,
            String productId,
            String walletId,
            String walletAddress,
            long amountSats,
            long createdAt,
            long expiresAt,
            Status status,
            String txid,
            int confirmations,
            boolean fulfilled,
            long matchedAt,
            long fulfilledAt,
            String notes
    ) {
        this.invoiceId = invoiceId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.productId = productId;
        this.walletId = walletId;
        this.walletAddress = walletAddress;
        this.amountSats = amountSats;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        // A null status becomes PENDING here and in setStatus, so getStatus never returns null.
        this.status = status == null ? Status.PENDING : status;
        // Null txid and notes become empty strings, which also satisfies the NOT NULL columns in
        // SQLiteStorage.
        this.txid = txid == null ? "" : txid;
        this.confirmations = confirmations;
        this.fulfilled = fulfilled;
        this.matchedAt = matchedAt;
        this.fulfilledAt = fulfilledAt;
        this.notes = notes == null ? "" : notes;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getProductId() {
        return productId;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    public long getAmountSats() {
        return amountSats;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public Status getStatus() {
        return status;
    }

    public String getTxid() {
        return txid;
    }

    public int getConfirmations() {
        return confirmations;
    }

    public boolean isFulfilled() {
        return fulfilled;
    }

    public long getMatchedAt() {
        return matchedAt;
    }

    public long getFulfilledAt() {
        return fulfilledAt;
    }

    public String getNotes() {
        return notes;
    }

    public void setStatus(Status status) {
        this.status = status == null ? Status.PENDING : status;
    }

    public void setTxid(String txid) {
        this.txid = txid == null ? "" : txid;
    }

    public void setConfirmations(int confirmations) {
        this.confirmations = confirmations;
    }

    public void setFulfilled(boolean fulfilled) {
        this.fulfilled = fulfilled;
    }

    public void setMatchedAt(long matchedAt) {
        this.matchedAt = matchedAt;
    }

    public void setFulfilledAt(long fulfilledAt) {
        this.fulfilledAt = fulfilledAt;
    }

    public void setNotes(String notes) {
        this.notes = notes == null ? "" : notes;
    }

    /**
     * Strict comparison: at exactly expiresAt the invoice is not yet expired.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    /**
     * Clamped at zero, so an invoice that expired 5000 ms ago reports 0 rather than -5000.
     */
    public long getRemainingMillis() {
        return Math.max(0L, expiresAt - System.currentTimeMillis());
    }

    /**
     * DETECTED and UNDER_REVIEW are not final.
     */
    public boolean isFinalState() {
        return status == Status.FULFILLED || status == Status.EXPIRED || status == Status.CANCELLED;
    }

    /**
     * UNDER_REVIEW is neither matchable nor final, so an invoice in that status stays out of both
     * groups until its status is changed.
     */
    public boolean isMatchable() {
        return status == Status.PENDING || status == Status.DETECTED;
    }
}
