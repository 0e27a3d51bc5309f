package net.brivarix.common.events;

import java.util.List;

/** Single seam between the events core and the HTTP transport. */
public interface EventApiClient {

  record IngestBatch(List<Event> events) {}

  /**
   * BatchSender acks only the ids listed in ackedEventIds.
   */
  record IngestResponse(List<String> ackedEventIds, String manifestVersion) {}

  IngestResponse ingest(IngestBatch batch);

  Manifest fetchManifest(String ifVersion);
}
