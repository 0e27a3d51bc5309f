/*
 * Drives the API client against a scripted local HTTP server to check its retry rules and how
 * verifyPlayer maps status codes. One server and one client are shared by all tests; answer
 * scripts the statuses of the next responses, and each calls assertion counts only the requests
 * since the preceding answer. Server errors are retried up to three attempts, client errors are
 * not retried, and verification makes a single request whatever the status.
 */
package net.brivarix.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.brivarix.common.RecordingLogger;
import net.brivarix.common.ScriptedServer;
import net.brivarix.common.api.ApiClient.VerifyResult;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.http.HttpTransport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApiClientTest {

    private static ScriptedServer server;
    private static ApiClient api;

    @BeforeAll
    static void start() throws IOException {
        server = new ScriptedServer();
        Duration s = Duration.ofSeconds(1);
        BrivarixConfig config = new BrivarixConfig(server.url(), "t", s, 500,
                true, true, true, true, true, false, s, s, true, false);
        // The client gets an HttpClient pinned to HTTP/1.1 instead of the default one.
        api = new ApiClient(config, new RecordingLogger(),
                HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Sends one blocks_mined stat for a random player, with an empty player list and null snapshot
     * and runtime lists, and returns the client's success flag.
     */
    private static boolean send() {
        return api.sendBatch(List.of(StatEvent.now(UUID.randomUUID(), "blocks_mined", 1)),
                List.of(), null, null);
    }

    @Test
    void serverErrorsAreRetriedUpToThreeAttempts() {
        // Three 500s use up every attempt: the send fails after exactly three requests.
        server.answer(500, 500, 500);
        assertFalse(send());
        assertEquals(3, server.calls());
        // A single scripted 503 is followed by a success on the retry, two requests in all.
        server.answer(503);
        assertTrue(send());
        assertEquals(2, server.calls());
    }

    @Test
    void retryBackoffDoublesFromHalfASecond() {
        // backoffMs(n) starts at 500 ms and doubles per attempt: 1 gives 500, 2 gives 1000, 3
        // gives 2000.
        assertEquals(List.of(500L, 1_000L, 2_000L),
                IntStream.rangeClosed(1, 3).mapToObj(HttpTransport::backoffMs).toList());
    }

    @Test
    void clientErrorsAreNotRetried() {
        // Both 401 and 400 fail at once with a single request.
        for (int status : new int[] {401, 400}) {
            server.answer(status);
            assertFalse(send());
            assertEquals(1, server.calls(), "HTTP " + status);
        }
    }

    @Test
    void verifyMapsTheStatus() {
        int[] statuses = {200, 404, 410, 409, 500};
        VerifyResult[] expected = {VerifyResult.LINKED, VerifyResult.INVALID_OR_EXPIRED,
                VerifyResult.INVALID_OR_EXPIRED, VerifyResult.ALREADY_LINKED_ELSEWHERE,
                VerifyResult.TRANSIENT_ERROR};
        // 200 gives LINKED, 404 and 410 give INVALID_OR_EXPIRED, 409 gives
        // ALREADY_LINKED_ELSEWHERE and 500 gives TRANSIENT_ERROR; each takes exactly one request,
        // so verifyPlayer does not retry even on 500.
        for (int i = 0; i < statuses.length; i++) {
            server.answer(statuses[i]);
            assertEquals(expected[i], api.verifyPlayer(UUID.randomUUID(), "steve", "ABC123"));
            assertEquals(1, server.calls());
        }
    }
}
