/*
 * Stores PendingInvoice objects in a SQLite file in the plugin data folder, with one row per
 * invoice keyed by invoice_id. init must run first so the table exists. After that,
 * loadAllInvoices, saveInvoice, deleteInvoice and pruneOldInvoices each open their own connection
 * through getConnection and close it with try-with-resources. SQL failures are logged and not
 * rethrown, so callers see an empty list, 0 or a silent no-op. saveInvoice is an upsert that
 * rewrites every column, so the stored row always mirrors the last object saved.
 */
package com.elnotor.dirtcryptostore.storage;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.model.PendingInvoice;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SQLiteStorage {

    private final DirtCryptoStorePlugin plugin;
    /**
     * The path is resolved once in the constructor from settings.storage.sqlite-file, which
     * defaults to dirtcryptostore.db. Changing that config later does not move the database until
     * a new instance is built.
     */
    private final File databaseFile;

    public SQLiteStorage(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(),
                plugin.getConfig().getString("settings.storage.sqlite-file", "dirtcryptostore.db"));
    }

    public void init() {
        // The data folder must exist before SQLite can create the database file inside it.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            // Columns mirror PendingInvoice. The UUID and status are stored as text, times as
            // epoch-millisecond integers and fulfilled as 0 or 1. IF NOT EXISTS leaves an existing
            // table unchanged, so columns added here do not reach a database file that already
            // exists.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS invoices (
                        invoice_id TEXT PRIMARY KEY,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        product_id TEXT NOT NULL,
                        wallet_id TEXT NOT NULL,
                        wallet_address TEXT NOT NULL,
                        amount_sats INTEGER NOT NULL,
                        created_at INTEGER NOT NULL,
                        expires_at INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        txid TEXT NOT NULL,
                        confirmations INTEGER NOT NULL,
                        fulfilled INTEGER NOT NULL,
                        matched_at INTEGER NOT NULL,
                        fulfilled_at INTEGER NOT NULL,
                        notes TEXT NOT NULL
                    )
                    """);

            // These indexes cover lookups and deletes by player, status, txid and creation time.
            // IF NOT EXISTS makes it harmless to call init more than once.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_invoices_player_uuid ON invoices(player_uuid)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_invoices_status ON invoices(status)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_invoices_txid ON invoices(txid)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_invoices_created_at ON invoices(created_at)");

        } catch (SQLException e) {
            // The error is only logged, so a failed init surfaces later as logged failures in each
            // method.
            plugin.getLogger().severe("Failed to initialize SQLite storage: " + e.getMessage());
        }
    }

    /**
     * Reads every row whatever its status. Any exception, including a malformed player_uuid, stops
     * the loop, and the invoices read before it are still returned.
     */
    public List<PendingInvoice> loadAllInvoices() {
        List<PendingInvoice> invoices = new ArrayList<>();

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM invoices");
             ResultSet rs = statement.executeQuery()) {

            while (rs.next()) {
                // Unknown or null status text becomes PENDING through parseStatus, and only a
                // stored 1 counts as fulfilled.
                invoices.add(new PendingInvoice(
                        rs.getString("invoice_id"),
                        UUID.fromString(rs.getString("player_uuid")),
                        rs.getString("player_name"),
                        rs.getString("product_id"),
                        rs.getString("wallet_id"),
                        rs.getString("wallet_address"),
                        rs.getLong("amount_sats"),
                        rs.getLong("created_at"),
                        rs.getLong("expires_at"),
                        parseStatus(rs.getString("status")),
                        rs.getString("txid"),
                        rs.getInt("confirmations"),
                        rs.getInt("fulfilled") == 1,
                        rs.getLong("matched_at"),
                        rs.getLong("fulfilled_at"),
                        rs.getString("notes")
                ));
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load invoices from SQLite: " + e.getMessage());
        }

        return invoices;
    }

    /**
     * Upsert keyed on invoice_id: a new id inserts a row, and an existing id has all other columns
     * overwritten with this object's values, so the last save wins.
     */
    public void saveInvoice(PendingInvoice invoice) {
        String sql = """
                INSERT INTO invoices (
                    invoice_id, player_uuid, player_name, product_id, wallet_id, wallet_address,
                    amount_sats, created_at, expires_at, status, txid, confirmations,
                    fulfilled, matched_at, fulfilled_at, notes
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(invoice_id) DO UPDATE SET
                    player_uuid=excluded.player_uuid,
                    player_name=excluded.player_name,
                    product_id=excluded.product_id,
                    wallet_id=excluded.wallet_id,
                    wallet_address=excluded.wallet_address,
                    amount_sats=excluded.amount_sats,
                    created_at=excluded.created_at,
                    expires_at=excluded.expires_at,
                    status=excluded.status,
                    txid=excluded.txid,
                    confirmations=excluded.confirmations,
                    fulfilled=excluded.fulfilled,
                    matched_at=excluded.matched_at,
                    fulfilled_at=excluded.fulfilled_at,
                    notes=excluded.notes
                """;

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {

            ps.setString(1, invoice.getInvoiceId());
            // playerUuid must not be null. The NullPointerException from toString is not a
            // SQLException, so it escapes the handler below.
            ps.setString(2, invoice.getPlayerUuid().toString());
            ps.setString(3, invoice.getPlayerName());
            ps.setString(4, invoice.getProductId());
            ps.setString(5, invoice.getWalletId());
            ps.setString(6, invoice.getWalletAddress());
            ps.setLong(7, invoice.getAmountSats());
            ps.setLong(8, invoice.getCreatedAt());
            ps.setLong(9, invoice.getExpiresAt());
            // name() is what parseStatus reads back, so the round trip keeps the status.
            ps.setString(10, invoice.getStatus().name());
            ps.setString(11, invoice.getTxid());
            ps.setInt(12, invoice.getConfirmations());
            // Written as 1 or 0 to match the == 1 check in loadAllInvoices.
            ps.setInt(13, invoice.isFulfilled() ? 1 : 0);
            ps.setLong(14, invoice.getMatchedAt());
            ps.setLong(15, invoice.getFulfilledAt());
            ps.setString(16, invoice.getNotes());

            ps.executeUpdate();

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save invoice " + invoice.getInvoiceId() + " to SQLite: " + e.getMessage());
        }
    }

    /**
     * Deleting an id that has no row changes nothing and logs nothing.
     */
    public void deleteInvoice(String invoiceId) {
        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "DELETE FROM invoices WHERE invoice_id = ?")) {

            ps.setString(1, invoiceId);
            ps.executeUpdate();

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete invoice " + invoiceId + " from SQLite: " + e.getMessage());
        }
    }

    /**
     * Returns the number of rows deleted. A null or empty status list returns 0 without querying,
     * so it deletes nothing rather than every status.
     */
    public int pruneOldInvoices(long cutoffTimeMillis, List<String> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return 0;
        }

        // Builds one placeholder per status: ["expired", "cancelled"] gives "IN (?,?)", with the
        // cutoff bound at index 1 and the statuses at 2 and 3.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < statuses.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }

        // The comparison is strict, so rows created exactly at the cutoff are kept.
        String sql = "DELETE FROM invoices WHERE created_at < ? AND status IN (" + placeholders + ")";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {

            ps.setLong(1, cutoffTimeMillis);
            for (int i = 0; i < statuses.size(); i++) {
                // Indexes start at 2 because index 1 holds the cutoff. Upper-casing makes the
                // statuses match the name() values written by saveInvoice.
                ps.setString(i + 2, statuses.get(i).toUpperCase(Locale.ROOT));
            }

            return ps.executeUpdate();

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to prune old invoices from SQLite: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Each call opens a new connection to the absolute file path, and the caller closes it. No
     * connection is kept between operations.
     */
    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
    }

    /**
     * Matching ignores case. A null or unrecognised value throws inside valueOf and falls back to
     * PENDING, so such a row becomes matchable again.
     */
    private PendingInvoice.Status parseStatus(String raw) {
        try {
            return PendingInvoice.Status.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return PendingInvoice.Status.PENDING;
        }
    }
}
