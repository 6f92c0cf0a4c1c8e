/*
 * Keeps the in-memory registry of payment invoices and writes each change through to SQLite
 * storage. Four structures are kept in step: all invoices by id, each player's open invoice, the
 * invoice that claimed each txid, and the satoshi amounts held by open invoices. The reserved
 * amounts let generateUniqueAmount give each open invoice a distinct amount, so an on-chain output
 * can be tied to one invoice. Cancel, expire, fulfil and review release the player slot and the
 * amount, while markDetected keeps both. Every public method is synchronized on the manager, so
 * callers on different threads see one consistent state.
 */
package com.elnotor.dirtcryptostore.manager;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.model.Product;
import com.elnotor.dirtcryptostore.model.WalletConfig;
import com.elnotor.dirtcryptostore.storage.SQLiteStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;

public class InvoiceManager {

    private final DirtCryptoStorePlugin plugin;
    private final SQLiteStorage storage;

    /**
     * Holds at most one invoice per player. createInvoice refuses while getPendingInvoice still
     * returns an entry here.
     */
    private final Map<UUID, PendingInvoice> pendingByPlayer = new HashMap<>();
    private final Map<String, PendingInvoice> allByInvoiceId = new HashMap<>();
    /**
     * Maps a txid to the invoice that claimed it. isTxidAlreadyClaimed consults it so that one
     * transaction pays only one invoice.
     */
    private final Map<String, String> invoiceIdByTxid = new HashMap<>();
    /**
     * Amounts held by open invoices. createInvoice and generateUniqueAmount skip any amount
     * present here.
     */
    private final Set<Long> reservedActiveAmounts = new HashSet<>();

    /**
     * Used only in SEQUENTIAL mode. load() keeps it, so sequential amounts continue after a
     * reload. clearAll() resets it to 1.
     */
    private long sequentialCounter = 1L;

    public InvoiceManager(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
        this.storage = new SQLiteStorage(plugin);
    }

    public synchronized void init() {
        storage.init();
    }

    /**
     * Rebuilds the maps from storage but keeps sequentialCounter.
     */
    public synchronized void load() {
        clearAllInternal(false);

        List<PendingInvoice> invoices = storage.loadAllInvoices();
        for (PendingInvoice invoice : invoices) {
            allByInvoiceId.put(invoice.getInvoiceId(), invoice);

            // As at run time, an invoice under review no longer holds its player or its amount.
            if (invoice.isMatchable()) {
                pendingByPlayer.put(invoice.getPlayerUuid(), invoice);
                reservedActiveAmounts.add(invoice.getAmountSats());
            }

            if (!invoice.getTxid().isEmpty()) {
                // Nor does it take over a txid another invoice claimed, whichever loads first.
                if (invoice.getStatus() == PendingInvoice.Status.UNDER_REVIEW) {
                    invoiceIdByTxid.putIfAbsent(invoice.getTxid(), invoice.getInvoiceId());
                } else {
                    invoiceIdByTxid.put(invoice.getTxid(), invoice.getInvoiceId());
                }
            }
        }

        // Runs after the rebuild, so invoices that passed their deadline while nothing was
        // checking are expired and their amounts released.
        pruneExpiredAndOld();
    }

    /**
     * Writes every invoice held in memory, including cancelled, expired and fulfilled ones.
     */
    public synchronized void save() {
        for (PendingInvoice invoice : allByInvoiceId.values()) {
            storage.saveInvoice(invoice);
        }
    }

    /**
     * Expiry is applied lazily here. A PENDING invoice past its deadline is expired and stored on
     * read, and the caller gets null instead of it.
     */
    public synchronized PendingInvoice getPendingInvoice(UUID uuid) {
        PendingInvoice invoice = pendingByPlayer.get(uuid);
        if (invoice == null) {
            return null;
        }

        if (invoice.getStatus() == PendingInvoice.Status.PENDING && invoice.isExpired()) {
            expireInvoice(invoice, "Expired while checking pending invoice.");
            return null;
        }

        if (invoice.isFinalState()) {
            return null;
        }

        return invoice;
    }

