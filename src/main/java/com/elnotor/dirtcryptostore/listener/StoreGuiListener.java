/*
 * Handles clicks in the plugin's store and payment inventories, and keeps a player's active QR
 * payment map in the off-hand while an invoice is pending. onInventoryClick first checks for an
 * attempt to move the locked map. Otherwise it identifies the screen by its holder, or by its
 * configured title, and dispatches to the store or payment handler. Those handlers create, cancel
 * or refresh invoices and reopen the matching GUI. The drag, swap and drop handlers cancel moves
 * of the active map, warn at most once per cooldown using the shared per-player timestamp map, and
 * schedule a restore to the off-hand on the next tick.
 */
package com.elnotor.dirtcryptostore.listener;

import com.elnotor.dirtcryptostore.DirtCryptoStorePlugin;
import com.elnotor.dirtcryptostore.gui.CryptoGuiHolder;
import com.elnotor.dirtcryptostore.gui.PaymentGui;
import com.elnotor.dirtcryptostore.gui.StoreGui;
import com.elnotor.dirtcryptostore.model.PendingInvoice;
import com.elnotor.dirtcryptostore.model.Product;
import com.elnotor.dirtcryptostore.model.WalletConfig;
import com.elnotor.dirtcryptostore.util.ColorUtil;
import com.elnotor.dirtcryptostore.util.EffectUtil;
import com.elnotor.dirtcryptostore.util.MessageUtil;
import com.elnotor.dirtcryptostore.util.TitleUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StoreGuiListener implements Listener {

    /**
     * Player inventory index of the off-hand, compared against the result of
     * InventoryView.convertSlot rather than against a raw slot.
     */
    private static final int PLAYER_OFFHAND_SLOT = 40;
    /**
     * Minimum gap between lock warnings. Example: warned at t=1000, another attempt at t=2000
     * gives 1000 < 1500 and stays silent, while one at t=2600 warns again.
     */
    private static final long QR_LOCK_WARNING_COOLDOWN_MILLIS = 1500L;

    private final DirtCryptoStorePlugin plugin;
    /**
     * Last lock-warning time per player; a missing entry reads as 0, so a player's first warning
     * always passes the cooldown.
     */
    private final Map<UUID, Long> qrLockWarningTimes = new HashMap<>();

    public StoreGuiListener(DirtCryptoStorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The lock check runs before screen routing, so a move of the locked map is cancelled in
        // any open view, including the store and payment GUIs.
        if (isLockedQrClick(event)) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player player) {
                warnLockedQr(player);
                // Cancelling alone is not relied on to put the map back; the restore is scheduled
                // with runTask so it runs on a later tick, after this cancelled click has been
                // processed.
                plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getQrMapManager().restoreActiveMapToOffhand(player));
            }
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        // Holder matching comes first; a holder of another screen type, or any foreign holder,
        // falls through to the title comparison below.
        if (topInventory.getHolder() instanceof CryptoGuiHolder holder) {
            if (holder.getScreen() == CryptoGuiHolder.Screen.STORE) {
                handleStoreClick(event);
                return;
            }
            if (holder.getScreen() == CryptoGuiHolder.Screen.PAYMENT) {
                handlePaymentClick(event, holder);
                return;
            }
        }

        // Fall back to matching the configured titles when the holder is not ours
        String title = event.getView().getTitle();
        // Configured titles are colour-translated so they compare equal to the rendered view
        // title; defaults apply when the keys are absent.
        String storeTitle = ColorUtil.color(plugin.getConfig().getString("gui.store.title", "&8Crypto Store"));
        String paymentTitle = ColorUtil.color(plugin.getConfig().getString("gui.payment.title", "&8Crypto Payment"));

        if (title.equals(storeTitle)) {
            handleStoreClick(event);
            return;
        }
        if (title.equals(paymentTitle)) {
            // With a null holder, handlePaymentClick skips its stale-invoice check.
            handlePaymentClick(event, null);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !hasLockedQr(player)) {
            return;
        }

        // A drag is cancelled as a whole if any one of its raw slots is the off-hand, or if the
        // dragged stack (the old cursor) is the active map itself.
        boolean touchesOffhand = false;
        for (int rawSlot : event.getRawSlots()) {
            if (isOffhandRawSlot(event.getView(), rawSlot)) {
                touchesOffhand = true;
                break;
            }
        }
        if (touchesOffhand || plugin.getQrMapManager().isActiveMap(player, event.getOldCursor())) {
            event.setCancelled(true);
            warnLockedQr(player);
            plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getQrMapManager().restoreActiveMapToOffhand(player));
        }
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!hasLockedQr(player)) {
            return;
        }
        // Both stacks are checked because the swap can carry the map out of the off-hand or into
        // it from the main hand.
        if (plugin.getQrMapManager().isActiveMap(player, event.getOffHandItem())
                || plugin.getQrMapManager().isActiveMap(player, event.getMainHandItem())) {
            event.setCancelled(true);
            warnLockedQr(player);
            plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getQrMapManager().restoreActiveMapToOffhand(player));
        }
    }

    @EventHandler
    public void onDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!hasLockedQr(player)) {
            return;
        }
        if (plugin.getQrMapManager().isActiveMap(player, event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
            warnLockedQr(player);
            plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getQrMapManager().restoreActiveMapToOffhand(player));
        }
    }

    private void handleStoreClick(InventoryClickEvent event) {
        // Cancelled first, so no item moves on any of the return paths below.
        event.setCancelled(true);
        HumanEntity clicker = event.getWhoClicked();
        if (!(clicker instanceof Player player)) {
            return;
        }
        // Clicks outside the window (negative raw slot) or in the player's own inventory are
        // ignored.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }

        // A pending invoice takes priority over every button: any click in the top inventory,
        // including close or refresh, hands back the map and reopens the payment GUI.
        PendingInvoice activeInvoice = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
        if (activeInvoice != null) {
            plugin.getQrMapManager().giveToOffhand(player, activeInvoice);
            MessageUtil.send(plugin, player, "messages.already-has-pending", "&cYou already have a pending payment.");
            new PaymentGui(plugin).open(player, activeInvoice);
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null) {
            return;
        }

        ConfigurationSection storeItems = plugin.getConfig().getConfigurationSection("gui.store.items");
        if (storeItems != null) {
            ConfigurationSection close = storeItems.getConfigurationSection("close");
            // The default slot -1 can never match, because raw slots below 0 were already
            // rejected, so a close section without a slot is inert.
            if (close != null && close.getBoolean("enabled", true) && event.getRawSlot() == close.getInt("slot", -1)) {
                playConfiguredSound(player, "click");
                player.closeInventory();
                return;
            }
            ConfigurationSection refresh = storeItems.getConfigurationSection("refresh");
            if (refresh != null && refresh.getBoolean("enabled", true) && event.getRawSlot() == refresh.getInt("slot", -1)) {
                playConfiguredSound(player, "click");
                new StoreGui(plugin).open(player);
                return;
            }
        }

        // Only the first enabled product whose slot matches is handled; every path through a match
        // returns, so a later product sharing that slot is never reached.
        for (Product product : plugin.getConfigManager().getProducts()) {
            if (!product.isEnabled() || product.getSlot() != event.getRawSlot()) {
                continue;
            }

            // An empty permission string means no permission is required.
            if (!product.getPermissionRequired().isEmpty() && !player.hasPermission(product.getPermissionRequired())) {
                MessageUtil.send(plugin, player, "messages.no-permission", "&cYou do not have permission.");
                return;
            }

            // Products marked purchasable once are refused when the invoice manager reports a
            // fulfilled invoice for this player and product id.
            if (product.isPurchasableOnce() && plugin.getInvoiceManager().hasFulfilledInvoice(player.getUniqueId(), product.getId())) {
                MessageUtil.send(plugin, player, "messages.invoice-paid-already", "&eThis invoice is already paid.");
                return;
            }

            PendingInvoice existing = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
            if (existing != null) {
                boolean qrPlaced = plugin.getQrMapManager().giveToOffhand(player, existing);
                MessageUtil.send(plugin, player, "messages.already-has-pending", "&cYou already have a pending payment.");
                if (qrPlaced) {
                    player.sendMessage(ColorUtil.color("&aYour QR payment map has been placed in your off-hand."));
                }
                new PaymentGui(plugin).open(player, existing);
                return;
            }

            WalletConfig wallet = plugin.getConfigManager().getWallet(product.getWallet());
            // A missing, disabled or address-less wallet, and one not allowed for this product,
            // each send the messages.payment-under-review text and stop before any invoice exists.
            if (wallet == null || !wallet.isEnabled() || wallet.getAddress().isEmpty()) {
                MessageUtil.send(plugin, player, "messages.payment-under-review", "&eA matching payment was found but needs review.");
                return;
            }
            if (!plugin.getConfigManager().isWalletAllowedForProduct(wallet, product.getId())) {
                MessageUtil.send(plugin, player, "messages.payment-under-review", "&eA matching payment was found but needs review.");
                return;
            }

            // A resolved base price of zero or less is treated as pricing unavailable, so no
            // invoice is attempted; a null result from createInvoice is reported the same way.
            long previewBaseSats = plugin.getPricingManager().resolveBaseSats(product);
            if (previewBaseSats <= 0L) {
                MessageUtil.send(plugin, player, "messages.pricing-unavailable", "&cLive BTC pricing is currently unavailable. Please try again in a moment.");
                return;
            }
            PendingInvoice invoice = plugin.getInvoiceManager().createInvoice(player, product, wallet);
            if (invoice == null) {
                MessageUtil.send(plugin, player, "messages.pricing-unavailable", "&cLive BTC pricing is currently unavailable. Please try again in a moment.");
                return;
            }

            // The map is handed out before the feedback, and the off-hand confirmation is sent
            // only when giveToOffhand reports success.
            boolean qrPlaced = plugin.getQrMapManager().giveToOffhand(player, invoice);
            playConfiguredSound(player, "invoice-created");
            EffectUtil.playEffect(plugin, player, "invoice-created");
            TitleUtil.sendTitle(plugin, player, "invoice-created");
            MessageUtil.send(plugin, player, "messages.invoice-created", "&aInvoice created for &f%product%&a.",
                    "%product%", product.getDisplayName());
            if (qrPlaced) {
                player.sendMessage(ColorUtil.color("&aYour QR payment map has been placed in your off-hand."));
            }

            new PaymentGui(plugin).open(player, invoice);
            return;
        }
    }

    private void handlePaymentClick(InventoryClickEvent event, CryptoGuiHolder holder) {
        event.setCancelled(true);
        HumanEntity clicker = event.getWhoClicked();
        if (!(clicker instanceof Player player)) {
            return;
        }

        // With no pending invoice, the payment screen has nothing to show, so it is closed.
        PendingInvoice invoice = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
        if (invoice == null) {
            MessageUtil.send(plugin, player, "messages.no-pending-payment", "&cYou do not have a pending payment.");
            player.closeInventory();
            return;
        }

        // A holder that records a different invoice id marks the GUI as stale; it is reopened for
        // the current invoice and the click is dropped. The id comparison ignores case ("ABC"
        // matches "abc"), and an empty recorded id skips the check.
        if (holder != null && !holder.getInvoiceId().isEmpty() && !holder.getInvoiceId().equalsIgnoreCase(invoice.getInvoiceId())) {
            new PaymentGui(plugin).open(player, invoice);
            return;
        }

        // The bounds check comes after the stale check, so even a click in the player's own
        // inventory refreshes a stale GUI.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }

        ConfigurationSection paymentItems = plugin.getConfig().getConfigurationSection("gui.payment.items");
        if (paymentItems == null) {
            return;
        }

        int slot = event.getRawSlot();
        ConfigurationSection back = paymentItems.getConfigurationSection("back");
        // The back button only reopens the same payment GUI for the current invoice.
        if (back != null && back.getBoolean("enabled", true) && slot == back.getInt("slot", -1)) {
            playConfiguredSound(player, "click");
            new PaymentGui(plugin).open(player, invoice);
            return;
        }

        ConfigurationSection cancel = paymentItems.getConfigurationSection("cancel");
        if (cancel != null && cancel.getBoolean("enabled", true) && slot == cancel.getInt("slot", -1)) {
            // When cancelling is disabled, the click does nothing beyond the cancellation already
            // applied.
            if (!plugin.getConfig().getBoolean("settings.payment.allow-cancel", true)) {
                return;
            }
            // The invoice is cancelled and the map cleared before the store GUI opens, so the
            // store handler does not see a pending invoice and redirect back.
            plugin.getInvoiceManager().cancelInvoice(player.getUniqueId());
            plugin.getQrMapManager().clear(player);
            playConfiguredSound(player, "cancelled");
            EffectUtil.playEffect(plugin, player, "cancelled");
            TitleUtil.sendTitle(plugin, player, "cancelled");
            MessageUtil.send(plugin, player, "messages.invoice-cancelled", "&eYour pending payment was cancelled.");
            new StoreGui(plugin).open(player);
            return;
        }

        ConfigurationSection refresh = paymentItems.getConfigurationSection("refresh");
        if (refresh != null && refresh.getBoolean("enabled", true) && slot == refresh.getInt("slot", -1)) {
            playConfiguredSound(player, "click");
            boolean qrPlaced = plugin.getQrMapManager().giveToOffhand(player, invoice);
            if (qrPlaced) {
                player.sendMessage(ColorUtil.color("&aYour QR payment map has been refreshed in your off-hand."));
            }
            // The invoice is looked up again instead of reusing the earlier reference; if none is
            // pending any more, the inventory closes instead of reopening.
            PendingInvoice refreshed = plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId());
            if (refreshed != null) {
                new PaymentGui(plugin).open(player, refreshed);
            } else {
                player.closeInventory();
            }
        }
    }

    /**
     * Looks up sounds.<key>; the global sounds.enabled switch and a missing section both mean
     * silence.
     */
    private void playConfiguredSound(Player player, String key) {
        if (!plugin.getConfig().getBoolean("sounds.enabled", true)) {
            return;
        }
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("sounds." + key);
        if (section == null) {
            return;
        }
        try {
            // An unknown sound name makes valueOf throw IllegalArgumentException, which is
            // swallowed, so a bad config entry plays nothing. Volume and pitch default to 1.0 and
            // are narrowed to float.
            Sound sound = Sound.valueOf(section.getString("sound", "UI_BUTTON_CLICK"));
            float volume = (float) section.getDouble("volume", 1.0D);
            float pitch = (float) section.getDouble("pitch", 1.0D);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * A click counts as locked only while hasLockedQr holds. It must hit the off-hand slot, touch
     * the map as the clicked item or the cursor, or be a number-key press aimed at a hotbar slot
     * that holds the map.
     */
    private boolean isLockedQrClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !hasLockedQr(player)) {
            return false;
        }
        if (isOffhandRawSlot(event.getView(), event.getRawSlot())) {
            return true;
        }
        if (plugin.getQrMapManager().isActiveMap(player, event.getCurrentItem())
                || plugin.getQrMapManager().isActiveMap(player, event.getCursor())) {
            return true;
        }
        // getHotbarButton is -1 unless a number key was used, hence the >= 0 guard before reading
        // the hotbar.
        int hotbarButton = event.getHotbarButton();
        return hotbarButton >= 0 && plugin.getQrMapManager().isActiveMap(player, player.getInventory().getItem(hotbarButton));
    }

    private boolean hasLockedQr(Player player) {
        // Both a pending invoice and an active map are required, so a player with only one of them
        // can move items freely.
        return plugin.getInvoiceManager().getPendingInvoice(player.getUniqueId()) != null
                && plugin.getQrMapManager().hasActiveMap(player.getUniqueId());
    }

    private boolean isOffhandRawSlot(InventoryView view, int rawSlot) {
        // Raw slots below the top inventory's size belong to the GUI itself; only bottom-inventory
        // slots are converted to player inventory indexes and compared with the off-hand index.
        return rawSlot >= view.getTopInventory().getSize() && view.convertSlot(rawSlot) == PLAYER_OFFHAND_SLOT;
    }

    private void warnLockedQr(Player player) {
        long now = System.currentTimeMillis();
        long lastWarned = qrLockWarningTimes.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastWarned < QR_LOCK_WARNING_COOLDOWN_MILLIS) {
            return;
        }
        // The time is stored only when a warning is actually sent, so repeated attempts inside the
        // window do not extend it.
        qrLockWarningTimes.put(player.getUniqueId(), now);
        MessageUtil.send(plugin, player, "messages.qr-map-locked",
                "&cYour QR payment map stays in your off-hand until the invoice is paid, cancelled, or expired.");
    }
}
