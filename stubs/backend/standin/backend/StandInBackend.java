// Stand-in for the Brivarix web API: an in-memory HTTP server seeded from a JSON file.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Serves the plugin API under {@code /api/v1/plugin/} (bearer token from the seed)
 * and everything it holds at {@code GET /admin/state}.
 */
public final class StandInBackend {

    private static final String API = "/api/v1/plugin/";

    private final HttpServer server;
    private final JsonObject seed;
    private JsonObject state = new JsonObject();

    private StandInBackend(HttpServer server, JsonObject seed) {
        this.server = server;
        this.seed = seed;
        for (String k : new String[] {"stats", "players", "stat_snapshots", "runtime_snapshots", "linked", "events"}) {
            state.add(k, new JsonObject());
        }
        for (String k : new String[] {"heartbeats", "unlocks", "used_codes", "quest_progress", "quest_completions"}) {
            state.add(k, new JsonArray());
        }
        for (JsonElement e : arr(seed, "linked")) {
            obj(state, "linked").add(str(e, "uuid"), e.getAsJsonObject().get("account"));
        }
        JsonArray whitelist = arr(seed, "whitelist").deepCopy();
        whitelist.forEach(e -> e.getAsJsonObject().addProperty("acked", false));
        state.add("whitelist", whitelist);
    }

