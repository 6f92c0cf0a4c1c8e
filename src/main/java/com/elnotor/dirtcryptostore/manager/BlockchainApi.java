/*
 * Turns a pending invoice into a payment match using two JSON responses fetched over HTTP. The
 * first, for the latest block, gives the chain height; the second lists the address's
 * transactions, which are scanned in the order returned. Timeout, user agent and base URL are read
 * from the plugin configuration on every call, not cached. Every outcome, including network and
 * parse failures, comes back as a BlockchainPaymentMatch rather than an exception. A miss is false
 * with an empty txid and zero counts.
 */
package com.elnotor.dirtcryptostore.manager;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.model.BlockchainPaymentMatch;
import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.util.HttpUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Looks up an on-chain payment for an invoice through the public blockchain.info endpoints,
 * matching an output by address and exact satoshi amount in a transaction no older than the
 * invoice.
 */
public class BlockchainApi {

    private final DirtCryptoStorePlugin plugin;

    public BlockchainApi(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the first output, in response order, that pays the invoice address exactly the
     * invoice amount in a transaction no older than the invoice. The first match wins, so a later
     * duplicate payment to the same address and amount is never reported.
     */
    public BlockchainPaymentMatch findPayment(PendingInvoice invoice) {
        try {
            int timeoutSeconds = plugin.getConfig().getInt("settings.blockchain.request-timeout-seconds", 10);
            String userAgent = plugin.getConfig().getString("settings.blockchain.user-agent", "DirtCryptoStore/1.0.0");
            String apiUrl = plugin.getConfig().getString("settings.blockchain.api-url", "https://blockchain.info");

            String latestBlockJson = HttpUtil.get(apiUrl + "/latestblock", timeoutSeconds, userAgent);
            JsonObject latestBlockObject = JsonParser.parseString(latestBlockJson).getAsJsonObject();

            // A response without a height leaves latestHeight at 0, which later forces
            // confirmations to 0 for any match.
            int latestHeight = latestBlockObject.has("height") ? latestBlockObject.get("height").getAsInt() : 0;
            // The same address builds the request URL and is compared against each output below.
            String address = invoice.getWalletAddress();

            String rawAddrJson = HttpUtil.get(
                    apiUrl + "/rawaddr/" + address,
                    timeoutSeconds,
                    userAgent
            );

            JsonObject root = JsonParser.parseString(rawAddrJson).getAsJsonObject();
            // A response without a txs array is treated as a plain miss rather than an error.
            if (!root.has("txs") || !root.get("txs").isJsonArray()) {
                return new BlockchainPaymentMatch(false, "", 0, 0);
            }

            JsonArray txs = root.getAsJsonArray("txs");
            for (JsonElement txElement : txs) {
                if (!txElement.isJsonObject()) {
                    continue;
                }

                JsonObject tx = txElement.getAsJsonObject();

                String txid = tx.has("hash") ? tx.get("hash").getAsString() : "";
                // A transaction without block_height keeps 0, which below yields zero
                // confirmations.
                int blockHeight = tx.has("block_height") ? tx.get("block_height").getAsInt() : 0;

                // A transaction first seen before the invoice existed paid something else, such as
                // an earlier invoice of the same amount. "time" is in seconds.
                if (tx.has("time") && tx.get("time").getAsLong() < invoice.getCreatedAt() / 1000L) {
                    continue;
                }

                if (!tx.has("out") || !tx.get("out").isJsonArray()) {
                    continue;
                }

                JsonArray outs = tx.getAsJsonArray("out");
                for (JsonElement outElement : outs) {
                    if (!outElement.isJsonObject()) {
                        continue;
                    }

                    JsonObject out = outElement.getAsJsonObject();

                    // Outputs without a value cannot be compared to the invoice amount and are
                    // skipped.
                    if (!out.has("value")) {
                        continue;
                    }

                    long value = out.get("value").getAsLong();
                    String outAddress = "";

                    // An output with a missing or null addr keeps the empty string and so cannot
                    // match the invoice address.
                    if (out.has("addr") && !out.get("addr").isJsonNull()) {
                        outAddress = out.get("addr").getAsString();
                    }

                    boolean addressMatches = outAddress.equalsIgnoreCase(address);
                    // Only an exact satoshi match counts: an invoice for 150037 sats is not paid
                    // by an output of 150036 or 150038.
                    boolean amountMatches = value == invoice.getAmountSats();

                    if (addressMatches && amountMatches) {
                        int confirmations = 0;
                        if (blockHeight > 0 && latestHeight > 0) {
                            // Counts the containing block itself. With latest height 1000 and
                            // block height 998, this gives 3. The floor of 1 covers a latest
                            // height that lags behind the transaction's block.
                            confirmations = Math.max(1, latestHeight - blockHeight + 1);
                        }

                        if (plugin.getConfig().getBoolean("settings.debug", false)) {
                            plugin.getLogger().info(
                                    "Matched invoice " + invoice.getInvoiceId()
                                            + " to txid=" + txid
                                            + " confirmations=" + confirmations
                                            + " blockHeight=" + blockHeight
                            );
                        }

                        return new BlockchainPaymentMatch(true, txid, confirmations, blockHeight);
                    }
                }
            }

            return new BlockchainPaymentMatch(false, "", 0, 0);
        } catch (Exception ex) {
            // Any failure is reported as a miss, so the caller cannot tell a failed lookup from an
            // unpaid invoice. The warning is logged only in debug mode.
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().warning("Blockchain lookup failed for invoice " + invoice.getInvoiceId() + ": " + ex.getMessage());
            }
            return new BlockchainPaymentMatch(false, "", 0, 0);
        }
    }
}
