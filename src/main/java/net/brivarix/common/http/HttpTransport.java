package net.brivarix.common.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Shared HTTP plumbing of the API clients: builds authenticated requests
 * against the API base URL and sends them with a string body handler.
 */
public final class HttpTransport {

    /** Connect timeout for the {@link HttpClient} the callers build. */
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final String baseUrl;
    private final String token;
    private final String userAgent;
    private final HttpClient http;

    public HttpTransport(String baseUrl, String token, String userAgent, HttpClient http) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.token = token;
        this.userAgent = userAgent;
        this.http = http;
    }

    /**
     * Starts a request for {@code path} (e.g. {@code /api/v1/plugin/stats})
     * with the bearer token, user agent and request timeout set.
     */
    public HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", userAgent);
    }

    /** Sends the request and reads the body as a string. */
    public HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Delay before retrying after failed attempt {@code attempt} (from 1): 500 ms, 1 s, 2 s, … */
    public static long backoffMs(int attempt) {
        return 500L << (attempt - 1);
    }

    /** Sleeps for {@code ms}; an interrupt ends the sleep and stays set on the thread. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
