/*
 * Wraps the plugin HTTP API. Each public method turns domain records into private snake_case wire
 * records, serialises them with one shared Gson and sends them through a single HttpTransport
 * built at construction. It then maps the status code to a boolean, enum, list or Optional instead
 * of throwing. The three push calls (stats batch, heartbeat, advancement unlocks) retry up to
 * MAX_ATTEMPTS times on any failure other than a 4xx, waiting inside the call between attempts.
 * The fetch, acknowledge and verify calls make a single attempt. Fetched quest completions and
 * advancement unlocks have matching mark calls that take the same record types back, and whitelist
 * action ids go back through ackWhitelist.
 */
package net.brivarix.common.api;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.brivarix.common.BuildInfo;
import net.brivarix.common.advancements.AdvancementUnlock;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.http.HttpTransport;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.ServerHealth;
import net.brivarix.common.quests.QuestBoard;
import net.brivarix.common.quests.QuestCompletion;
import net.brivarix.common.whitelist.WhitelistAction;
import net.brivarix.libs.gson.Gson;
import net.brivarix.libs.gson.GsonBuilder;

/**
 * Client for the plugin HTTP API. Request failures are logged and
 * reported through return values rather than thrown.
 */
public class ApiClient {

    /**
     * Attempt cap shared by sendBatch, sendHeartbeat and sendUnlocks. With 3, a call that keeps
     * failing sends three times and sleeps twice, because no sleep follows the last attempt.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Read at construction for the API base URL and token. It is read again on every call for
     * debugLogging, which decides whether quiet failures are logged at all.
     */
    private final BrivarixConfig config;
    private final PluginLogger logger;
    private final HttpTransport transport;
    private final Gson gson;

    /**
     * Default path: a fresh HttpClient whose only customisation is the connect timeout taken from
     * HttpTransport.CONNECT_TIMEOUT.
     */
    public ApiClient(BrivarixConfig config, PluginLogger logger) {
        this(config, logger,
                HttpClient.newBuilder().connectTimeout(HttpTransport.CONNECT_TIMEOUT).build());
    }

