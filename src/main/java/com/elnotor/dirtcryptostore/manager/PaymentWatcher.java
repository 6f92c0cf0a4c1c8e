/*
 * Polls the blockchain for every open invoice and moves each one along its lifecycle: expiring
 * overdue pending invoices, flagging a transaction ID that another invoice already claimed,
 * recording detections that still lack confirmations, and fulfilling those that have enough.
 * Fulfillment and admin overrides share one synchronized path that marks the invoice, then
 * schedules player feedback and the product's reward commands onto the server's main thread. All
 * player-facing work (QR map removal, messages, effects, GUI refresh and delayed close) goes
 * through the Bukkit scheduler rather than running inline with the poll.
 */
package com.elnotor.dirtcryptostore.manager;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.gui.CryptoGuiHolder;
import com.elnotor.dirtcryptostore.gui.PaymentGui;
import com.elnotor.dirtcryptostore.model.BlockchainPaymentMatch;
import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.model.Product;
import com.elnotor.dirtcryptostore.model.WalletConfig;
import com.elnotor.dirtcryptostore.util.EffectUtil;
import com.elnotor.dirtcryptostore.util.MessageUtil;
import com.elnotor.dirtcryptostore.util.TitleUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Each run is a full pass over the invoice manager's invoices; there is no per-invoice scheduling,
 * so a poll's cost grows with the number of open invoices.
 */
public class PaymentWatcher implements Runnable {
    private final DirtCryptoStorePlugin plugin;
    private final BlockchainApi blockchainApi;

    public PaymentWatcher(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
        // The blockchain client is built once per watcher and reused for every invoice on every
        // pass.
        this.blockchainApi = new BlockchainApi(plugin);
    }

    @Override
    public void run() {
        for (PendingInvoice invoice : plugin.getInvoiceManager().getAllInvoices()) {
            if (!invoice.isMatchable()) {
                continue;
            }

            // Only invoices still PENDING expire here, so an invoice already marked detected keeps
            // being polled after its deadline until it reaches the required confirmations or is
            // otherwise resolved.
            if (invoice.getStatus() == PendingInvoice.Status.PENDING && invoice.isExpired()) {
                plugin.getInvoiceManager().expireInvoice(invoice, "Expired by watcher.");
                notifyExpired(invoice);
                continue;
            }

            BlockchainPaymentMatch match = blockchainApi.findPayment(invoice);
            if (!match.isFound()) {
                continue;
            }

            // Checked before any confirmation count, so one transaction can never fulfill two
            // invoices; the second invoice to see it is parked for review instead.
            if (plugin.getInvoiceManager().isTxidAlreadyClaimed(match.getTxid(), invoice.getInvoiceId())) {
                plugin.getInvoiceManager().markUnderReview(invoice, match.getTxid(), match.getConfirmations(), "TXID already claimed by another invoice.");
                notifyUnderReview(invoice);
                continue;
            }

            WalletConfig wallet = plugin.getConfigManager().getWallet(invoice.getWalletId());
            // A wallet's own minimum wins; the global setting, default 2, applies only when the
            // invoice's wallet is no longer in config.
            int requiredConfirmations = wallet == null
                ? plugin.getConfig().getInt("settings.payment.confirmations-required", 2)
                : wallet.getMinConfirmations();

            // Captured before markDetected runs, so it reflects the status at the start of this
            // pass; the detection message is sent only on the pass that first sees the payment,
            // not on every later pass while confirmations climb.
            boolean isFirstDetection = invoice.getStatus() == PendingInvoice.Status.PENDING;

            if (match.getConfirmations() >= requiredConfirmations) {
                fulfill(invoice, match, false);
                continue;
            }

            plugin.getInvoiceManager().markDetected(invoice, match.getTxid(), match.getConfirmations(), "Payment detected, waiting for confirmations.");
            if (isFirstDetection) {
                notifyDetected(invoice);
            }
        }
    }

    /**
     * Skips the expiry, claimed-TXID and confirmation checks in run and goes straight to
     * fulfillment, but the fulfilled guard in fulfill still prevents a second payout.
     */
    public void forceFulfillFromAdmin(PendingInvoice invoice, BlockchainPaymentMatch match) {
        fulfill(invoice, match, true);
    }