    public synchronized PendingInvoice getInvoiceById(String invoiceId) {
        return allByInvoiceId.get(invoiceId);
    }

    /**
     * Returns true only when the txid belongs to a different invoice; ids are compared ignoring
     * case. An unknown txid, or one this invoice claimed itself, gives false.
     */
    public synchronized boolean isTxidAlreadyClaimed(String txid, String invoiceId) {
        String existing = invoiceIdByTxid.get(txid);
        return existing != null && !existing.equalsIgnoreCase(invoiceId);
    }

    /**
     * Returns null rather than throwing when the player already has an open invoice or the product
     * resolves to no positive base price. For example, a base of 150000 sats plus a random extra
     * of 37 gives an amount of 150037.
     */
    public synchronized PendingInvoice createInvoice(Player player, Product product, WalletConfig wallet) {
        PendingInvoice existing = getPendingInvoice(player.getUniqueId());
        if (existing != null) {
            return null;
        }

        long resolvedBaseSats = plugin.getPricingManager().resolveBaseSats(product);
        if (resolvedBaseSats <= 0L) {
            return null;
        }

        long amountSats = generateUniqueAmount(resolvedBaseSats);

        long now = System.currentTimeMillis();
        long expireMinutes = plugin.getConfig().getLong("settings.payment.invoice-expire-minutes", 30L);
        // With the default 30 minutes, this is 30 × 60 × 1000 = 1,800,000 ms after creation.
        long expiresAt = now + (expireMinutes * 60L * 1000L);

        PendingInvoice invoice = new PendingInvoice(
                UUID.randomUUID().toString(),
                player.getUniqueId(),
                player.getName(),
                product.getId(),
                wallet.getId(),
                wallet.getAddress(),
                amountSats,
                now,
                expiresAt,
                PendingInvoice.Status.PENDING,
                "",
                0,
                false,
                0L,
                0L,
                "Invoice created."
        );

        pendingByPlayer.put(player.getUniqueId(), invoice);
        allByInvoiceId.put(invoice.getInvoiceId(), invoice);
        // Reserving the amount here keeps the next createInvoice from drawing it while this
        // invoice is open.
        reservedActiveAmounts.add(amountSats);

        storage.saveInvoice(invoice);
        return invoice;
    }

    /**
     * Acts only on the player's current entry. An invoice already in a final state is left
     * untouched.
     */
    public synchronized void cancelInvoice(UUID uuid) {
        PendingInvoice invoice = pendingByPlayer.get(uuid);
        if (invoice == null || invoice.isFinalState()) {
            return;
        }

        invoice.setStatus(PendingInvoice.Status.CANCELLED);
        invoice.setNotes("Cancelled by player.");
        reservedActiveAmounts.remove(invoice.getAmountSats());
        pendingByPlayer.remove(uuid);

        storage.saveInvoice(invoice);
    }

    public synchronized void expireInvoice(PendingInvoice invoice, String note) {
        if (invoice == null || invoice.isFinalState()) {
            return;
        }

        invoice.setStatus(PendingInvoice.Status.EXPIRED);
        invoice.setNotes(note == null ? "Expired." : note);
        reservedActiveAmounts.remove(invoice.getAmountSats());
        pendingByPlayer.remove(invoice.getPlayerUuid());

        storage.saveInvoice(invoice);
    }

    /**
     * Keeps the player slot and the reserved amount, so the invoice stays open while confirmations
     * accumulate. The first match time survives repeated calls.
     */
    public synchronized void markDetected(PendingInvoice invoice, String txid, int confirmations, String note) {
        if (invoice == null || invoice.isFinalState()) {
            return;
        }

        invoice.setStatus(PendingInvoice.Status.DETECTED);
        invoice.setTxid(txid);
        invoice.setConfirmations(confirmations);
        if (invoice.getMatchedAt() <= 0L) {
            invoice.setMatchedAt(System.currentTimeMillis());
        }
        invoice.setNotes(note == null ? "Payment detected." : note);

        if (txid != null && !txid.isEmpty()) {
            // Overwrites any earlier claim on this txid, unlike markUnderReview, which only adds a
            // claim when none exists.
            invoiceIdByTxid.put(txid, invoice.getInvoiceId());
        }

        storage.saveInvoice(invoice);
    }

