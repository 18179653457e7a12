// Stand-in for a Paper server (refused by the registry): it does the host's part for plug-ins and
// no more. It loads each jar in plugins/ (or a plug-in on the class path, as tests do), gives it
// plugins/<name>/ as its data folder, enables it, prints its log lines, runs runTask tasks on its one
// main thread and reads console lines:
//   <command> [args]   runs a command (or alias) as the console, who holds every permission
//   tab <command line> prints the tab completions of the typed line
//   papi <text>        prints the text with its %placeholders% resolved, as PlaceholderAPI does
//   stop               disables the plug-ins and exits
// Options: --no-papi starts it without PlaceholderAPI; --web-api <port> <data.json> starts the
// stand-in of the platforms' web APIs (WebApiStandIn) first.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private final File pluginsFolder;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<JavaPlugin> javaPlugins = new ArrayList<>();
    /** Command names and aliases, lower case, to the plug-in command they run. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));

    /** The console: prints what it is sent and holds every permission. */
    public final Sender console = new Sender("CONSOLE", permission -> true);

    public StandInServer(File folder, boolean placeholderApi) {
        this.pluginsFolder = new File(folder, "plugins");
        // PlaceholderAPI's part is played by me.clip.placeholderapi.PlaceholderAPI.
        if (placeholderApi) plugins.put("PlaceholderAPI", () -> "PlaceholderAPI");
    }

    /** Loads every jar in plugins/. */
    public void loadJars() throws Exception {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            load(loader, loader.findResource("plugin.yml"));
        }
    }

    /** Loads the plug-in whose plugin.yml the class loader holds. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        return load(loader, loader.getResource("plugin.yml"));
    }

    private JavaPlugin load(ClassLoader loader, URL pluginYml) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader,
                loggerFor(description.getName()));
        description.getCommands().forEach((name, aliases) -> {
            commands.put(name, plugin.getCommand(name));
            aliases.forEach(alias -> commands.putIfAbsent(alias, plugin.getCommand(name)));
        });
        plugins.put(description.getName(), plugin);
        javaPlugins.add(plugin);
        return plugin;
    }

    /** Enables the loaded plug-ins on the main thread. */
    public void enable() {
        onMainThread(() -> {
            for (JavaPlugin plugin : javaPlugins) {
                print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                try {
                    plugin.onEnable();
                } catch (Throwable t) {
                    print("[SEVERE] Error enabling " + plugin.getName() + ": " + t);
                }
            }
            return null;
        });
    }

    /** Disables the plug-ins and stops the main thread. */
    public void stop() {
        onMainThread(() -> {
            for (JavaPlugin plugin : javaPlugins) {
                print("[INFO] Disabling " + plugin.getName());
                try {
                    plugin.onDisable();
                } catch (Throwable t) {
                    print("[SEVERE] Error disabling " + plugin.getName() + ": " + t);
                }
            }
            return null;
        });
        mainThread.shutdown();
    }

    /** Runs a typed command line as the sender; an unknown command is answered as such. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        onMainThread(() -> {
            if (command == null || command.getExecutor() == null) {
                sender.sendMessage(Component.text("Unknown command: " + words[0]));
            } else {
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            return null;
        });
    }

    /** @return the tab completions of a typed command line; a trailing space starts a new word */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null || words.length < 2) return List.of();
        return onMainThread(() -> command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length)));
    }

    /** @return the text with its placeholders resolved, or null without PlaceholderAPI */
    public String setPlaceholders(String text) {
        return plugins.containsKey("PlaceholderAPI") ? PlaceholderAPI.setPlaceholders(null, text) : null;
    }

    /** @return every line printed so far: log lines and what the console was sent */
    public List<String> log() {
        return copy(log);
    }

    private static List<String> copy(List<String> lines) {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        mainThread.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                print("[SEVERE] Task of " + plugin.getName() + " failed: " + t);
            }
        });
    }

    private <T> T onMainThread(Callable<T> work) {
        try {
            return mainThread.submit(work).get();
        } catch (Exception e) {
            print("[SEVERE] " + e.getCause());
            return null;
        }
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** A plug-in logger that prints INFO and above, as Paper's console does. */
    private Logger loggerFor(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        Handler console = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                            + (record.getThrown() == null ? "" : ": " + record.getThrown()));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        console.setLevel(Level.INFO);
        logger.addHandler(console);
        return logger;
    }

    /** A command sender with the given permissions; what it is sent is printed as plain text and kept. */
    public final class Sender implements CommandSender {

        private final String name;
        private final Predicate<String> permissions;
        private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        public Sender(String name, Predicate<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.test(permission);
        }

        @Override
        public void sendMessage(Component message) {
            String text = PlainTextComponentSerializer.plainText().serialize(message);
            messages.add(text);
            print(text);
        }

        /** @return what this sender was sent so far */
        public List<String> messages() {
            return copy(messages);
        }
    }

    public static void main(String[] args) throws Exception {
        boolean placeholderApi = true;
        WebApiStandIn webApi = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-papi")) placeholderApi = false;
            if (args[i].equals("--web-api")) webApi = new WebApiStandIn(Integer.parseInt(args[++i]), Path.of(args[++i]));
        }
        StandInServer server = new StandInServer(new File("."), placeholderApi);
        server.loadJars();
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            line = line.stripLeading().replaceFirst("^/", "");
            if (line.startsWith("tab ")) {
                server.print("Completions: " + server.complete(server.console, line.substring(4)));
            } else if (line.startsWith("papi ")) {
                String text = server.setPlaceholders(line.substring(5));
                server.print(text != null ? text : "PlaceholderAPI is not present.");
            } else if (!line.isBlank()) {
                server.dispatch(server.console, line.strip());
            }
        }
        server.stop();
        if (webApi != null) webApi.stop();
        System.exit(0);
    }
}
