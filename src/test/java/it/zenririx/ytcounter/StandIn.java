package it.zenririx.ytcounter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;
import standin.WebApiStandIn;

/**
 * The plug-in in the stand-in server, as the server loads it, in a folder of its own. Its
 * config.yml is stubs/run-config.yml pointed at the stand-in of the web APIs on a free port, or at a
 * closed port when that stand-in is not started.
 */
final class StandIn implements AutoCloseable {

    final Path accounts;
    final File configFile;
    final StandInServer server;
    final StandInServer.Sender console;
    YTCounterPlugin plugin;
    private WebApiStandIn web;

    StandIn(Path folder, boolean withWebApi, boolean placeholderApi) throws IOException {
        accounts = Files.copy(Path.of("stubs/data/accounts.json"), folder.resolve("accounts.json"));
        int port;
        if (withWebApi) {
            web = new WebApiStandIn(0, accounts);
            port = web.getPort();
        } else {
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
        }
        configFile = folder.resolve("plugins/YTCounter/config.yml").toFile();
        Files.createDirectories(configFile.toPath().getParent());
        Files.writeString(configFile.toPath(),
                Files.readString(Path.of("stubs/run-config.yml")).replace("127.0.0.1:8089", "127.0.0.1:" + port));
        server = new StandInServer(folder.toFile(), placeholderApi);
        console = server.console;
    }

    StandIn(Path folder) throws IOException {
        this(folder, true, true);
    }

    /** Sets a key in config.yml as a server owner would. */
    StandIn config(String path, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        config.set(path, value);
        config.save(configFile);
        return this;
    }

    StandIn start() throws Exception {
        plugin = (YTCounterPlugin) server.load(getClass().getClassLoader());
        server.enable();
        return this;
    }

    /** Runs a console line and returns what the console was sent meanwhile. */
    List<String> run(String line) {
        return run(console, line);
    }

    List<String> run(StandInServer.Sender sender, String line) {
        int before = sender.messages().size();
        server.dispatch(sender, line);
        List<String> all = sender.messages();
        return all.subList(before, all.size());
    }

    StandInServer.Sender sender(String... permissions) {
        return server.new Sender("Steve", Set.of(permissions)::contains);
    }

    String papi(String text) {
        return server.setPlaceholders(text);
    }

    /** Waits up to ten seconds for the condition, then fails with the server's log. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out; log:\n" + String.join("\n", server.log()));
    }

    /** Waits until the sender was sent a line holding the text. */
    void awaitMessage(StandInServer.Sender sender, String text) throws InterruptedException {
        await(() -> sender.messages().stream().anyMatch(m -> m.contains(text)));
    }

    @Override
    public void close() {
        server.stop();
        if (web != null) web.stop();
    }
}
