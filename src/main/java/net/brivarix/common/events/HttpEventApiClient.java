/*
 * Posts event batches and fetches the quest manifest over HTTP through an HttpTransport, using the
 * same snake_case Gson as EventCodec. Each call builds a request and passes it to send, which
 * turns an I/O failure or an interruption into null. It then hands the response to parse, which
 * gives null for a missing response, a status outside 200–299, or a body Gson cannot parse.
 */
package net.brivarix.common.events;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.brivarix.common.http.HttpTransport;
import net.brivarix.libs.gson.JsonParseException;

/** {@link EventApiClient} over the plugin HTTP API. A failed or non-2xx request gives null. */
public final class HttpEventApiClient implements EventApiClient {

  private static final String ENDPOINT_EVENTS = "/api/v1/plugin/events";

  private final HttpTransport transport;

  public HttpEventApiClient(String baseUrl, String token, String userAgent) {
    this.transport = new HttpTransport(baseUrl, token, userAgent,
        HttpClient.newBuilder().connectTimeout(HttpTransport.CONNECT_TIMEOUT).build());
  }

  @Override
  public IngestResponse ingest(IngestBatch batch) {
    HttpRequest req = transport.request(ENDPOINT_EVENTS)
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(EventCodec.GSON.toJson(batch)))
        .build();
    return parse(send(req), IngestResponse.class);
  }

  /** Null when the manifest is unchanged since {@code ifVersion} (304) or the request failed. */
  @Override
  public Manifest fetchManifest(String ifVersion) {
    // The version is URL-encoded so spaces or characters such as & cannot break the query;
    // URLEncoder.encode throws on null, so callers must pass a non-null version.
    HttpRequest req = transport.request(ENDPOINT_EVENTS + "/manifest?if_version="
            + URLEncoder.encode(ifVersion, StandardCharsets.UTF_8))
        .GET()
        .build();
    return parse(send(req), Manifest.class);
  }

  private HttpResponse<String> send(HttpRequest req) {
    try {
      return transport.send(req);
    } catch (IOException e) {
      return null;
    } catch (InterruptedException e) {
      // Re-sets the interrupt flag that catching the exception cleared, so the thread running this
      // task still sees that it was interrupted.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  private static <T> T parse(HttpResponse<String> res, Class<T> type) {
    // A 304 falls outside 2xx and gives null here, which is how fetchManifest reports an unchanged
    // manifest.
    if (res == null || res.statusCode() < 200 || res.statusCode() >= 300) return null;
    try {
      return EventCodec.GSON.fromJson(res.body(), type);
    } catch (JsonParseException e) {
      return null;
    }
  }
}