    private synchronized void fulfill(PendingInvoice invoice, BlockchainPaymentMatch match, boolean manual) {
        // Guards against granting rewards twice when the watcher and an admin both reach the same
        // invoice; synchronized so both cannot pass the check before either marks it.
        if (invoice.isFulfilled()) {
            return;
        }

        Product product = plugin.getConfigManager().getProduct(invoice.getProductId());
        WalletConfig wallet = plugin.getConfigManager().getWallet(invoice.getWalletId());
        // Missing product config is treated as a review case rather than a failure, so the invoice
        // is not fulfilled and no commands run.
        if (product == null) {
            plugin.getInvoiceManager().markUnderReview(invoice, match.getTxid(), match.getConfirmations(), "Product config missing during fulfillment.");
            notifyUnderReview(invoice);
            return;
        }

        // The invoice is marked fulfilled before messages or commands are scheduled, so a later
        // pass or admin call hitting the guard above returns even though rewards may not have run
        // yet.
        plugin.getInvoiceManager().markFulfilled(invoice, match.getTxid(), match.getConfirmations(), manual ? "Payment fulfilled manually by admin." : "Payment fulfilled automatically.");
        Player player = Bukkit.getPlayer(invoice.getPlayerUuid());

        // Feedback is only sent to an online player, but the reward commands below are dispatched
        // whether or not the player is online.
        if (player != null) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getQrMapManager().clear(player);
                MessageUtil.send(plugin, player,
                    "messages.payment-confirmed",
                    "&aYour crypto payment for &f%product% &ahas been confirmed.",
                    "%product%", product.getDisplayName()
                );
                MessageUtil.send(plugin, player,
                    "messages.payment-fulfilled",
                    "&aYour purchase has been delivered."
                );
                EffectUtil.playEffect(plugin, player, "payment-confirmed");
                TitleUtil.sendTitle(plugin, player, "payment-confirmed");
                showInvoiceSnapshotIfViewing(player, invoice);
                closePaymentGuiLater(player);
            });
        }

        dispatchCommands(product, wallet, invoice, match);
        if (plugin.getConfig().getBoolean("settings.debug", false)) {
            plugin.getLogger().info((manual ? "[MANUAL] " : "[AUTO] ") + "Fulfilled invoice " + invoice.getInvoiceId() + " txid=" + match.getTxid() + " confirmations=" + match.getConfirmations());
        }
    }

    private void dispatchCommands(Product product, WalletConfig wallet, PendingInvoice invoice, BlockchainPaymentMatch match) {
        // Settings are read on the calling thread when dispatch is requested, not when the
        // scheduled task later runs.
        boolean dispatchAsConsole = plugin.getConfig().getBoolean("settings.commands.dispatch-as-console", true);
        boolean stopOnFailure = plugin.getConfig().getBoolean("settings.commands.stop-on-command-failure", false);
        boolean logDispatch = plugin.getConfig().getBoolean("settings.commands.log-dispatch", true);

        Bukkit.getScheduler().runTask(plugin, () -> {
            Player onlinePlayer = Bukkit.getPlayer(invoice.getPlayerUuid());
            CommandSender sender = Bukkit.getConsoleSender();

            // Console is the default sender; the player is used only when console dispatch is
            // turned off and they are online at the moment the task runs, otherwise it falls back
            // to console with a warning.
            if (!dispatchAsConsole) {
                if (onlinePlayer != null) {
                    sender = onlinePlayer;
                } else {
                    plugin.getLogger().warning("Invoice " + invoice.getInvoiceId() + " is configured to dispatch commands as the player, but the player is offline. Dispatching as console.");
                }
            }

            for (String template : product.getCommands()) {
                // Example: template "give %player% diamond 1" for player Steve becomes "give Steve
                // diamond 1"; a null wallet falls back to the invoice's stored wallet ID for
                // %wallet%.
                String command = template
                    .replace("%player%", invoice.getPlayerName())
                    .replace("%uuid%", invoice.getPlayerUuid().toString())
                    .replace("%product%", product.getId())
                    .replace("%wallet%", wallet == null ? invoice.getWalletId() : wallet.getId())
                    .replace("%txid%", match.getTxid())
                    .replace("%confirmations%", String.valueOf(match.getConfirmations()));

                // Strips every leading slash because dispatchCommand expects the bare command,
                // e.g. "//give Steve diamond 1" becomes "give Steve diamond 1".
                while (command.startsWith("/")) {
                    command = command.substring(1);
                }

                if (logDispatch) {
                    plugin.getLogger().info("Dispatching purchase command for invoice " + invoice.getInvoiceId() + ": " + command);
                }

                boolean success = Bukkit.dispatchCommand(sender, command);
                // A false return only logs and, by default, moves on to the next command; with
                // stop-on-command-failure the remaining commands for this invoice are skipped.
                if (!success) {
                    plugin.getLogger().warning("Purchase command returned false for invoice " + invoice.getInvoiceId() + ": " + command);
                    if (stopOnFailure) {
                        break;
                    }
                }
            }
        });
    }

    private void notifyExpired(PendingInvoice invoice) {
        Player player = Bukkit.getPlayer(invoice.getPlayerUuid());
        if (player == null) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            plugin.getQrMapManager().clear(player);
            MessageUtil.send(plugin, player,
                "messages.invoice-expired",
                "&cThis payment request expired."
            );
            EffectUtil.playEffect(plugin, player, "expired");
            TitleUtil.sendTitle(plugin, player, "cancelled");
            showInvoiceSnapshotIfViewing(player, invoice);
            closePaymentGuiLater(player);
        });
    }

    private void notifyDetected(PendingInvoice invoice) {
        Player player = Bukkit.getPlayer(invoice.getPlayerUuid());
        Product product = plugin.getConfigManager().getProduct(invoice.getProductId());
        if (player == null || product == null) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            MessageUtil.send(plugin, player,
                "messages.payment-detected",
                "&aPayment detected for &f%product%&a. Waiting for confirmations...",
                "%product%", product.getDisplayName()
            );
            EffectUtil.playEffect(plugin, player, "payment-detected");
            TitleUtil.sendTitle(plugin, player, "payment-detected");

            // The invoice is fetched again by player UUID so the reopened payment screen shows the
            // state just recorded by markDetected rather than the object from the start of the
            // pass.
            PendingInvoice refreshed = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
            if (refreshed != null && isViewingPaymentGui(player)) {
                new PaymentGui(plugin).open(player, refreshed);
            }
        });
    }

    private void notifyUnderReview(PendingInvoice invoice) {
        Player player = Bukkit.getPlayer(invoice.getPlayerUuid());
        if (player == null) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            plugin.getQrMapManager().clear(player);
            MessageUtil.send(plugin, player,
                "messages.payment-under-review",
                "&eA matching payment was found but needs review."
            );
            showInvoiceSnapshotIfViewing(player, invoice);
            closePaymentGuiLater(player);
        });
    }

    private void showInvoiceSnapshotIfViewing(Player player, PendingInvoice invoice) {
        if (isViewingPaymentGui(player)) {
            new PaymentGui(plugin).openSnapshot(player, invoice);
        }
    }

    private boolean isViewingPaymentGui(Player player) {
        Inventory topInventory = player.getOpenInventory().getTopInventory();

        // True only when the top inventory is one of this plugin's GUIs on its PAYMENT screen, so
        // other menus the player has open are never replaced or closed.
        return topInventory.getHolder() instanceof CryptoGuiHolder holder
            && holder.getScreen() == CryptoGuiHolder.Screen.PAYMENT;
    }

    private void closePaymentGuiLater(Player player) {
        // A value of zero or less disables the auto-close; the delay is converted to ticks at 20
        // per second, so the default 5 seconds becomes 100 ticks.
        long delaySeconds = plugin.getConfig().getLong("settings.payment.auto-close-paid-invoice-seconds", 5L);
        if (delaySeconds <= 0L) {
            return;
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Re-checked when the delayed task fires, since the player may have logged out or left
            // the payment screen in the meantime.
            if (player.isOnline() && isViewingPaymentGui(player)) {
                player.closeInventory();
            }
        }, delaySeconds * 20L);
    }
}
