// Stand-in for a Bukkit server with a permissions plug-in behind Vault: it loads one plug-in as a
// server does, then reads console lines: "op NAME", "NAME /command args..." and "stop". Commands
// and runTask tasks run on one main thread, runTaskAsynchronously tasks on worker threads.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server, BukkitScheduler {
    /** Each player's groups, kept by the Vault permission provider. */
    public final Map<String, List<String>> groups = new HashMap<>();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final File root;
    private static final ThreadFactory DAEMONS = task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    };
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(DAEMONS);
    private final Executor workers = Executors.newCachedThreadPool(DAEMONS);
    private final AtomicInteger tasks = new AtomicInteger();

    public StandInServer(File root) {
        this.root = root;
        servicesManager.register(Permission.class, new Permission() {
            @Override
            public boolean playerAddGroup(Player player, String group) {
                groups.computeIfAbsent(player.getName(), name -> new ArrayList<>()).add(group);
                Bukkit.getLogger().info("[Permissions] " + player.getName() + " added to group " + group);
                return true;
            }
        });
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        // Runs as soon as the main thread is free, where Bukkit waits for the next tick. Neither
        // scheduling method checks the plugin argument, while Bukkit rejects tasks from a disabled
        // plug-in.
        schedule(mainThread, task);
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        schedule(workers, task);
    }

    private void schedule(Executor executor, Runnable task) {
        tasks.incrementAndGet();
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                tasks.decrementAndGet();
            }
        });
    }

    /** Waits until every scheduled task, and each task that it scheduled, has run. */
    public void awaitTasks() throws InterruptedException {
        while (tasks.get() > 0) {
            Thread.sleep(10);
        }
    }

    /** Loads the plug-in from a jar or class folder, gives it plugins/NAME/ and enables it. */
    public JavaPlugin load(File plugin) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {plugin.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        // Only usage is read: aliases and permission entries are ignored. A command without usage
        // sends nothing when its executor returns false, where Bukkit sends /NAME.
        description.getCommands().forEach((name, entry) -> commands.put(name, new Command((String) entry.get("usage"))));
        JavaPlugin main = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        new File(root, "plugins").mkdirs();
        main.init(this, new File(root, "plugins/" + description.getName()), description, commands);
        main.onEnable();
        Bukkit.getLogger().info("Enabled " + description.getName() + " v" + description.getVersion());
        return main;
    }

    public StandInPlayer player(String name) {
        return players.computeIfAbsent(name, StandInPlayer::new);
    }

    /** Runs "command args..." (without the slash) as the player on the main thread; its tasks may still run. */
    public StandInPlayer run(String playerName, String commandLine) throws Exception {
        StandInPlayer player = player(playerName);
        String[] words = commandLine.trim().split(" +");
        // The label must match exactly here; Bukkit lowercases it and also resolves aliases.
        Command command = commands.get(words[0]);
        mainThread.submit(() -> {
            if (command == null) {
                player.sendMessage("Unknown command. Type \"/help\" for help.");
            } else {
                command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }).get();
        return player;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        server.load(new File(args[0]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split(" +", 2);
            if (words[0].equals("op") && words.length == 2) {
                server.player(words[1]).op = true;
                Bukkit.getLogger().info("Made " + words[1] + " a server operator");
            } else if (words.length == 2 && words[1].startsWith("/")) {
                server.run(words[0], words[1].substring(1));
            } else if (!words[0].isEmpty()) {
                Bukkit.getLogger().warning("Use: op NAME | NAME /command args... | stop");
            }
        }
    }

    public static class StandInPlayer implements Player {
        public final List<String> messages = new ArrayList<>();
        private final String name;
        public boolean op;

        StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            // Always the offline-mode UUID derived from the name; an online-mode server gives the
            // account's UUID instead.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        /** An op holds every node, as with an undeclared node on a real server. */
        @Override
        public boolean hasPermission(String node) {
            return op;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println("[to " + name + "] " + message);
        }
    }
}
