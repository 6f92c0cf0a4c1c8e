/*
 * Handles the /cryptostore command and its tab completion. The first argument is matched
 * case-insensitively against status, reload, review, forceconfirm and cancelinvoice. With no
 * argument, or one matching none of them, a player holding dirtcryptostore.use is sent either to
 * their pending invoice's payment screen or to the store GUI. The admin subcommands require
 * dirtcryptostore.admin and read or change invoices through the invoice manager, with forceconfirm
 * handing fulfilment to the payment watcher. Every path returns true, so Bukkit never prints the
 * plugin.yml usage text.
 */
package com.elnotor.dirtcryptostore.command;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.gui.PaymentGui;
import com.elnotor.dirtcryptostore.gui.StoreGui;
import com.elnotor.dirtcryptostore.model.BlockchainPaymentMatch;
import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.model.Product;
import com.elnotor.dirtcryptostore.model.WalletConfig;
import com.elnotor.dirtcryptostore.util.ColorUtil;
import com.elnotor.dirtcryptostore.util.MessageUtil;
import com.elnotor.dirtcryptostore.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CryptoStoreCommand implements CommandExecutor, TabCompleter {

    private final DirtCryptoStorePlugin plugin;

    public CryptoStoreCommand(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0) {
            // Locale.ROOT keeps lowercasing independent of the server's default locale, so RELOAD
            // still matches under a Turkish locale.
            String sub = args[0].toLowerCase(Locale.ROOT);

            if (sub.equals("reload")) {
                if (!sender.hasPermission("dirtcryptostore.admin")) {
                    MessageUtil.send(plugin, sender, "messages.no-permission",
                            "&cYou do not have permission.");
                    return true;
                }

                // reloadPlugin restarts the payment poll and clears QR maps and the pricing cache
                // before the confirmation is sent.
                plugin.reloadPlugin();
                MessageUtil.send(plugin, sender, "messages.reloaded",
                        "&aDirtCryptoStore reloaded.");
                return true;
            }

            // status checks only that the sender is a player, not either permission, and shows the
            // caller's own pending invoice.
            if (sub.equals("status")) {
                if (!(sender instanceof Player)) {
                    MessageUtil.send(plugin, sender, "messages.player-only",
                            "&cOnly players can use this command.");
                    return true;
                }

                Player player = (Player) sender;
                PendingInvoice invoice = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
                if (invoice == null) {
                    MessageUtil.send(plugin, player, "messages.no-pending-payment",
                            "&cYou do not have a pending payment.");
                    return true;
                }

                sendInvoiceStatus(sender, invoice);
                return true;
            }

            if (sub.equals("review")) {
                if (!sender.hasPermission("dirtcryptostore.admin")) {
                    MessageUtil.send(plugin, sender, "messages.no-permission",
                            "&cYou do not have permission.");
                    return true;
                }

                // Counts printed invoices so the empty-queue line appears only when none were
                // under review; the header is printed either way.
                int shown = 0;
                Collection<PendingInvoice> all = plugin.getInvoiceManager().getAllInvoices();
                sender.sendMessage(ColorUtil.color("&6--- DirtCryptoStore Review Queue ---"));

                // Walks every stored invoice and keeps only UNDER_REVIEW ones, printing for each
                // the two admin commands that resolve it with its ID filled in.
                for (PendingInvoice invoice : all) {
                    if (invoice.getStatus() != PendingInvoice.Status.UNDER_REVIEW) {
                        continue;
                    }

                    shown++;
                    sender.sendMessage(ColorUtil.color("&eInvoice: &f" + invoice.getInvoiceId()));
                    sender.sendMessage(ColorUtil.color("&7Player: &f" + invoice.getPlayerName()));
                    sender.sendMessage(ColorUtil.color("&7Product: &f" + invoice.getProductId()));
                    sender.sendMessage(ColorUtil.color("&7Amount: &f" + TimeUtil.formatBtcAmount(invoice.getAmountSats())));
                    sender.sendMessage(ColorUtil.color("&7TXID: &f" + (invoice.getTxid().isEmpty() ? "N/A" : invoice.getTxid())));
                    sender.sendMessage(ColorUtil.color("&7Notes: &f" + invoice.getNotes()));
                    sender.sendMessage(ColorUtil.color("&7Use: &f/cryptostore forceconfirm " + invoice.getInvoiceId()));
                    sender.sendMessage(ColorUtil.color("&7Use: &f/cryptostore cancelinvoice " + invoice.getInvoiceId()));
                }

                if (shown == 0) {
                    sender.sendMessage(ColorUtil.color("&aNo invoices are currently under review."));
                }
                return true;
            }

            if (sub.equals("forceconfirm")) {
                if (!sender.hasPermission("dirtcryptostore.admin")) {
                    MessageUtil.send(plugin, sender, "messages.no-permission",
                            "&cYou do not have permission.");
                    return true;
                }

                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.color("&cUsage: /cryptostore forceconfirm <invoiceId>"));
                    return true;
                }

                // Any invoice found by ID is accepted here, not only ones under review.
                PendingInvoice invoice = plugin.getInvoiceManager().getInvoiceById(args[1]);
                if (invoice == null) {
                    sender.sendMessage(ColorUtil.color("&cInvoice not found."));
                    return true;
                }

                Product product = plugin.getConfigManager().getProduct(invoice.getProductId());
                WalletConfig wallet = plugin.getConfigManager().getWallet(invoice.getWalletId());
                // A missing product aborts the confirm, but a missing wallet does not; it only
                // changes the confirmation floor below.
                if (product == null) {
                    sender.sendMessage(ColorUtil.color("&cProduct config missing for that invoice."));
                    return true;
                }

                // Builds a synthetic match for the watcher from the stored TXID, or MANUAL_REVIEW
                // when none was recorded. The confirmation count is raised to at least the
                // wallet's minimum, or to 2 when the wallet config is gone. With 0 stored
                // confirmations and a wallet minimum of 3 it passes 3; with no wallet it passes 2.
                // The first and last arguments are fixed at true and 0.
                BlockchainPaymentMatch match = new BlockchainPaymentMatch(
                        true,
                        invoice.getTxid().isEmpty() ? "MANUAL_REVIEW" : invoice.getTxid(),
                        Math.max(invoice.getConfirmations(), wallet == null ? 2 : wallet.getMinConfirmations()),
                        0
                );

                plugin.getPaymentWatcher().forceFulfillFromAdmin(invoice, match);
                sender.sendMessage(ColorUtil.color("&aInvoice force-confirmed: &f" + invoice.getInvoiceId()));
                return true;
            }

            if (sub.equals("cancelinvoice")) {
                if (!sender.hasPermission("dirtcryptostore.admin")) {
                    MessageUtil.send(plugin, sender, "messages.no-permission",
                            "&cYou do not have permission.");
                    return true;
                }

                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.color("&cUsage: /cryptostore cancelinvoice <invoiceId>"));
                    return true;
                }

                // As with forceconfirm, any invoice found is accepted whatever its status.
                PendingInvoice invoice = plugin.getInvoiceManager().getInvoiceById(args[1]);
                if (invoice == null) {
                    sender.sendMessage(ColorUtil.color("&cInvoice not found."));
                    return true;
                }

                // The invoice is expired first and the player is told afterward, and their QR map
                // taken back, only if they are online; offline players get no notice.
                plugin.getInvoiceManager().expireInvoice(invoice, "Cancelled by admin.");
                sender.sendMessage(ColorUtil.color("&aInvoice cancelled: &f" + invoice.getInvoiceId()));

                Player target = Bukkit.getPlayer(invoice.getPlayerUuid());
                if (target != null) {
                    plugin.getQrMapManager().clear(target);
                    MessageUtil.send(plugin, target, "messages.invoice-cancelled",
                            "&eYour pending payment was cancelled.");
                }
                return true;
            }
        }

        // Reached with no arguments or an unrecognised first argument; console senders fall
        // through to the player-only message at the end.
        if (sender instanceof Player) {
            Player player = (Player) sender;

            if (!player.hasPermission("dirtcryptostore.use")) {
                MessageUtil.send(plugin, player, "messages.no-permission",
                        "&cYou do not have permission.");
                return true;
            }

            // A player with a pending invoice is sent back to it instead of the store: the QR map
            // goes into their offhand again and the payment screen reopens, so a second purchase
            // cannot be started from here.
            PendingInvoice invoice = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
            if (invoice != null) {
                plugin.getQrMapManager().giveToOffhand(player, invoice);
                MessageUtil.send(plugin, player, "messages.already-has-pending",
                        "&cYou already have a pending payment.");
                new PaymentGui(plugin).open(player, invoice);
                return true;
            }

            MessageUtil.send(plugin, player, "messages.opening-store", "&aOpening crypto store...");
            new StoreGui(plugin).open(player);
            return true;
        }

        MessageUtil.send(plugin, sender, "messages.player-only",
                "&cOnly players can use this command.");
        return true;
    }

    /**
     * Product, amount and TXID lines go through configurable message keys with placeholders, while
     * status, time left and notes use fixed text. The amount is formatted from stored satoshis and
     * the time from getRemainingMillis; an empty TXID shows as N/A.
     */
    private void sendInvoiceStatus(CommandSender sender, PendingInvoice invoice) {
        String product = invoice.getProductId();
        String amount = TimeUtil.formatBtcAmount(invoice.getAmountSats());
        String status = invoice.getStatus().name();
        String txid = invoice.getTxid().isEmpty() ? "N/A" : invoice.getTxid();
        String time = TimeUtil.formatRemaining(invoice.getRemainingMillis());

        MessageUtil.send(plugin, sender, "messages.product-line", "&7Product: &f%product%",
                "%product%", product);
        MessageUtil.send(plugin, sender, "messages.amount-line", "&7Amount: &f%amount%",
                "%amount%", amount);
        MessageUtil.send(plugin, sender, "messages.txid-line", "&7TXID: &f%txid%",
                "%txid%", txid);
        sender.sendMessage(ColorUtil.color("&7Status: &f" + status));
        sender.sendMessage(ColorUtil.color("&7Expires in: &f" + time));
        sender.sendMessage(ColorUtil.color("&7Notes: &f" + invoice.getNotes()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: status for everyone, plus the four admin subcommands for senders with
        // dirtcryptostore.admin, filtered by case-insensitive prefix and sorted; for an admin,
        // typing re yields reload and review.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();

            suggestions.add("status");
            if (sender.hasPermission("dirtcryptostore.admin")) {
                suggestions.add("reload");
                suggestions.add("review");
                suggestions.add("forceconfirm");
                suggestions.add("cancelinvoice");
            }

            String input = args[0].toLowerCase(Locale.ROOT);
            suggestions.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(input));
            Collections.sort(suggestions);
            return suggestions;
        }

        // Second argument of forceconfirm or cancelinvoice, admins only: suggests the IDs of all
        // stored invoices whatever their status, filtered by prefix and sorted.
        if (args.length == 2 && sender.hasPermission("dirtcryptostore.admin")) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("forceconfirm") || sub.equals("cancelinvoice")) {
                List<String> suggestions = new ArrayList<>();
                for (PendingInvoice invoice : plugin.getInvoiceManager().getAllInvoices()) {
                    suggestions.add(invoice.getInvoiceId());
                }

                String input = args[1].toLowerCase(Locale.ROOT);
                suggestions.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(input));
                Collections.sort(suggestions);
                return suggestions;
            }
        }

        // Any other position or sender gets no suggestions; an empty list rather than null stops
        // Bukkit from offering player names.
        return Collections.emptyList();
    }
}
