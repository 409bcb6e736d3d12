// Stand-in for the game server: players, worlds, commands, scheduler and plug-in loading, with no game behind them.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private record Task(long due, long order, Runnable work) {}

    private final File directory;
    private final Consumer<String> out;
    private final List<String> log = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
    private long currentTick;
    private long taskCount;

    private final CommandSender console = new CommandSender() {
        public String getName() { return "console"; }
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(String message) { print("[console] " + message); }
    };

    /**
     * Plug-ins keep their data under directory/plugins; every printed line goes to out (null
     * prints nothing) and is kept for getLog. The new server becomes the one Bukkit hands on to.
     */
    public Server(File directory, Consumer<String> out) {
        this.directory = directory;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Prints one line without colour codes. */
    public void print(String line) {
        String plain = ChatColor.stripColor(line);
        log.add(plain);
        if (out != null) out.accept(plain);
    }

    public List<String> getLog() { return log; }

    /** Reads plugin.yml through the loader, creates the main class, registers its commands and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<?, ?> yaml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found");
            yaml = map(new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        Constructor<?> constructor = Class.forName(description.getMain(), true, loader).getDeclaredConstructor();
        JavaPlugin plugin = (JavaPlugin) constructor.newInstance();
        plugin.init(this, description, loader, new File(directory, "plugins/" + description.getName()));
        map(yaml.get("commands")).forEach((name, declared) -> commands.put(String.valueOf(name).toLowerCase(),
                new PluginCommand(String.valueOf(name), Objects.toString(map(declared).get("usage"), "/<command>"), plugin)));
        map(yaml.get("permissions")).forEach((name, declared) -> {
            if (Boolean.TRUE.equals(map(declared).get("default"))) defaultPermissions.add(String.valueOf(name));
        });
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    private static Map<?, ?> map(Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    /** Disables every plug-in, once each. */
    public void shutdown() {
        plugins.forEach(pluginManager::disablePlugin);
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public boolean isDefaultPermission(String permission) { return defaultPermissions.contains(permission); }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public CommandSender getConsoleSender() { return console; }

    /** The player of that name, online or not, made on first use. */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(this, name));
    }

    public Player join(String name) {
        Player player = player(name);
        player.setOnline(true);
        player.setLocation(new Location(world("world"), 0, 64, 0));
        print(player.getName() + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        print(player.getName() + " left");
    }

    public Player getPlayer(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID uuid) {
        return getOfflinePlayer(uuid) instanceof Player player && player.isOnline() ? player : null;
    }

    /** The Player when known; for a UUID never seen, one with no name. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(uuid)) return player;
        }
        return new OfflinePlayer() {
            public UUID getUniqueId() { return uuid; }
            public String getName() { return null; }
            public boolean isOnline() { return false; }
        };
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** The world of that name, made on first use. */
    public World world(String name) {
        return worlds.computeIfAbsent(name, key -> new World(this, name));
    }

    /** Null for a world that does not exist yet. */
    public World getWorld(String name) { return worlds.get(name); }

    public void broadcastMessage(String message) {
        getOnlinePlayers().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
    }

    /** Runs "name args..." through the command's executor; a false answer sends its usage. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            print("Unknown command: " + commandLine);
            return false;
        }
        CommandExecutor executor = command.getExecutor();
        if (executor == null || !executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
        return true;
    }

    /** Completions for a partly typed line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.stripLeading().split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        if (completer == null || words.length < 2) return List.of();
        return completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Queues work for delay ticks from now; at least the next tick. */
    public void runTaskLater(Runnable work, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), taskCount++, work));
    }

    /** Advances the clock tick by tick, running each task when its tick comes. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            while (!tasks.isEmpty() && tasks.peek().due <= currentTick) {
                tasks.poll().work.run();
            }
        }
    }
}