    /**
     * Guarded only by isFulfilled rather than isFinalState, so an invoice in another final state
     * can still be fulfilled. A second call on a fulfilled invoice does nothing.
     */
    public synchronized void markFulfilled(PendingInvoice invoice, String txid, int confirmations, String note) {
        if (invoice == null || invoice.isFulfilled()) {
            return;
        }

        invoice.setStatus(PendingInvoice.Status.FULFILLED);
        invoice.setTxid(txid);
        invoice.setConfirmations(confirmations);
        invoice.setFulfilled(true);
        if (invoice.getMatchedAt() <= 0L) {
            invoice.setMatchedAt(System.currentTimeMillis());
        }
        invoice.setFulfilledAt(System.currentTimeMillis());
        invoice.setNotes(note == null ? "Payment fulfilled." : note);

        if (txid != null && !txid.isEmpty()) {
            invoiceIdByTxid.put(txid, invoice.getInvoiceId());
        }

        reservedActiveAmounts.remove(invoice.getAmountSats());
        pendingByPlayer.remove(invoice.getPlayerUuid());

        storage.saveInvoice(invoice);
    }

    public synchronized void markUnderReview(PendingInvoice invoice, String txid, int confirmations, String note) {
        if (invoice == null || invoice.isFinalState()) {
            return;
        }

        invoice.setStatus(PendingInvoice.Status.UNDER_REVIEW);
        invoice.setTxid(txid == null ? "" : txid);
        invoice.setConfirmations(confirmations);
        if (invoice.getMatchedAt() <= 0L && txid != null && !txid.isEmpty()) {
            invoice.setMatchedAt(System.currentTimeMillis());
        }
        invoice.setNotes(note == null ? "Marked under review." : note);

        // A txid another invoice already claimed stays that invoice's, or the claimant would be
        // sent to review on the next poll too.
        if (txid != null && !txid.isEmpty()) {
            invoiceIdByTxid.putIfAbsent(txid, invoice.getInvoiceId());
        }

        reservedActiveAmounts.remove(invoice.getAmountSats());
        pendingByPlayer.remove(invoice.getPlayerUuid());

        storage.saveInvoice(invoice);
    }

    public synchronized Collection<PendingInvoice> getAllInvoices() {
        return new ArrayList<>(allByInvoiceId.values());
    }

