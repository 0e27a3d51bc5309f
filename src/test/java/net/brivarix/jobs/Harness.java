package net.brivarix.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.brivarix.paper.BrivarixPaperPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.backend.StandInBackend;

/** A stand-in server loading the plug-in from target/classes against a stand-in backend, in a temp root. */
abstract class Harness {

    static final Path SEED = Path.of("stubs/backend/seed.json");
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path root;
    StandInBackend backend;
    StandInServer server;
    BrivarixPaperPlugin plugin;
    /** Every log line since the first load, as {@code LEVEL message}. */
    final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startBackend() throws IOException {
        // REGISTERED is static, so it is cleared before each test; otherwise listeners from
        // earlier tests would be counted.
        HandlerList.REGISTERED.clear();
        // Port 0 takes any free port. The seed file gives the backend its starting state.
        backend = StandInBackend.start(0, SEED);
    }

    @AfterEach
    void stopAll() {
        // server is still null when a test never loaded the plugin.
        if (server != null) server.stop();
        backend.stop();
    }

    /** Writes config.yml: this backend, test-token, 1 s intervals, then {@code section.key: value} overrides. */
    void writeConfig(String... overrides) throws IOException {
        // 1 s intervals make flushes, heartbeats and stat polls happen within a few ticks.
        List<String> lines = new ArrayList<>(List.of("api.url: " + backend.url(), "api.token: test-token",
                "api.flush_interval: 1", "api.heartbeat_interval: 1", "api.stats_poll_interval: 1"));
        // Overrides come after the defaults. A repeated key replaces the default's value but keeps
        // its first-seen position.
        lines.addAll(List.of(overrides));
        Map<String, Map<String, String>> cfg = new LinkedHashMap<>();
        for (String kv : lines) {
            // Each line must be "section.key: value". The split is at the first dot and the first
            // ": ", so a line without either throws.
            int dot = kv.indexOf('.');
            int colon = kv.indexOf(": ");
            cfg.computeIfAbsent(kv.substring(0, dot), k -> new LinkedHashMap<>())
                    .put(kv.substring(dot + 1, colon), kv.substring(colon + 2));
        }
        StringBuilder yaml = new StringBuilder();
        // Writes two-level YAML. Values go in raw, so '' stays an empty YAML string.
        cfg.forEach((section, keys) -> {
            yaml.append(section).append(":\n");
            keys.forEach((k, v) -> yaml.append("  ").append(k).append(": ").append(v).append('\n'));
        });
        Path file = root.resolve("plugins/Brivarix/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    /** Stops the current server, then starts a new one on the same root that loads the plug-in; one tick. */
    void load(String... overrides) throws Exception {
        if (server != null) server.stop();
        writeConfig(overrides);
        server = new StandInServer(root);
        // The log is collected across reloads so a test can check messages from any load.
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                log.add(r.getLevel() + " " + r.getMessage());
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        // The plugin comes from target/classes, so the main classes must be compiled before these
        // tests run.
        plugin = (BrivarixPaperPlugin) server.loadPlugin(Path.of("target/classes"));
        server.tick(1);
    }

    void run(String... lines) throws InterruptedException {
        for (String line : lines) server.run(line);
    }

    /** Runs a player's command plus the ticks of its async call and main-thread answer; the player's chat. */
    List<String> command(Player p, String line) {
        server.dispatchCommand(p, line);
        server.tick(2);
        return StandInServer.chat(p);
    }

    /**
     * Throws on an empty list.
     */
    static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    JsonObject state() throws Exception {
        HttpRequest get = HttpRequest.newBuilder(URI.create(backend.url() + "/admin/state")).build();
        return JsonParser.parseString(HTTP.send(get, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    /** The backend's entry under {@code key} for this player. */
    JsonObject of(String key, Player p) throws Exception {
        // Null when the backend has no entry for this player.
        return state().getAsJsonObject(key).getAsJsonObject(p.getUniqueId().toString());
    }

    /** Each member of the (lenient) JSON {@code expected} equals the one in {@code actual}. */
    static void assertHas(String expected, JsonObject actual) {
        // Only keys present in expected are compared; extra members of actual are ignored. A key
        // missing from actual compares against null.
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(expected).getAsJsonObject().entrySet()) {
            assertEquals(e.getValue(), actual.get(e.getKey()), e.getKey());
        }
    }
}