    /** Lets the caller supply its own {@link HttpClient}. */
    ApiClient(BrivarixConfig config, PluginLogger logger, HttpClient http) {
        this.config = config;
        this.logger = logger;
        // Base URL and token are captured here once and not re-read later. The third argument is
        // the string Brivarix-Plugin/ followed by BuildInfo.version().
        this.transport = new HttpTransport(config.apiBaseUrl(), config.apiToken(),
                "Brivarix-Plugin/" + BuildInfo.version(), http);
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * Sends a batch of stat events, player identities, and optional
     * cumulative stat snapshots to POST /api/v1/plugin/stats.
     * Makes up to 3 attempts, backing off between them, on 5xx / IO
     * failures. 4xx responses are not retried.
     */
    public boolean sendBatch(List<StatEvent> events,
                             List<PlayerIdentity> players,
                             List<StatSnapshot> snapshots,
                             List<RuntimeSnapshot> runtimeSnapshots) {
        // Nothing to send returns true without a request; players are not checked, so identities
        // alone never trigger a POST. events and players must be non-null, while the two snapshot
        // lists may be null.
        if (events.isEmpty()
                && (snapshots == null || snapshots.isEmpty())
                && (runtimeSnapshots == null || runtimeSnapshots.isEmpty())) return true;

        // Identities travel with every batch alongside the events; each wire record's component
        // names become the JSON keys.
        List<WirePlayer> wirePlayers = players.stream().map(WirePlayer::from).toList();
        List<WireEvent> wireEvents = events.stream().map(WireEvent::from).toList();
        // A null snapshot list becomes an empty list, so the envelope always carries
        // stat_snapshots and runtime_snapshots as arrays rather than dropping the keys.
        List<WireSnapshot> wireSnapshots = snapshots == null
                ? List.of()
                : snapshots.stream().map(WireSnapshot::from).toList();
        List<WireRuntime> wireRuntime = runtimeSnapshots == null
                ? List.of()
                : runtimeSnapshots.stream().map(WireRuntime::from).toList();
        Envelope envelope = new Envelope(wirePlayers, wireEvents, wireSnapshots, wireRuntime);
        // Serialised once before the loop so every retry sends the identical body.
        String body = gson.toJson(envelope);

        // Each attempt ends in success, a terminal 4xx, or a logged failure followed by a backoff
        // before the next try.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpRequest req = transport.request(ENDPOINT_STATS)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                HttpResponse<String> res = transport.send(req);
                // Any 2xx counts as delivered; the debug line reports only the event count, not
                // the snapshots.
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    if (config.debugLogging()) {
                        logger.debug("Sent " + events.size() + " events (attempt " + attempt + ")");
                    }
                    return true;
                }
                // 401 and 403 are tested before the general 4xx branch because they also fall in
                // 400–499 and need the token-specific message.
                if (res.statusCode() == 401 || res.statusCode() == 403) {
                    logger.warn("Ingest rejected authentication (HTTP " + res.statusCode()
                            + "). Check api.token in config.yml — the batch has been dropped.");
                    return false; // not retryable: the bearer token is wrong
                }
                // Other 4xx codes drop the batch at once, since resending the same body would get
                // the same answer. Up to 200 characters of the response body go into the warning.
                if (res.statusCode() >= 400 && res.statusCode() < 500) {
                    logger.warn("Ingest rejected batch (HTTP " + res.statusCode()
                            + "): " + trimBody(res.body()) + ". Dropping.");
                    return false; // not retryable: payload problem
                }
                // Reached for 5xx and any other status that is neither 2xx nor 4xx, such as 3xx;
                // the loop continues to the backoff and the next attempt.
                logger.warn("Ingest returned HTTP " + res.statusCode()
                        + " on attempt " + attempt + ". Backing off.");
            } catch (Exception e) {
                // Any exception while building or sending the request is handled like a 5xx:
                // logged and retried, never rethrown.
                logger.warn("Ingest request failed on attempt " + attempt + ": " + e.getMessage());
            }
            // No sleep after the final attempt, so a fully failing call waits backoffMs(1), then
            // backoffMs(2), then returns false.
            if (attempt < MAX_ATTEMPTS) {
                HttpTransport.sleep(HttpTransport.backoffMs(attempt));
            }
        }
        // Only the event count is reported, even when the dropped batch also held snapshots.
        logger.warn("Dropped " + events.size() + " events after " + MAX_ATTEMPTS + " failed attempts.");
        return false;
    }

    /**
     * Outcome of verifyPlayer, which tests status codes in this order: 2xx, then 410 or 404, then
     * 409, otherwise the transient case.
     */
    public enum VerifyResult {
        /** Server returned 2xx — code accepted, account linked. */
        LINKED,
        /** 410 or 404 — code expired or not found. */
        INVALID_OR_EXPIRED,
        /** 409 Conflict — this uuid is already linked to a different account. */
        ALREADY_LINKED_ELSEWHERE,
        /** Network/5xx/unexpected response. */
        TRANSIENT_ERROR,
    }

    /**
     * Declared after its first use in sendBatch; as a static final constant it is initialised with
     * the class, so the order has no effect.
     */
    private static final String ENDPOINT_STATS = "/api/v1/plugin/stats";

    /**
     * POST a heartbeat with current server health. Returns true on 2xx.
     * Makes up to 3 attempts on 5xx / IO failures; 4xx responses are not retried.
     */
    public boolean sendHeartbeat(Heartbeat h) {
        // A null player list stays null so Gson leaves the players key out of the JSON, while an
        // empty list is sent as []. Each ping carries its UUID as a string.
        List<WirePlayerPing> wirePlayers = h.players() == null
                ? null
                : h.players().stream()
                        .map(p -> new WirePlayerPing(p.uuid().toString(), p.name(), p.pingMs()))
                        .toList();
        // sampled_at is the current time in whole epoch seconds, e.g. 12_345 ms truncates to 12.
        // The boxed metrics may be null and are then omitted from the body.
        WireHeartbeat wire = new WireHeartbeat(
                System.currentTimeMillis() / 1000L,
                h.playersOnline(), h.playersMax(),
                h.tps1m(), h.tps5m(), h.tps15m(), h.mspt(),
                h.uptimeSeconds(), h.memUsedMb(), h.memMaxMb(),
                h.mcVersion(), h.platform(), h.pluginVersion(),
                wirePlayers, h.telemetryEnabled());
        // Built once and reused unchanged for every attempt.
        String body = gson.toJson(wire);
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpRequest req = transport.request("/api/v1/plugin/heartbeat")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                HttpResponse<String> res = transport.send(req);
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    if (config.debugLogging()) {
                        logger.debug("Heartbeat sent: " + h.playersOnline() + " online (attempt " + attempt + ")");
                    }
                    return true;
                }
                // Auth failures warn and stop at once, checked ahead of the 4xx range they belong
                // to.
                if (res.statusCode() == 401 || res.statusCode() == 403) {
                    logger.warn("Heartbeat rejected authentication (HTTP " + res.statusCode()
                            + "). Check api.token in config.");
                    return false;
                }
                // Other 4xx responses end the call quietly, logged only when debugLogging is on,
                // unlike sendBatch, which always warns.
                if (res.statusCode() >= 400 && res.statusCode() < 500) {
                    if (config.debugLogging()) logger.debug("Heartbeat rejected (HTTP " + res.statusCode() + "): " + trimBody(res.body()));
                    return false;
                }
                // 5xx and other unexpected statuses always warn and fall through to the backoff.
                logger.warn("Heartbeat returned HTTP " + res.statusCode() + " on attempt " + attempt + ".");
            } catch (Exception e) {
                // Exceptions are logged only in debug mode, so with an unreachable API a heartbeat
                // fails without any warning.
                if (config.debugLogging()) logger.debug("Heartbeat request failed on attempt " + attempt + ": " + e.getMessage());
            }
            if (attempt < MAX_ATTEMPTS) {
                HttpTransport.sleep(HttpTransport.backoffMs(attempt));
            }
        }
        // All attempts failed; unlike sendBatch, no summary line is logged.
        return false;
    }

    /**
     * Snapshot of the host server's performance and version info, sent
     * with every heartbeat.
     */
    public record Heartbeat(
            int playersOnline, int playersMax,
            Double tps1m, Double tps5m, Double tps15m, Double mspt,
            Long uptimeSeconds,
            Integer memUsedMb, Integer memMaxMb,
            String mcVersion, String platform, String pluginVersion,
            List<ServerHealth.PlayerPing> players,
            // whether telemetry is enabled on this server
            boolean telemetryEnabled) {}

    /**
     * POST {@code /api/v1/plugin/heartbeat} request body. Null fields are
     * left out of the serialised JSON.
     */
    private record WireHeartbeat(
            long sampled_at,
            int players_online,
            int players_max,
            Double tps_1m,
            Double tps_5m,
            Double tps_15m,
            Double mspt,
            Long uptime_seconds,
            Integer mem_used_mb,
            Integer mem_max_mb,
            String mc_version,
            String platform,
            String plugin_version,
            List<WirePlayerPing> players,
            boolean telemetry_enabled
    ) {}

    /**
     * One online player's ping entry inside the heartbeat players array.
     */
    private record WirePlayerPing(
            String uuid,
            String name,
            int ping_ms
    ) {}

    /**
     * POST {@code /api/v1/plugin/advancements/unlock} with a batch of
     * UUID-keyed unlocks. Returns true on 2xx (or when there is nothing
     * to send).
     */
    public boolean sendUnlocks(List<UnlockEvent> unlocks) {
        // unlocks must be non-null; an empty list skips the request and reports success.
        if (unlocks.isEmpty()) return true;
        List<WireUnlock> wire = unlocks.stream().map(WireUnlock::from).toList();
        // Wrapped as {"unlocks":[...]}, each item holding player_uuid, username, slug and
        // timestamp.
        String body = gson.toJson(new UnlockEnvelope(wire));

        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpRequest req = transport.request("/api/v1/plugin/advancements/unlock")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                HttpResponse<String> res = transport.send(req);
                // On success the debug line also includes up to 200 characters of the response
                // body.
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    if (config.debugLogging()) {
                        logger.debug("Sent " + unlocks.size() + " unlocks (attempt " + attempt + "): " + trimBody(res.body()));
                    }
                    return true;
                }
                // Same order as sendBatch: 2xx, then auth, then the rest of 4xx. Only 5xx, other
                // statuses and exceptions are retried.
                if (res.statusCode() == 401 || res.statusCode() == 403) {
                    logger.warn("Unlock POST rejected authentication (HTTP " + res.statusCode() + "). Dropping.");
                    return false;
                }
                if (res.statusCode() >= 400 && res.statusCode() < 500) {
                    logger.warn("Unlock POST rejected (HTTP " + res.statusCode() + "): " + trimBody(res.body()) + ". Dropping.");
                    return false;
                }
                logger.warn("Unlock POST returned HTTP " + res.statusCode() + " on attempt " + attempt + ".");
            } catch (Exception e) {
                logger.warn("Unlock request failed on attempt " + attempt + ": " + e.getMessage());
            }
            if (attempt < MAX_ATTEMPTS) {
                HttpTransport.sleep(HttpTransport.backoffMs(attempt));
            }
        }
        return false;
    }

    /**
     * Top-level JSON object for the unlock POST.
     */
    private record UnlockEnvelope(List<WireUnlock> unlocks) {}

    /**
     * Pulls the server-side quest completions for the given players. Callers
     * acknowledge them via {@link #markQuestCompletionsSeen}.
     *
     * <p>Returns an empty list (rather than throwing) on network/4xx/5xx
     * failures.
     */
    public List<QuestCompletion> fetchQuestCompletions(List<UUID> playerUuids) {
        // Null or empty input returns an empty immutable list without a request.
        if (playerUuids == null || playerUuids.isEmpty()) return List.of();
        List<String> uuidStrings = playerUuids.stream().map(UUID::toString).toList();
        // Sent as {"player_uuids":[...]} in a single attempt with no retry.
        String body = gson.toJson(new CompletionsRequest(uuidStrings));
        try {
            HttpRequest req = transport.request(ENDPOINT_QUEST_COMPLETIONS)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // A non-2xx status returns an empty list, so callers cannot tell a failure from having
            // no completions.
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Quest-completions POST returned HTTP " + res.statusCode() + ": " + trimBody(res.body()));
                }
                return List.of();
            }
            // A malformed body makes Gson throw, which lands in the outer catch; an empty body
            // parses to null, which is handled next.
            CompletionsResponse parsed = gson.fromJson(res.body(), CompletionsResponse.class);
            if (parsed == null || parsed.completions == null) return List.of();
            List<QuestCompletion> out = new ArrayList<>(parsed.completions.size());
            for (WireCompletion w : parsed.completions) {
                // The per-entry try means a UUID string that fails to parse drops only that
                // completion; the rest are still returned.
                try {
                    out.add(new QuestCompletion(
                            UUID.fromString(w.player_uuid), w.quest_id,
                            w.period_start, w.completed_at,
                            w.slug, w.type, w.name, w.description, w.icon, w.reward_xp));
                } catch (IllegalArgumentException badUuid) {
                    logger.warn("Skipping completion with malformed UUID: " + w.player_uuid);
                }
            }
            // May be shorter than parsed.completions when entries were skipped.
            return out;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Quest-completions fetch failed: " + e.getMessage());
            }
            return List.of();
        }
    }

    /**
     * Acknowledges quest-completion claims. Returns true on 2xx or when
     * there is nothing to acknowledge.
     */
    public boolean markQuestCompletionsSeen(List<QuestCompletion> completions) {
        // Null or empty input succeeds without contacting the server.
        if (completions == null || completions.isEmpty()) return true;
        List<WireSeenItem> items = new ArrayList<>(completions.size());
        for (QuestCompletion qc : completions) {
            // Each completion is identified to the server by player UUID, quest id and period
            // start; its other fields are not sent.
            items.add(new WireSeenItem(qc.playerUuid().toString(), qc.questId(), qc.periodStart()));
        }
        // Body is {"items":[...]}.
        String body = gson.toJson(new SeenEnvelope(items));
        try {
            HttpRequest req = transport.request(ENDPOINT_QUEST_SEEN)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // Single attempt; a non-2xx status returns false without logging.
            return res.statusCode() >= 200 && res.statusCode() < 300;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Quest-seen ack failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Pull the quest board for one player, optionally including weekly
     * quests. Empty on any failure: network errors, non-2xx responses,
     * malformed JSON.
     */
    public Optional<QuestBoard> fetchQuestBoard(UUID player, boolean includeWeekly) {
        // A null player returns empty without a request.
        if (player == null) return Optional.empty();
        // UUID text is only hex digits and hyphens, which URLEncoder leaves unchanged. The flag is
        // appended as true or false, e.g. ?player_uuid=<uuid>&include_weekly=false.
        String query = "?player_uuid=" + URLEncoder.encode(player.toString(), StandardCharsets.UTF_8)
                + "&include_weekly=" + includeWeekly;
        try {
            HttpRequest req = transport.request(ENDPOINT_QUEST_BOARD + query)
                    .GET()
                    .build();
            HttpResponse<String> res = transport.send(req);
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Quest-board GET returned HTTP " + res.statusCode() + ": " + trimBody(res.body()));
                }
                return Optional.empty();
            }
            // An empty body parses to null and yields an empty Optional; malformed JSON throws
            // into the catch.
            WireBoard parsed = gson.fromJson(res.body(), WireBoard.class);
            if (parsed == null) return Optional.empty();
            // Missing daily or weekly arrays become empty lists through toQuestLines.
            return Optional.of(new QuestBoard(
                    parsed.verified,
                    toQuestLines(parsed.daily),
                    toQuestLines(parsed.weekly)));
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Quest-board fetch failed: " + e.getMessage());
            }
            return Optional.empty();
        }
    }

    /**
     * Returns an empty list for null input and skips null elements, so a JSON null inside the
     * array does not fail the whole board.
     */
    private static List<QuestBoard.QuestLine> toQuestLines(List<WireQuestLine> wire) {
        if (wire == null) return List.of();
        List<QuestBoard.QuestLine> out = new ArrayList<>(wire.size());
        for (WireQuestLine w : wire) {
            if (w == null) continue;
            out.add(new QuestBoard.QuestLine(
                    w.slug, w.name, w.description, w.progress, w.target, w.completed, w.reward_xp));
        }
        return out;
    }

    /** Top-level quest board response. */
    private record WireBoard(
            boolean verified,
            List<WireQuestLine> daily,
            List<WireQuestLine> weekly) {}

    /**
     * One entry of the daily or weekly array; its field names match the JSON keys.
     */
    private record WireQuestLine(
            String slug,
            String name,
            String description,
            long progress,
            long target,
            boolean completed,
            int reward_xp) {}

    /**
     * Poll the advancement unlocks not yet shown to the given players.
     * Returns an empty list on any failure.
     */
    public List<AdvancementUnlock> fetchAdvancementUnlocks(List<UUID> playerUuids) {
        // Mirrors fetchQuestCompletions: empty input short-circuits, one POST of
        // {"player_uuids":[...]} is sent, and every failure becomes an empty list.
        if (playerUuids == null || playerUuids.isEmpty()) return List.of();
        List<String> uuidStrings = playerUuids.stream().map(UUID::toString).toList();
        String body = gson.toJson(new UnshownRequest(uuidStrings));
        try {
            HttpRequest req = transport.request(ENDPOINT_ADVANCEMENTS_UNSHOWN)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Advancement-unshown POST returned HTTP " + res.statusCode() + ": " + trimBody(res.body()));
                }
                return List.of();
            }
            // Malformed JSON throws into the outer catch; a null body or missing unlocks array
            // gives an empty list.
            UnshownResponse parsed = gson.fromJson(res.body(), UnshownResponse.class);
            if (parsed == null || parsed.unlocks == null) return List.of();
            List<AdvancementUnlock> out = new ArrayList<>(parsed.unlocks.size());
            for (WireAdvUnlock w : parsed.unlocks) {
                // Only an entry whose UUID fails to parse is skipped, and it is warned about even
                // without debug mode.
                try {
                    out.add(new AdvancementUnlock(
                            UUID.fromString(w.player_uuid),
                            w.slug, w.name, w.description, w.icon,
                            w.rarity, w.hidden_mode, w.category, w.native_toast));
                } catch (IllegalArgumentException badUuid) {
                    logger.warn("Skipping advancement unlock with malformed UUID: " + w.player_uuid);
                }
            }
            return out;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Advancement-unshown fetch failed: " + e.getMessage());
            }
            return List.of();
        }
    }

    /**
     * Acknowledge a batch of advancements that have been shown to players.
     * Returns true on 2xx or when there is nothing to acknowledge.
     */
    public boolean markAdvancementsShown(List<AdvancementUnlock> unlocks) {
        // Null or empty means nothing to acknowledge and reports success.
        if (unlocks == null || unlocks.isEmpty()) return true;
        List<WireShownItem> items = new ArrayList<>(unlocks.size());
        for (AdvancementUnlock u : unlocks) {
            // Each shown advancement is identified by player UUID and slug only.
            items.add(new WireShownItem(u.playerUuid().toString(), u.slug()));
        }
        // Wrapped under the key shown, whereas the quest acknowledgement uses items.
        String body = gson.toJson(new ShownEnvelope(items));
        try {
            HttpRequest req = transport.request(ENDPOINT_ADVANCEMENTS_SHOWN)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // Single attempt; any non-2xx status returns false silently.
            return res.statusCode() >= 200 && res.statusCode() < 300;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Advancement-shown ack failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Pulls the pending whitelist actions for this server. Empty list on
     * any failure.
     */
    public List<WhitelistAction> fetchPendingWhitelist() {
        try {
            // Plain GET with no query parameters or body.
            HttpRequest req = transport.request(ENDPOINT_WHITELIST_PENDING).GET().build();
            HttpResponse<String> res = transport.send(req);
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Whitelist-pending GET returned HTTP " + res.statusCode() + ": " + trimBody(res.body()));
                }
                return List.of();
            }
            // Expects {"actions":[...]}; a null body or missing array gives an empty list, and
            // malformed JSON ends in the catch.
            WhitelistResponse parsed = gson.fromJson(res.body(), WhitelistResponse.class);
            if (parsed == null || parsed.actions == null) return List.of();
            List<WhitelistAction> out = new ArrayList<>(parsed.actions.size());
            for (WireWhitelist w : parsed.actions) {
                try {
                    // The action id is kept so it can be passed back to ackWhitelist; action stays
                    // the raw string from the response.
                    out.add(new WhitelistAction(w.id, UUID.fromString(w.player_uuid), w.username, w.action));
                } catch (IllegalArgumentException badUuid) {
                    logger.warn("Skipping whitelist action with malformed UUID: " + w.player_uuid);
                }
            }
            return out;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Whitelist-pending fetch failed: " + e.getMessage());
            }
            return List.of();
        }
    }

    /**
     * Acks a batch of whitelist action ids back to the server. Returns true
     * on 2xx or when there is nothing to acknowledge.
     */
    public boolean ackWhitelist(List<String> ids) {
        // Nothing to acknowledge counts as success.
        if (ids == null || ids.isEmpty()) return true;
        // Ids are sent as received, wrapped as {"ids":[...]}; duplicates are not removed.
        String body = gson.toJson(new WhitelistAckRequest(ids));
        try {
            HttpRequest req = transport.request(ENDPOINT_WHITELIST_ACK)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // One attempt; a non-2xx status returns false without a log line.
            return res.statusCode() >= 200 && res.statusCode() < 300;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Whitelist ack failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Wire shapes for the pending-whitelist response and the ack request.
     */
    private record WhitelistResponse(List<WireWhitelist> actions) {}
    private record WireWhitelist(String id, String player_uuid, String username, String action) {}
    private record WhitelistAckRequest(List<String> ids) {}

    /**
     * Paths passed to transport.request; the stats path is declared earlier in the class.
     */
    private static final String ENDPOINT_ADVANCEMENTS_UNSHOWN = "/api/v1/plugin/advancements/unshown";
    private static final String ENDPOINT_ADVANCEMENTS_SHOWN = "/api/v1/plugin/advancements/shown";
    private static final String ENDPOINT_WHITELIST_PENDING = "/api/v1/plugin/whitelist/pending";
    private static final String ENDPOINT_WHITELIST_ACK = "/api/v1/plugin/whitelist/ack";
    private static final String ENDPOINT_QUEST_COMPLETIONS = "/api/v1/plugin/quests/completions";
    private static final String ENDPOINT_QUEST_SEEN = "/api/v1/plugin/quests/seen";
    private static final String ENDPOINT_QUEST_BOARD = "/api/v1/plugin/quests/board";

    /**
     * Same shape as UnshownRequest: a player_uuids array of UUID strings.
     */
    private record CompletionsRequest(List<String> player_uuids) {}
    private record CompletionsResponse(List<WireCompletion> completions) {}

    /**
     * One completed quest as returned by the server. Its player UUID, quest_id and period_start
     * are what markQuestCompletionsSeen sends back.
     */
    private record WireCompletion(
            String player_uuid,
            long quest_id,
            String period_start,
            long completed_at,
            String slug,
            String type,
            String name,
            String description,
            String icon,
            int reward_xp
    ) {}

    /**
     * Acknowledgement body and item for markQuestCompletionsSeen.
     */
    private record SeenEnvelope(List<WireSeenItem> items) {}
    private record WireSeenItem(String player_uuid, long quest_id, String period_start) {}

    private record UnshownRequest(List<String> player_uuids) {}

    private record UnshownResponse(List<WireAdvUnlock> unlocks) {}

    /**
     * One unshown advancement; every field passes straight into AdvancementUnlock once the UUID
     * parses.
     */
    private record WireAdvUnlock(
            String player_uuid,
            String slug,
            String name,
            String description,
            String icon,
            String rarity,
            String hidden_mode,
            String category,
            boolean native_toast
    ) {}

    private record ShownEnvelope(List<WireShownItem> shown) {}

    private record WireShownItem(String player_uuid, String slug) {}

    /**
     * Wire form of an UnlockEvent: the UUID becomes its string form and the timestamp is copied
     * unchanged.
     */
    private record WireUnlock(String player_uuid, String username, String slug, long timestamp) {
        static WireUnlock from(UnlockEvent u) {
            return new WireUnlock(u.playerUuid().toString(), u.username(), u.slug(), u.timestamp());
        }
    }

    /**
     * Shortens response bodies for log lines. Null becomes an empty string, and e.g. a
     * 250-character body becomes its first 200 characters plus an ellipsis.
     */
    private static String trimBody(String body) {
        if (body == null) return "";
        return body.length() > 200 ? body.substring(0, 200) + "…" : body;
    }

    /**
     * Stats POST body. Every list is non-null here, so all four keys are always present, possibly
     * as empty arrays.
     */
    private record Envelope(
            List<WirePlayer> players,
            List<WireEvent> events,
            List<WireSnapshot> stat_snapshots,
            List<WireRuntime> runtime_snapshots
    ) {}

    /**
     * One stat event; the event type and value are passed through unchanged.
     */
    private record WireEvent(
            String player_uuid,
            String event_type,
            long value,
            long timestamp
    ) {
        static WireEvent from(StatEvent e) {
            return new WireEvent(
                    e.playerUuid().toString(),
                    e.eventType(),
                    e.value(),
                    e.timestamp()
            );
        }
    }

    /**
     * Identity pair sent with each stats batch.
     */
    private record WirePlayer(String uuid, String username) {
        static WirePlayer from(PlayerIdentity p) {
            return new WirePlayer(p.uuid().toString(), p.username());
        }
    }

    /**
     * The stats map goes out unchanged as a JSON object keyed by its string keys.
     */
    private record WireSnapshot(String player_uuid, Map<String, Long> stats) {
        static WireSnapshot from(StatSnapshot s) {
            return new WireSnapshot(s.playerUuid().toString(), s.stats());
        }
    }

    /**
     * Flat snake_case copy of RuntimeSnapshot. The nested effect and equipment records keep their
     * camelCase component names, such as durationTicks and itemId, as JSON keys, and null spawn
     * coordinates are omitted.
     */
    private record WireRuntime(
            String player_uuid,
            long timestamp,
            String dimension,
            String biome,
            double x, double y, double z,
            float yaw, float pitch,
            int xp_level, int xp_total, float xp_progress,
            float health, float max_health,
            int food_level, float saturation,
            int armor_value,
            String game_mode,
            boolean is_op, boolean is_flying, boolean is_sneaking, boolean is_sprinting,
            boolean is_sleeping, boolean is_in_water, boolean is_on_fire,
            long ticks_lived,
            long world_time_of_day, long world_full_time,
            String weather,
            List<RuntimeSnapshot.ActiveEffect> effects,
            List<RuntimeSnapshot.EquippedItem> equipment,
            int recipes_unlocked,
            String spawn_dimension, Integer spawn_x, Integer spawn_y, Integer spawn_z
    ) {
        /**
         * Field-by-field copy in declaration order; only the UUID is converted, to its string
         * form.
         */
        static WireRuntime from(RuntimeSnapshot s) {
            return new WireRuntime(
                    s.playerUuid().toString(),
                    s.timestamp(),
                    s.dimension(), s.biome(),
                    s.x(), s.y(), s.z(), s.yaw(), s.pitch(),
                    s.xpLevel(), s.xpTotal(), s.xpProgress(),
                    s.health(), s.maxHealth(),
                    s.foodLevel(), s.saturation(), s.armorValue(),
                    s.gameMode(),
                    s.isOp(), s.isFlying(), s.isSneaking(), s.isSprinting(),
                    s.isSleeping(), s.isInWater(), s.isOnFire(),
                    s.ticksLived(), s.worldTimeOfDay(), s.worldFullTime(), s.weather(),
                    s.effects(), s.equipment(), s.recipesUnlocked(),
                    s.spawnDimension(), s.spawnX(), s.spawnY(), s.spawnZ()
            );
        }
    }

    /** Cumulative Minecraft statistic counters for a single player. */
    public record StatSnapshot(UUID playerUuid, Map<String, Long> stats) {}

    /** Minimal player identity — UUID + username. */
    public record PlayerIdentity(UUID uuid, String username) {}

    /**
     * POST {@code /api/v1/plugin/verify} with the code a player typed.
     * 2xx means linked, 410/404 an invalid or expired code, 409 a uuid
     * already linked elsewhere; anything else is treated as transient.
     */
    public VerifyResult verifyPlayer(UUID uuid, String username, String code) {
        // uuid must be non-null. The code is sent exactly as typed, along with the UUID string and
        // username.
        String body = gson.toJson(new VerifyRequest(code, uuid.toString(), username));
        try {
            HttpRequest req = transport.request("/api/v1/plugin/verify")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // Checks run in order; 404 and 410 share one result.
            if (res.statusCode() >= 200 && res.statusCode() < 300) {
                return VerifyResult.LINKED;
            }
            if (res.statusCode() == 410 || res.statusCode() == 404) {
                return VerifyResult.INVALID_OR_EXPIRED;
            }
            if (res.statusCode() == 409) {
                return VerifyResult.ALREADY_LINKED_ELSEWHERE;
            }
            // Any other status, including 5xx and other 4xx codes such as 400 or 401, is reported
            // as transient and logged with a trimmed body.
            logger.warn("Verify: unexpected HTTP " + res.statusCode() + ": " + trimBody(res.body()));
            return VerifyResult.TRANSIENT_ERROR;
        } catch (Exception e) {
            // Build or network failures also map to the transient result; no retry is attempted
            // here.
            logger.warn("Verify request failed: " + e.getMessage());
            return VerifyResult.TRANSIENT_ERROR;
        }
    }

    /**
     * JSON body with code, uuid and username keys for verifyPlayer.
     */
    private record VerifyRequest(String code, String uuid, String username) {}
}