    /**
     * A linear scan of invoices held in memory, accepting either the fulfilled flag or the
     * FULFILLED status. An invoice pruned from memory no longer counts.
     */
    public synchronized boolean hasFulfilledInvoice(UUID uuid, String productId) {
        if (uuid == null || productId == null) {
            return false;
        }

        for (PendingInvoice invoice : allByInvoiceId.values()) {
            if (!uuid.equals(invoice.getPlayerUuid())) {
                continue;
            }
            if (!productId.equalsIgnoreCase(invoice.getProductId())) {
                continue;
            }
            if (invoice.isFulfilled() || invoice.getStatus() == PendingInvoice.Status.FULFILLED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans a copy of the invoices. Only PENDING invoices past their deadline are expired;
     * DETECTED and other statuses are left alone.
     */
    public synchronized void cleanupExpiredInvoices() {
        for (PendingInvoice invoice : new ArrayList<>(allByInvoiceId.values())) {
            if (invoice.getStatus() == PendingInvoice.Status.PENDING && invoice.isExpired()) {
                expireInvoice(invoice, "Expired by cleanup task.");
            }
        }
    }

    public synchronized void pruneExpiredAndOld() {
        cleanupExpiredInvoices();

        if (!plugin.getConfig().getBoolean("settings.storage.prune-enabled", true)) {
            return;
        }

        int pruneAfterDays = plugin.getConfig().getInt("settings.storage.prune-after-days", 30);
        // The long cast matters: 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which
        // overflows an int.
        long cutoff = System.currentTimeMillis() - ((long) pruneAfterDays * 24L * 60L * 60L * 1000L);

        List<String> statuses = plugin.getConfig().getStringList("settings.storage.prune-statuses");
        // An empty or missing prune-statuses list prunes nothing, even when pruning is enabled.
        if (statuses.isEmpty()) {
            return;
        }

        List<String> removeIds = new ArrayList<>();
        for (PendingInvoice invoice : allByInvoiceId.values()) {
            if (invoice.getCreatedAt() >= cutoff) {
                continue;
            }

            // Status names must match the enum constant exactly, including case.
            if (statuses.contains(invoice.getStatus().name())) {
                removeIds.add(invoice.getInvoiceId());
            }
        }

        for (String invoiceId : removeIds) {
            PendingInvoice removed = allByInvoiceId.remove(invoiceId);
            if (removed != null) {
                // The player's entry, the amount and the txid claim may belong to another invoice
                // by now, such as the player's next one; only this invoice's own are released.
                if (pendingByPlayer.remove(removed.getPlayerUuid(), removed)) {
                    reservedActiveAmounts.remove(removed.getAmountSats());
                }
                if (!removed.getTxid().isEmpty()) {
                    // The two-argument remove deletes the claim only while it still points at this
                    // invoice.
                    invoiceIdByTxid.remove(removed.getTxid(), invoiceId);
                }
                storage.deleteInvoice(invoiceId);
            }
        }

        storage.pruneOldInvoices(cutoff, statuses);
    }

    public synchronized void clearAll() {
        clearAllInternal(true);
    }

    /**
     * Empties all four structures together so they stay in step. The counter is reset only on
     * request.
     */
    private void clearAllInternal(boolean resetCounter) {
        pendingByPlayer.clear();
        allByInvoiceId.clear();
        invoiceIdByTxid.clear();
        reservedActiveAmounts.clear();
        if (resetCounter) {
            sequentialCounter = 1L;
        }
    }

    /**
     * SEQUENTIAL mode adds the counter, advanced once per call, to the base and steps past
     * reserved amounts. With base 1000, counter 3 and 1003 reserved, the result is 1004 and the
     * counter becomes 4.
     */
    private long generateUniqueAmount(long baseSats) {
        String mode = plugin.getConfig().getString("settings.micro-amount.mode", "RANDOM_RANGE");

        if ("SEQUENTIAL".equalsIgnoreCase(mode)) {
            long candidate = baseSats + Math.max(1L, sequentialCounter++);
            while (reservedActiveAmounts.contains(candidate)) {
                candidate++;
            }
            return candidate;
        }

        long min = plugin.getConfig().getLong("settings.micro-amount.min-extra-sats", 1L);
        long max = plugin.getConfig().getLong("settings.micro-amount.max-extra-sats", 200L);
        long attempts = plugin.getConfig().getLong("settings.micro-amount.max-generation-attempts", 500L);

        for (int i = 0; i < attempts; i++) {
            // nextLong's upper bound is exclusive, so max + 1 makes the extra range inclusive: 1
            // to 200 with the defaults.
            long randomExtra = ThreadLocalRandom.current().nextLong(min, max + 1L);
            long candidate = baseSats + randomExtra;
            if (!reservedActiveAmounts.contains(candidate)) {
                return candidate;
            }
        }

        // After every random attempt hits a reserved amount, climbs from just above the range.
        // With base 1000 and max 200 it starts at 1201 and steps up until it finds a free amount.
        long candidate = baseSats + max + 1L;
        while (reservedActiveAmounts.contains(candidate)) {
            candidate++;
        }
        return candidate;
    }
}
