// Stand-in for a Paper server (the host): loads a plug-in, keeps worlds and players, fires events, runs the scheduler.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Frog;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A Paper server without Minecraft: three worlds under {@code root}, players joining by name, a plug-in, its events
 * and commands, and a scheduler run by {@link #tick(int)}. Entities, players, worlds and blocks are {@link Stub}s.
 */
public final class StandInServer implements Server {

    private static final Logger LOG = Logger.getLogger("Minecraft");

    /** UUIDs on the whitelist. */
    public final Set<UUID> whitelist = ConcurrentHashMap.newKeySet();
    private final Path root;
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<NamespacedKey, Advancement> advancements = new ConcurrentHashMap<>();
    private final Ticker ticker = new Ticker(this);
    private final BukkitScheduler scheduler = proxy(BukkitScheduler.class, ticker);
    private final PluginManager pluginManager = proxy(PluginManager.class, this::pluginManagerCall);
    private final UnsafeValues unsafe = proxy(UnsafeValues.class, this::unsafeCall);
    private final ConsoleCommandSender console = Stub.make(this, ConsoleCommandSender.class, "Name", "CONSOLE", "Op", true);

    public StandInServer(Path root) {
        this.root = root;
        consoleLogging();
        Biome plains = () -> NamespacedKey.minecraft("plains");
        for (String[] w : new String[][] {{"world", "overworld"}, {"world_nether", "the_nether"}, {"world_the_end", "the_end"}}) {
            File folder = root.resolve(w[0]).toFile();
            folder.mkdirs();
            World world = Stub.make(this, World.class, "Name", w[0], "Key", NamespacedKey.minecraft(w[1]),
                    "WorldFolder", folder, "Biome", plains, "MaxHeight", 320, "MinHeight", -64);
            worlds.add(world);
        }
        Bukkit.setServer(this);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StandInServer.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** Java logging to stdout, one line a record: {@code [HH:mm:ss LEVEL] [logger] message}. */
    private static void consoleLogging() {
        Logger top = Logger.getLogger("");
        for (Handler h : top.getHandlers()) top.removeHandler(h);
        top.addHandler(new StreamHandler(System.out, new SimpleFormatter() {
            @Override
            public String format(LogRecord r) {
                StringWriter out = new StringWriter().append(String.format("[%tT %s] %s%s%n", LocalTime.now(), r.getLevel(),
                        r.getLoggerName().equals("Minecraft") ? "" : "[" + r.getLoggerName() + "] ", formatMessage(r)));
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(out));
                return out.toString();
            }
        }) {
            @Override
            public synchronized void publish(LogRecord r) {
                super.publish(r);
                flush();
            }
        });
    }

    // ---- plug-ins ----

    /** Loads the plug-in in a jar or folder holding {@code plugin.yml}, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(Path jarOrDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrDir.toUri().toURL()}, StandInServer.class.getClassLoader());
        Map<String, Object> desc;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) desc.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, root.resolve("plugins").resolve(name).toFile(), loader);
        ((Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of())).forEach((perm, p) ->
                permissionDefaults.put(perm, String.valueOf(p == null ? "op" : p.getOrDefault("default", "op"))));
        ((Map<String, Object>) desc.getOrDefault("commands", Map.of())).keySet().forEach(c ->
                commands.put(c.toLowerCase(Locale.ROOT), new PluginCommand(c, plugin)));
        plugins.add(plugin);
        Logger.getLogger(name).info("Enabling " + name + " v" + desc.get("version"));
        try {
            // onLoad is never called; Paper calls it on every plug-in before enabling any.
            plugin.setEnabled(true);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + name + " (Is it up to date?)", e);
            disable(plugin);
        }
        return plugin;
    }

    private void disable(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    private Object pluginManagerCall(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "registerEvents" -> {
                // Only methods declared on the listener's own class are scanned, and a disabled
                // plug-in may register; Bukkit also scans inherited public methods and throws
                // IllegalPluginAccessException for a plug-in not enabled.
                for (Method h : a[0].getClass().getDeclaredMethods()) {
                    EventHandler eh = h.getAnnotation(EventHandler.class);
                    if (eh == null || h.getParameterCount() != 1) continue;
                    h.setAccessible(true);
                    HandlerList.REGISTERED.add(new RegisteredListener((Listener) a[0], (Plugin) a[1], eh.priority(), eh.ignoreCancelled(), h));
                }
            }
            case "callEvent" -> callEvent((Event) a[0]);
            case "getPlugin" -> { return plugins.stream().filter(p -> p.getName().equals(a[0])).findFirst().orElse(null); }
            case "enablePlugin" -> ((JavaPlugin) a[0]).setEnabled(true);
            case "disablePlugin" -> disable((Plugin) a[0]);
            // Every other PluginManager method, and equals or hashCode on the proxy, returns null,
            // which the proxy turns into NullPointerException for a primitive result such as
            // isPluginEnabled.
            default -> { }
        }
        return null;
    }

    /** Calls the registered handlers that take this event, LOWEST to MONITOR; a throwing handler is logged. */
    public void callEvent(Event event) {
        // Any handler whose parameter type accepts the event runs; Bukkit uses the HandlerList of
        // the class declaring getHandlerList, so a supertype's handler runs only when the event
        // shares that list.
        List<RegisteredListener> handlers = HandlerList.REGISTERED.stream()
                .filter(r -> r.getMethod().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(RegisteredListener::getPriority)).toList();
        for (RegisteredListener r : handlers) {
            if (r.isIgnoringCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.getMethod().invoke(r.getListener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + r.getPlugin().getName(), e instanceof InvocationTargetException t ? t.getCause() : e);
            }
        }
    }

    // ---- players, entities and blocks ----

    /** A player joins by name (offline-mode UUID) at the world spawn; fires PlayerJoinEvent. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        Player p = known.computeIfAbsent(id, k -> Stub.make(this, Player.class, "UniqueId", id, "Name", name,
                "Type", EntityType.PLAYER, "Location", new Location(worlds.get(0), 0.5, 64, 0.5),
                "Health", 20.0, "FoodLevel", 20, "Saturation", 5f, "GameMode", GameMode.SURVIVAL,
                "Inventory", Stub.make(this, PlayerInventory.class, "slots", new ItemStack[41])));
        Stub.state(p).put("Online", true);
        online.add(p);
        callEvent(new PlayerJoinEvent(p, name + " joined the game"));
        LOG.info(name + " joined the game");
        return p;
    }

    /** A player leaves: fires PlayerQuitEvent, then the player is no longer online. */
    public void quit(Player p) {
        callEvent(new PlayerQuitEvent(p, p.getName() + " left the game"));
        online.remove(p);
        Stub.state(p).put("Online", false);
        LOG.info(p.getName() + " left the game");
    }

    /** A non-player entity of this type at this place, its state settable through {@link Stub#state}. */
    public Entity spawn(EntityType type, Location at) {
        Entity e = Stub.make(this, type.getEntityClass(), "Type", type, "UniqueId", UUID.randomUUID(), "Location", at.clone(),
                "Name", type.getKey().getKey(), "Adult", true, "Health", 20.0);
        // Paper always gives these registry values; the stand-in takes the vanilla defaults.
        Map<String, Object> s = Stub.state(e);
        if (e instanceof Wolf) s.put("Variant", keyed(Wolf.Variant.class, "pale"));
        if (e instanceof Frog) s.put("Variant", keyed(Frog.Variant.class, "temperate"));
        if (e instanceof Cat) s.put("CatType", keyed(Cat.Type.class, "tabby"));
        if (e instanceof Villager) s.put("Profession", keyed(Villager.Profession.class, "none"));
        return e;
    }

    private <T> T keyed(Class<T> type, String key) {
        return Stub.make(this, type, "Key", NamespacedKey.minecraft(key));
    }

    /** The chat lines (plain text) a player or the console received. */
    @SuppressWarnings("unchecked")
    public static List<String> chat(CommandSender to) {
        return (List<String>) Stub.state(to).computeIfAbsent("chat", k -> new CopyOnWriteArrayList<>());
    }

    /** The toasts ({@code title — description}) a player got. */
    @SuppressWarnings("unchecked")
    public static List<String> toasts(Player to) {
        return (List<String>) Stub.state(to).computeIfAbsent("toasts", k -> new CopyOnWriteArrayList<>());
    }

    void chat(Object to, Object[] args) {
        for (Object o : args) {
            String plain = (o instanceof BaseComponent[] c ? BaseComponent.toPlainText(c) : String.valueOf(o)).replaceAll("§.", "");
            chat((CommandSender) to).add(plain);
            System.out.println((to == console ? "[console] " : "[chat to " + ((CommandSender) to).getName() + "] ") + plain);
        }
    }

    void toast(Player to, String text) {
        toasts(to).add(text);
        System.out.println("[toast to " + to.getName() + "] " + text);
    }

    Player.Spigot spigot(Object player) {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                chat(player, new Object[] {components});
            }
        };
    }

    boolean permits(boolean op, String permission) {
        // Only true, false, not op and !op are told apart, anything else counting as op; Bukkit
        // also accepts names such as notop, isop and !admin, ignoring spaces and underscores.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    Object whitelist(Map<String, Object> player, Boolean add) {
        UUID id = (UUID) player.get("UniqueId");
        if (add == null) return whitelist.contains(id);
        if (add) whitelist.add(id);
        else whitelist.remove(id);
        System.out.println("[whitelist] " + (add ? "add " : "remove ") + player.getOrDefault("Name", id));
        return null;
    }

    List<Player> playersIn(Object world) {
        return online.stream().filter(p -> p.getWorld() == world).toList();
    }

    // ---- advancements ----

    private Object unsafeCall(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "loadAdvancement" -> {
                if (advancements.containsKey(a[0])) throw new IllegalArgumentException("Advancement " + a[0] + " already exists.");
                // Only the criteria names and the display title, description and show_toast are
                // read, and nothing is saved; Paper parses the whole advancement and writes it
                // into the world's bukkit datapack.
                JsonObject json = JsonParser.parseString((String) a[1]).getAsJsonObject();
                JsonObject display = json.getAsJsonObject("display");
                Advancement adv = Stub.make(this, Advancement.class, "Key", a[0],
                        "Criteria", new ArrayList<>(json.getAsJsonObject("criteria").keySet()),
                        "show_toast", display != null && (!display.has("show_toast") || display.get("show_toast").getAsBoolean()),
                        "title", display == null ? "" : text(display.get("title")),
                        "description", display == null ? "" : text(display.get("description")));
                advancements.put((NamespacedKey) a[0], adv);
                return adv;
            }
            case "removeAdvancement" -> { return advancements.remove(a[0]) != null; }
            default -> { return null; }
        }
    }

    private static String text(JsonElement e) {
        return e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ---- ticks, commands, stop ----

    /** Advances n ticks, running the due sync and async tasks in order on this thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) ticker.tick();
    }

    /** Disables the plug-ins and their tasks. */
    public void stop() {
        LOG.info("Stopping server");
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
    }

    private Player player(String name) {
        return Objects.requireNonNull(getPlayer(name), name + " is not online");
    }

    /** Runs one line of {@link #main}'s input; each but {@code wait} (20 ticks a second, in real time) is followed by a tick. */
    public void run(String line) throws InterruptedException {
        String[] w = line.strip().split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "quit" -> quit(player(w[1]));
            case "op" -> {
                player(w[1]).setOp(true);
                LOG.info("Made " + w[1] + " a server operator");
            }
            case "wait" -> {
                for (long t = Math.round(Double.parseDouble(w[1]) * 20); t > 0; t--) {
                    tick(1);
                    Thread.sleep(50);
                }
                return;
            }
            case "break", "place" -> {
                Player p = player(w[1]);
                Material type = Material.matchMaterial(w[2]);
                Location at = p.getLocation().add(1, 0, 0);
                Block block = Stub.make(this, Block.class, "Type", type,
                        "Location", new Location(at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ()));
                boolean place = w[0].equals("place");
                Cancellable e = place ? new BlockPlaceEvent(block, p) : new BlockBreakEvent(block, p);
                callEvent((Event) e);
                if (!e.isCancelled()) Stub.increment(p, place ? Statistic.USE_ITEM : Statistic.MINE_BLOCK, type, 1);
                LOG.info(w[1] + (place ? " placed " : " broke ") + type.getKey() + " at " + block.getX() + " "
                        + block.getY() + " " + block.getZ() + (e.isCancelled() ? " (cancelled)" : ""));
            }
            case "kill" -> {
                Player p = player(w[1]);
                EntityType type = EntityType.valueOf(w[2].toUpperCase(Locale.ROOT));
                LivingEntity mob = (LivingEntity) spawn(type, p.getLocation().add(1, 0, 0));
                Stub.state(mob).putAll(Map.of("Killer", p, "Health", 0.0));
                callEvent(new EntityDeathEvent(mob, new ArrayList<>()));
                Stub.increment(p, Statistic.KILL_ENTITY, type, 1);
                Stub.increment(p, Statistic.MOB_KILLS, 1);
                LOG.info(w[1] + " killed " + type.getKey());
            }
            case "die" -> {
                Player p = player(w[1]);
                callEvent(new PlayerDeathEvent(p, new ArrayList<>()));
                Stub.increment(p, Statistic.DEATHS, 1);
                LOG.info(w[1] + " died");
            }
            case "walk" -> {
                Player p = player(w[1]);
                int blocks = Integer.parseInt(w[2]);
                Stub.state(p).put("Location", p.getLocation().add(blocks, 0, 0));
                Stub.increment(p, Statistic.WALK_ONE_CM, blocks * 100);
                LOG.info(w[1] + " walked " + blocks + " blocks to x " + p.getLocation().getX());
            }
            default -> {
                if (line.startsWith("/")) dispatchCommand(console, line.substring(1));
                else if (w.length > 1 && w[1].startsWith("/")) dispatchCommand(player(w[0]), line.strip().substring(w[0].length()).strip().substring(1));
                else LOG.warning("Unknown line: " + line);
            }
        }
        tick(1);
    }

    /**
     * {@code StandInServer <plugin jar or dir> [root]}: loads the plug-in, then runs stdin's lines:
     * {@code join|quit|op|die <name>}, {@code break|place <name> <material>}, {@code kill <name> <entity type>},
     * {@code walk <name> <blocks>}, {@code wait <seconds>}, {@code /<command>} (console), {@code <name> /<command>}, {@code stop}.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 1 ? args[1] : "run"));
        server.loadPlugin(Path.of(args[0]));
        server.tick(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            try {
                if (!line.isBlank()) server.run(line);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Could not run '" + line + "'", e);
            }
        }
        server.stop();
    }

    // ---- org.bukkit.Server ----

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] w = commandLine.strip().split("\\s+");
        // Logged for every sender, the console included; Paper logs this line when a player types
        // a command, not in dispatchCommand.
        LOG.info(sender.getName() + " issued server command: /" + commandLine.strip());
        // Only the plug-in's commands under their plugin.yml names are found, with no aliases, no
        // plugin:command form and no vanilla or Bukkit commands, unlike Paper's command map.
        PluginCommand command = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    @Override
    public String getName() { return "Paper"; }

    /**
     * Has the form of Paper's getBukkitVersion; Paper's getVersion names the build and ends with
     * the Minecraft version in parentheses.
     */
    @Override
    public String getVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

    @Override
    public String getMinecraftVersion() { return "1.21.4"; }

    /**
     * Fixed; Paper takes it from the server's max-players setting.
     */
    @Override
    public int getMaxPlayers() { return 20; }

    /**
     * Fixed values; Paper reports measured ticks per second averaged over one, five and fifteen
     * minutes.
     */
    @Override
    public double[] getTPS() { return new double[] {20, 20, 20}; }

    /**
     * Fixed; Paper reports the measured mean milliseconds per tick.
     */
    @Override
    public double getAverageTickTime() { return 5.0; }

    /**
     * A snapshot of who is online now; Paper returns an unmodifiable view that follows later joins
     * and quits.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override
    public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    /**
     * Exact name, ignoring case, only; Paper falls back to the online player whose name starts
     * with the given text, closest in length.
     */
    @Override
    public Player getPlayer(String name) { return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        // A player who never joined gets a new object holding only the UUID, made afresh on each
        // call; Paper keeps one offline player per UUID.
        return p != null ? p : Stub.make(this, OfflinePlayer.class, "UniqueId", id);
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() { return whitelist.stream().map(this::getOfflinePlayer).collect(Collectors.toSet()); }

    @Override
    public List<World> getWorlds() { return List.copyOf(worlds); }

    @Override
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Logger getLogger() { return LOG; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    /**
     * Only advancements loaded through getUnsafe().loadAdvancement are found; Paper also returns
     * vanilla and datapack advancements.
     */
    @Override
    public Advancement getAdvancement(NamespacedKey key) { return advancements.get(key); }

    @Override
    @Deprecated
    public UnsafeValues getUnsafe() { return unsafe; }
}
