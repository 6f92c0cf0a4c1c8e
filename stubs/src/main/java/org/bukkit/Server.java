// Stand-in for a Minecraft server running the Bukkit API (stubs/): it loads one plugin by its
// plugin.yml, runs the main thread in ticks and takes console lines; the README lists them.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private static final Set<String> PLAYER_LINES = Set.of("op", "perm", "as", "tab", "click", "drag", "swap", "drop", "close", "inv", "map");

    private final File directory;
    private final PrintStream out;
    private final World world = new World(this, "world");
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private int nextMapId;

    public Server(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * Starts with the plugin jar given, from the working directory, and reads console lines until
     * "stop" or the end of input.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java org.bukkit.Server <plugin jar>");
            System.exit(2);
        }
        Server server = new Server(new File("."), System.out);
        server.start(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.console(line);
            }
        }
        server.stop();
    }

    /**
     * Loads the plugin in the jar or folder by its plugin.yml and enables it.
     */
    public JavaPlugin start(File pluginFile) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, Server.class.getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IllegalArgumentException("No plugin.yml in " + pluginFile);
        }
        Map<?, ?> description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        // Commands and permission nodes are read as plain maps, since nodes hold dots.
        if (description.get("commands") instanceof Map<?, ?> declared) {
            // Only the command names are registered. Unlike Bukkit, aliases declared in plugin.yml
            // are never added to the map, so typing an alias reports an unknown command.
            declared.keySet().forEach(key -> commands.put(String.valueOf(key).toLowerCase(Locale.ROOT), new PluginCommand(String.valueOf(key))));
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, spec) -> permissionDefaults.put(String.valueOf(node),
                    String.valueOf(spec instanceof Map<?, ?> map && map.containsKey("default") ? map.get("default") : "op")));
        }
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(directory, "plugins/" + name), loader);
        scheduler.runAndWait(() -> {
            print("[" + name + "] Enabling " + name);
            plugin.onEnable();
        });
        return plugin;
    }

    public void stop() {
        if (plugin != null) {
            scheduler.runAndWait(() -> {
                print("[" + plugin.getName() + "] Disabling " + plugin.getName());
                plugin.onDisable();
            });
        }
        scheduler.shutdown();
    }

    /**
     * Runs one console line on the main thread and returns once it has run.
     */
    public void console(String line) {
        scheduler.runAndWait(() -> {
            try {
                handle(line);
            } catch (NumberFormatException ex) {
                print("Not a number: " + ex.getMessage());
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        });
    }

    private void handle(String line) {
        // The rest keeps a trailing space, so "tab" can complete an empty last argument.
        String[] words = line.stripLeading().split("\\s+", 3);
        if (words[0].equals("join") && words.length >= 2) {
            join(words[1]);
            return;
        }
        if (!PLAYER_LINES.contains(words[0])) {
            dispatchCommand(console, line.strip());
            return;
        }
        Player player = words.length > 1 ? getPlayerExact(words[1]) : null;
        if (player == null) {
            print("No player named " + (words.length > 1 ? words[1] : "") + " is online.");
            return;
        }
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "op" -> {
                player.setOp(true);
                print("Made " + player.getName() + " a server operator");
            }
            case "perm" -> {
                player.grantPermission(rest.trim());
                print("Gave " + player.getName() + " the permission " + rest.trim());
            }
            case "as" -> dispatchCommand(player, rest);
            case "tab" -> tab(player, rest);
            case "click" -> click(player, numbers(rest));
            case "drag" -> drag(player, numbers(rest));
            case "swap" -> swap(player);
            case "drop" -> drop(player);
            // The game's Escape key.
            case "close" -> player.closeInventory();
            case "inv" -> showInventory(player);
            default -> showMap(player);
        }
    }

    private static int[] numbers(String text) {
        return text.isBlank() ? new int[0] : Arrays.stream(text.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }

    private void join(String name) {
        if (getPlayerExact(name) != null) {
            print(name + " is already online.");
            return;
        }
        // Unlike a real server, no join event is called here, so plugin listeners do not hear of
        // the player until a later click, drag, swap or drop.
        players.put(name.toLowerCase(Locale.ROOT), new Player(this, name));
        print(name + " joined the game");
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            try {
                return command.execute(sender, label, args);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                return false;
            }
        }
        if (label.equals("give")) {
            return give(sender, args);
        }
        sender.sendMessage("Unknown command: " + label);
        return false;
    }

    private boolean give(CommandSender sender, String[] args) {
        Player target = args.length >= 2 ? getPlayerExact(args[0]) : null;
        Material material = args.length >= 2 ? Material.matchMaterial(args[1]) : null;
        if (target == null || material == null || material == Material.AIR) {
            sender.sendMessage("Usage: give <online player> <material> [amount]");
            return false;
        }
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        int left = addItem(target.getInventory(), new ItemStack(material, amount));
        sender.sendMessage("Gave " + amount + " [" + material + "] to " + target.getName());
        if (left > 0) {
            // Unlike the game's give command, items that did not fit are only reported. No item
            // entity is spawned, so the surplus is simply lost.
            print(target, "inventory full, dropped " + left + " " + material);
        }
        return true;
    }

    /**
     * Tops up similar stacks, then fills empty storage slots; returns what did not fit.
     */
    private static int addItem(PlayerInventory inventory, ItemStack item) {
        int left = item.getAmount();
        for (boolean emptySlots : new boolean[] {false, true}) {
            for (int slot = 0; slot < PlayerInventory.STORAGE_SIZE && left > 0; slot++) {
                ItemStack current = inventory.getItem(slot);
                boolean empty = isEmpty(current);
                if (empty != emptySlots || (!empty && !current.isSimilar(item))) {
                    continue;
                }
                int had = empty ? 0 : current.getAmount();
                int move = Math.min(left, item.getMaxStackSize() - had);
                if (move > 0) {
                    ItemStack placed = item.clone();
                    placed.setAmount(had + move);
                    inventory.setItem(slot, placed);
                    left -= move;
                }
            }
        }
        return left;
    }

    private void tab(Player player, String rest) {
        String[] parts = rest.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print(player, "tab: unknown command " + parts[0]);
            return;
        }
        String[] args = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[] {""};
        print(player, "tab: " + String.join(", ", command.tabComplete(player, parts[0], args)));
    }

    private boolean validSlot(Player player, int rawSlot) {
        if (rawSlot < 0 || rawSlot >= player.getOpenInventory().countSlots()) {
            print(player, "no raw slot " + rawSlot + " in " + player.getOpenInventory().getTitle());
            return false;
        }
        return true;
    }

    private void click(Player player, int[] numbers) {
        int key = numbers.length > 1 ? numbers[1] : -1;
        if (numbers.length == 0 || !validSlot(player, numbers[0]) || (key != -1 && key != PlayerInventory.OFF_HAND && (key < 0 || key > 8))) {
            print("Usage: click NAME RAWSLOT [0-8|40]");
            return;
        }
        InventoryView view = player.getOpenInventory();
        int rawSlot = numbers[0];
        InventoryClickEvent event = new InventoryClickEvent(player, view, rawSlot, key);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print(player, "click on " + rawSlot + " cancelled");
            return;
        }
        // A hotbar key swaps the slot with that player slot; a plain click swaps it with the cursor.
        ItemStack clicked = view.getItem(rawSlot);
        if (key >= 0) {
            view.setItem(rawSlot, player.getInventory().getItem(key));
            player.getInventory().setItem(key, clicked);
        } else {
            // A plain click always swaps the slot and the cursor, even when both hold similar
            // items. The game would stack them instead, up to the maximum stack size.
            view.setItem(rawSlot, player.getItemOnCursor());
            player.setItemOnCursor(clicked);
        }
    }

    private void drag(Player player, int[] rawSlots) {
        ItemStack cursor = player.getItemOnCursor();
        Set<Integer> slots = new LinkedHashSet<>();
        for (int rawSlot : rawSlots) {
            if (!validSlot(player, rawSlot)) {
                return;
            }
            slots.add(rawSlot);
        }
        if (isEmpty(cursor) || slots.isEmpty()) {
            print(player, "drag needs an item on the cursor and a slot");
            return;
        }
        InventoryView view = player.getOpenInventory();
        InventoryDragEvent event = new InventoryDragEvent(player, view, slots, cursor.clone());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print(player, "drag cancelled");
            return;
        }
        // The game spreads the cursor evenly over empty or similar slots; the rest stays on it.
        int each = Math.max(1, cursor.getAmount() / slots.size());
        for (int rawSlot : slots) {
            ItemStack current = view.getItem(rawSlot);
            int had = isEmpty(current) ? 0 : current.getAmount();
            if (had > 0 && !current.isSimilar(cursor)) {
                continue;
            }
            int move = Math.min(Math.min(each, cursor.getAmount()), cursor.getMaxStackSize() - had);
            if (move > 0) {
                ItemStack placed = cursor.clone();
                placed.setAmount(had + move);
                view.setItem(rawSlot, placed);
                cursor.setAmount(cursor.getAmount() - move);
            }
        }
        player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    private void swap(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack mainHand = inventory.getItemInMainHand();
        ItemStack offHand = inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player, offHand, mainHand);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print(player, "swap cancelled");
            return;
        }
        // The off-hand item always goes to storage slot 0, whichever hotbar slot the player is
        // holding. The game writes it to the held slot instead.
        inventory.setItem(0, offHand);
        inventory.setItemInOffHand(mainHand);
    }

    private void drop(Player player) {
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (isEmpty(mainHand)) {
            print(player, "nothing in the main hand to drop");
            return;
        }
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, new Item(mainHand.clone()));
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print(player, "drop cancelled");
            return;
        }
        // The whole stack is cleared from slot 0 and no item entity appears in the world. The
        // game's drop key drops only one item, from the held slot.
        player.getInventory().setItem(0, null);
        print(player, "dropped " + describe(mainHand));
    }

    private void showInventory(Player player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        print(player, "view: " + view.getTitle());
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (!isEmpty(top.getItem(slot))) {
                print(player, "  top " + slot + ": " + describe(top.getItem(slot)));
            }
        }
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (!isEmpty(player.getInventory().getItem(slot))) {
                print(player, "  slot " + slot + ": " + describe(player.getInventory().getItem(slot)));
            }
        }
        if (!isEmpty(player.getItemOnCursor())) {
            print(player, "  cursor: " + describe(player.getItemOnCursor()));
        }
    }

    private void showMap(Player player) {
        ItemStack offHand = player.getInventory().getItemInOffHand();
        MapView view = !isEmpty(offHand) && offHand.getItemMeta() instanceof MapMeta meta ? meta.getMapView() : null;
        if (view == null) {
            print(player, "no map in the off-hand");
            return;
        }
        MapCanvas canvas = new MapCanvas();
        for (MapRenderer renderer : view.getRenderers()) {
            renderer.render(view, canvas, player);
        }
        StringBuilder text = new StringBuilder("[" + player.getName() + "] map #" + view.getId());
        for (int y = 0; y < MapCanvas.SIZE; y++) {
            text.append(System.lineSeparator());
            for (int x = 0; x < MapCanvas.SIZE; x++) {
                text.append(canvas.isDark(x, y) ? '#' : '.');
            }
        }
        print(text.toString());
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String text = item.getType() + (item.getAmount() == 1 ? "" : " x" + item.getAmount());
        if (meta != null && meta.getDisplayName() != null) {
            text += " \"" + meta.getDisplayName() + "\"";
        }
        if (meta != null && meta.getLore() != null && !meta.getLore().isEmpty()) {
            text += " " + meta.getLore();
        }
        return text;
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    /**
     * Prints to the console with colour codes stripped.
     */
    public void print(String line) {
        out.println(line.replaceAll("§[0-9a-fk-orx]", ""));
    }

    public void print(Player player, String line) {
        print("[" + player.getName() + "] " + line);
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public boolean isPermissionDefault(String node, boolean op) {
        String fallback = permissionDefaults.get(node);
        // Only the "true" and "op" defaults grant the node here. A "not op" default grants it to
        // nobody, while Bukkit's PermissionDefault gives it to every player who is not an
        // operator.
        return "true".equalsIgnoreCase(fallback) || (op && "op".equalsIgnoreCase(fallback));
    }

    public Player getPlayer(UUID uuid) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public World getWorld() {
        return world;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new Inventory(holder, size, title);
    }

    public synchronized MapView createMap(World world) {
        // Map ids start at 0 for each new Server and count up from there. The game keeps ids
        // across restarts, so ids seen in tests can repeat where the game's would not.
        return new MapView(nextMapId++);
    }
}