    /** Starts a server on 127.0.0.1 ({@code port} 0 picks a free port) with the given seed. */
    public static StandInBackend start(int port, Path seed) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInBackend backend = new StandInBackend(server,
                JsonParser.parseString(Files.readString(seed)).getAsJsonObject());
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        Path seed = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--seed")) seed = Path.of(args[i + 1]);
        }
        System.out.println(start(port, seed).url());
    }

    /** An answer other than 200, without a body. */
    private static final class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        int code = 200;
        JsonElement out = null;
        if (path.startsWith(API)
                && !("Bearer " + seed.get("token").getAsString()).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        } else {
            JsonObject next = state.deepCopy();
            try {
                String route = ex.getRequestMethod() + " " + (path.startsWith(API) ? path.substring(API.length()) : path);
                JsonObject in = route.startsWith("POST ")
                        ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : null;
                out = route(route, next, in, query(ex.getRequestURI().getRawQuery()));
                state = next;
            } catch (Status s) {
                code = s.code;
            } catch (RuntimeException e) {
                code = 400;
            }
        }
        if (code != 200) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private JsonElement route(String route, JsonObject s, JsonObject in, Map<String, String> q) {
        JsonObject out = new JsonObject();
        switch (route) {
            case "POST stats" -> {
                for (JsonElement p : arr(in, "players")) obj(s, "players").addProperty(str(p, "uuid"), str(p, "username"));
                for (JsonElement e : arr(in, "events")) {
                    String player = str(e, "player_uuid");
                    if (!obj(s, "stats").has(player)) obj(s, "stats").add(player, new JsonObject());
                    JsonObject totals = obj(obj(s, "stats"), player);
                    String type = str(e, "event_type");
                    long value = e.getAsJsonObject().get("value").getAsLong();
                    totals.addProperty(type, (totals.has(type) ? totals.get(type).getAsLong() : 0) + value);
                }
                for (JsonElement e : arr(in, "stat_snapshots")) {
                    obj(s, "stat_snapshots").add(str(e, "player_uuid"), e.getAsJsonObject().getAsJsonObject("stats"));
                }
                for (JsonElement e : arr(in, "runtime_snapshots")) obj(s, "runtime_snapshots").add(str(e, "player_uuid"), e);
            }
            case "POST heartbeat" -> arr(s, "heartbeats").add(in);
            case "POST advancements/unlock" -> {
                for (JsonElement e : arr(in, "unlocks")) {
                    String player = str(e, "player_uuid");
                    String slug = str(e, "slug");
                    if (find(arr(s, "unlocks"), "player_uuid", player, "slug", slug) != null) continue;
                    JsonObject a = find(arr(seed, "achievements"), "slug", slug);
                    if (a == null) {
                        a = new JsonObject();
                        a.addProperty("slug", slug);
                        a.addProperty("name", slug);
                        a.addProperty("native_toast", false);
                    }
                    a = a.deepCopy();
                    a.addProperty("player_uuid", player);
                    a.add("username", e.getAsJsonObject().get("username"));
                    a.add("timestamp", e.getAsJsonObject().get("timestamp"));
                    a.addProperty("shown", false);
                    arr(s, "unlocks").add(a);
                }
            }
            case "POST advancements/unshown" -> out.add("unlocks", pending(arr(s, "unlocks"), "shown", players(in)));
            case "POST advancements/shown" -> {
                for (JsonElement e : arr(in, "shown")) {
                    JsonObject u = find(arr(s, "unlocks"), "player_uuid", str(e, "player_uuid"), "slug", str(e, "slug"));
                    if (u != null) u.addProperty("shown", true);
                }
            }
            case "GET whitelist/pending" -> out.add("actions", pending(arr(s, "whitelist"), "acked", null));
            case "POST whitelist/ack" -> {
                for (JsonElement id : arr(in, "ids")) {
                    JsonObject a = find(arr(s, "whitelist"), "id", id.getAsString());
                    if (a != null) a.addProperty("acked", true);
                }
            }
            case "POST verify" -> {
                String code = str(in, "code");
                String uuid = str(in, "uuid");
                JsonObject c = find(arr(seed, "codes"), "code", code);
                if (c == null || arr(s, "used_codes").contains(in.get("code"))) throw new Status(404);
                if (c.has("expired") && c.get("expired").getAsBoolean()) throw new Status(410);
                JsonObject linked = obj(s, "linked");
                if (linked.has(uuid) && !linked.get(uuid).equals(c.get("account"))) throw new Status(409);
                linked.add(uuid, c.get("account"));
                arr(s, "used_codes").add(code);
            }
            case "POST events" -> {
                JsonArray acked = new JsonArray();
                for (JsonElement e : arr(in, "events")) {
                    String id = str(e, "event_id");
                    acked.add(id);
                    if (obj(s, "events").has(id)) continue;
                    obj(s, "events").add(id, e);
                    count(s, e.getAsJsonObject());
                }
                out.add("acked_event_ids", acked);
                out.add("manifest_version", seed.getAsJsonObject("manifest").get("version"));
            }
            case "GET events/manifest" -> {
                JsonObject manifest = seed.getAsJsonObject("manifest");
                if (str(manifest, "version").equals(q.get("if_version"))) throw new Status(304);
                return manifest;
            }
            case "GET quests/board" -> {
                String player = Objects.requireNonNull(q.get("player_uuid"));
                out.addProperty("verified", obj(s, "linked").has(player));
                JsonArray daily = new JsonArray();
                JsonArray weekly = new JsonArray();
                for (JsonElement e : arr(seed, "quests")) {
                    JsonObject quest = e.getAsJsonObject();
                    JsonObject p = find(arr(s, "quest_progress"), "player_uuid", player,
                            "quest_id", str(quest, "id"), "period_start", period(quest));
                    long progress = p == null ? 0 : p.get("progress").getAsLong();
                    JsonObject line = new JsonObject();
                    for (String k : new String[] {"slug", "name", "description"}) line.add(k, quest.get(k));
                    line.addProperty("progress", progress);
                    line.add("target", quest.get("target"));
                    line.addProperty("completed", progress >= quest.get("target").getAsLong());
                    line.add("reward_xp", quest.get("reward_xp"));
                    ("daily".equals(str(quest, "type")) ? daily : weekly).add(line);
                }
                out.add("daily", daily);
                if ("true".equals(q.get("include_weekly"))) out.add("weekly", weekly);
            }
            case "POST quests/completions" -> out.add("completions", pending(arr(s, "quest_completions"), "seen", players(in)));
            case "POST quests/seen" -> {
                for (JsonElement e : arr(in, "items")) {
                    JsonObject c = find(arr(s, "quest_completions"), "player_uuid", str(e, "player_uuid"),
                            "quest_id", str(e, "quest_id"), "period_start", str(e, "period_start"));
                    if (c != null) c.addProperty("seen", true);
                }
            }
            case "GET /admin/state" -> {
                return s;
            }
            default -> throw new Status(404);
        }
        return out;
    }

    /** Counts a new event toward each matching quest of the current period. */
    private void count(JsonObject s, JsonObject event) {
        String player = str(event, "player_uuid");
        JsonObject payload = event.get("payload") instanceof JsonObject p ? p : new JsonObject();
        for (JsonElement e : arr(seed, "quests")) {
            JsonObject quest = e.getAsJsonObject();
            JsonObject match = quest.has("match") ? quest.getAsJsonObject("match") : new JsonObject();
            if (!str(quest, "event").equals(str(event, "type"))
                    || !match.entrySet().stream().allMatch(m -> m.getValue().equals(payload.get(m.getKey())))) {
                continue;
            }
            String period = period(quest);
            JsonObject p = find(arr(s, "quest_progress"), "player_uuid", player,
                    "quest_id", str(quest, "id"), "period_start", period);
            if (p == null) {
                p = new JsonObject();
                p.addProperty("player_uuid", player);
                p.add("quest_id", quest.get("id"));
                p.addProperty("period_start", period);
                p.addProperty("progress", 0);
                arr(s, "quest_progress").add(p);
            }
            long target = quest.get("target").getAsLong();
            long progress = p.get("progress").getAsLong();
            if (progress >= target) continue;
            p.addProperty("progress", ++progress);
            if (progress < target) continue;
            JsonObject c = new JsonObject();
            c.addProperty("player_uuid", player);
            c.add("quest_id", quest.get("id"));
            c.addProperty("period_start", period);
            c.addProperty("completed_at", Instant.now().getEpochSecond());
            for (String k : new String[] {"slug", "type", "name", "description", "icon", "reward_xp"}) c.add(k, quest.get(k));
            c.addProperty("seen", false);
            arr(s, "quest_completions").add(c);
        }
    }

    /** Today's UTC date for a daily quest, this week's Monday for a weekly one. */
    private static String period(JsonObject quest) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return ("weekly".equals(str(quest, "type")) ? today.with(DayOfWeek.MONDAY) : today).toString();
    }

    /** Items whose {@code flag} is false, of the given players (all when null). */
    private static JsonArray pending(JsonArray items, String flag, Set<String> players) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            if (!e.getAsJsonObject().get(flag).getAsBoolean()
                    && (players == null || players.contains(str(e, "player_uuid")))) {
                out.add(e);
            }
        }
        return out;
    }

    private static Set<String> players(JsonObject in) {
        Set<String> out = new HashSet<>();
        arr(in, "player_uuids").forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /** The first object whose fields equal the given key/value pairs, or null. */
    private static JsonObject find(JsonArray items, String... kv) {
        outer:
        for (JsonElement e : items) {
            for (int i = 0; i < kv.length; i += 2) {
                JsonElement v = e.getAsJsonObject().get(kv[i]);
                if (v == null || !v.getAsString().equals(kv[i + 1])) continue outer;
            }
            return e.getAsJsonObject();
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.getAsJsonObject(key);
    }

    private static String str(JsonElement o, String key) {
        return o.getAsJsonObject().get(key).getAsString();
    }
}
