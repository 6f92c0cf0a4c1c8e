/*
 * Bootstraps the store plugin and owns its managers. On enable it writes the default config if
 * absent and loads settings. It then builds the pricing, invoice and QR map managers, wires the
 * /cryptostore command and the GUI listener, and starts a repeating asynchronous payment poll.
 * Disable and reload both stop the poll first. Disable then saves invoices and clears cached
 * state, while reload re-reads config and invoices and restarts the poll with a possibly changed
 * interval.
 */
package com.elnotor.dirtcryptostore;

import com.elnotor.dirtcryptostore.command.CryptoStoreCommand;
import com.elnotor.dirtcryptostore.listener.StoreGuiListener;
import com.elnotor.dirtcryptostore.manager.ConfigManager;
import com.elnotor.dirtcryptostore.manager.InvoiceManager;
import com.elnotor.dirtcryptostore.manager.PaymentWatcher;
import com.elnotor.dirtcryptostore.manager.PricingManager;
import com.elnotor.dirtcryptostore.manager.QrMapManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DirtCryptoStorePlugin extends JavaPlugin {

    /**
     * Set in onEnable and nulled in onDisable, so getInstance returns null whenever the plugin is
     * not enabled.
     */
    private static DirtCryptoStorePlugin instance;

    private ConfigManager configManager;
    private InvoiceManager invoiceManager;
    private PaymentWatcher paymentWatcher;
    private QrMapManager qrMapManager;
    private PricingManager pricingManager;

    /**
     * Null whenever no poll is scheduled, which the null checks in onDisable and reloadPlugin rely
     * on.
     */
    private BukkitTask watcherTask;

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();

        configManager = new ConfigManager(this);
        configManager.load();

        pricingManager = new PricingManager(this);
        invoiceManager = new InvoiceManager(this);
        // init runs only here on enable; reloadPlugin later calls load alone.
        invoiceManager.init();
        invoiceManager.load();

        qrMapManager = new QrMapManager(this);

        registerCommands();
        registerListeners();
        startWatcher();

        getLogger().info("DirtCryptoStore enabled.");
    }

    @Override
    public void onDisable() {
        // Cancelling first stops further poll runs before invoices are saved and cleared; the null
        // checks let disable proceed even if onEnable stopped before a field was assigned.
        if (watcherTask != null) {
            watcherTask.cancel();
            watcherTask = null;
        }

        if (invoiceManager != null) {
            invoiceManager.save();
            invoiceManager.clearAll();
        }

        if (qrMapManager != null) {
            qrMapManager.clearAll();
        }

        if (pricingManager != null) {
            pricingManager.clearCache();
        }

        getLogger().info("DirtCryptoStore disabled.");
        instance = null;
    }

    private void registerCommands() {
        PluginCommand command = getCommand("cryptostore");
        // getCommand gives null when the command is not declared in plugin.yml; the plugin then
        // keeps running without it.
        if (command == null) {
            getLogger().severe("Command 'cryptostore' is missing from plugin.yml");
            return;
        }

        CryptoStoreCommand cryptoStoreCommand = new CryptoStoreCommand(this);
        command.setExecutor(cryptoStoreCommand);
        command.setTabCompleter(cryptoStoreCommand);
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new StoreGuiListener(this), this);
    }

    private void startWatcher() {
        paymentWatcher = new PaymentWatcher(this);

        long pollSeconds = getConfig().getLong("settings.payment.poll-seconds", 30L);
        // Bukkit runs 20 ticks per second, so seconds become ticks with a one-second floor: 30
        // gives 600 ticks, while 0 or a negative value gives 20.
        long periodTicks = Math.max(20L, pollSeconds * 20L);

        // Runs off the main server thread, first after one period and then every period; a fresh
        // PaymentWatcher is made per call, so getPaymentWatcher returns the latest one.
        watcherTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this,
                paymentWatcher,
                periodTicks,
                periodTicks
        );
    }

    /**
     * The poll is stopped before settings and invoices reload, so no new run starts mid-reload,
     * and is restarted last to pick up a changed interval.
     */
    public void reloadPlugin() {
        reloadConfig();

        if (watcherTask != null) {
            watcherTask.cancel();
            watcherTask = null;
        }

        configManager.load();

        if (pricingManager != null) {
            pricingManager.clearCache();
        }

        invoiceManager.load();

        if (qrMapManager != null) {
            qrMapManager.clearAll();
        }

        startWatcher();
    }

    public static DirtCryptoStorePlugin getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public InvoiceManager getInvoiceManager() {
        return invoiceManager;
    }

    public PaymentWatcher getPaymentWatcher() {
        return paymentWatcher;
    }

    public QrMapManager getQrMapManager() {
        return qrMapManager;
    }

    public PricingManager getPricingManager() {
        return pricingManager;
    }
}
