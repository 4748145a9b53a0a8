// Stand-in for a Minecraft server: loads one plugin from its plugin.yml, keeps a flat world and its
// players, runs tasks on the ticks it is told to advance, fires events and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

import standin.StandInWorld.StandInBlock;

public class StandInServer implements Server, PluginManager, ScoreboardManager {
    private final File root;
    private final PrintStream out;
    private final StandInWorld world = new StandInWorld();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("console", message); }

        @Override
        public boolean hasPermission(String permission) { return true; }
    };
    private JavaPlugin plugin;
    private long tick;

    private record Registered(EventPriority priority, Listener listener, Method method) {}

    private static final class Task implements BukkitTask {
        private final Runnable run;
        private final long period;
        private long due;
        private boolean cancelled;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    /** A server whose plugins keep their data under root/plugins/, printing to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Starts a server in this folder with the plugin jar named first, then reads console lines until "stop". */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.handle(line);
        }
        server.disable();
    }

    /** Loads the plugin from a jar or classes folder as a server does, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> declared = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, entry) -> {
            PluginCommand command = new PluginCommand();
            declared.put(label, command);
            commands.put(label, command);
            Object aliases = entry == null ? null : entry.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commands.put(alias.toString(), command);
            }
        });
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) { print(name, record.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), logger, declared);
        plugin.onEnable();
    }

    /**
     * Only onDisable runs here; Bukkit also cancels the plugin's scheduled tasks and unregisters
     * its listeners, but here they keep firing on later ticks and events.
     */
    public void disable() { plugin.onDisable(); }

    /** One console line: a verb of the stand-in, or else a command typed at the console. */
    public void handle(String line) {
        String[] a = line.trim().split(" +");
        try {
            switch (a[0]) {
                case "" -> { }
                // Joining, respawning and game mode changes fire no events here, unlike a real
                // server, and respawn only restores health without moving the player.
                case "join" -> players.put(a[1], new StandInPlayer(this, a[1], location(a, 2)));
                case "op" -> player(a[1]).op = true;
                case "gamemode" -> player(a[1]).gameMode = GameMode.valueOf(a[2].toUpperCase());
                case "respawn" -> player(a[1]).health = 20;
                case "as" -> dispatch(player(a[1]), line.trim().split(" +", 3)[2]);
                case "tab" -> out.println("tab: " + complete(line.stripLeading().substring(4)));
                case "move" -> {
                    StandInPlayer player = player(a[1]);
                    Location from = player.getLocation(), to = location(a, 2);
                    player.at = to;
                    if (call(new PlayerMoveEvent(player, from, to)).isCancelled()) player.at = from;
                }
                case "break" -> {
                    StandInBlock block = block(a, 2);
                    // A broken block just turns to air here, with no drops.
                    if (!call(new BlockBreakEvent(block, player(a[1]))).isCancelled()) world.set(block, Material.AIR);
                }
                case "click" -> call(new PlayerInteractEvent(player(a[1]), block(a, 2)));
                case "place" -> {
                    StandInBlock block = block(a, 2);
                    Material type = material(a[5]);
                    // The block below is always taken as the one placed against, where a real
                    // server uses the clicked face.
                    StandInBlock against = world.getBlockAt(block.x(), block.y() - 1, block.z());
                    if (!call(new BlockPlaceEvent(against, player(a[1]))).isCancelled()) world.set(block, type);
                }
                case "setblock" -> world.set(block(a, 1), material(a[4]));
                case "tick" -> tick(Integer.parseInt(a[1]));
                case "show" -> player(a[1]).show();
                default -> dispatch(console, line.trim());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("bad line: " + line + " (" + e.getMessage() + ")");
        }
    }

    void print(String who, String message) {
        out.println("[" + who + "] " + message.replaceAll(ChatColor.COLOR_CHAR + ".", ""));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("unknown player " + name);
        return player;
    }

    private Location location(String[] a, int i) {
        return new Location(world, Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private StandInBlock block(String[] a, int i) { return (StandInBlock) location(a, i).getBlock(); }

    private static Material material(String name) {
        Material type = Material.getMaterial(name.toUpperCase());
        if (type == null || !type.isBlock()) throw new IllegalArgumentException("unknown block " + name);
        return type;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the plugin offers for the last word of line; a trailing space starts an empty word. */
    private List<String> complete(String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.due != tick) continue;
                task.run.run();
                if (task.period > 0) task.due += task.period;
                else task.cancelled = true;
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    /** Hands the event to the registered handlers that take its type, LOWEST priority first. */
    private <T extends Event> T call(T event) {
        for (Registered handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A handler's exception stops the remaining handlers and leaves this call, and
                // handle does not catch it; Bukkit logs it and goes on to the next handler.
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    @Override
    public BukkitTask schedule(Runnable run, long delay, long period) {
        Task task = new Task(run, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, inherited ones included, are found here; Bukkit also registers the
        // listener class's own non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) handlers.add(new Registered(annotation.priority(), listener, method));
        }
        handlers.sort(Comparator.comparing(Registered::priority));
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return players.values(); }

    @Override
    public int broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public ScoreboardManager getScoreboardManager() { return this; }

    @Override
    public Scoreboard getNewScoreboard() { return new StandInBoard(); }
}
