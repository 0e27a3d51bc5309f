package net.brivarix.common.events;

import net.brivarix.libs.gson.FieldNamingPolicy;
import net.brivarix.libs.gson.Gson;
import net.brivarix.libs.gson.GsonBuilder;
import net.brivarix.libs.gson.JsonParseException;
import net.brivarix.libs.gson.ToNumberPolicy;

/** One event per line of snake_case JSON, the same shape the ingest API takes. */
public final class EventCodec {

  static final Gson GSON =
      new GsonBuilder()
          .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
          .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
          .disableHtmlEscaping()
          .create();

  public String encode(Event event) {
    return GSON.toJson(event);
  }

  /** The event on this line, or null when the line is not a valid event. */
  public Event decode(String line) {
    try {
      Event e = GSON.fromJson(line, Event.class);
      return e == null || e.eventId() == null || e.type() == null ? null : e;
    } catch (JsonParseException e) {
      return null;
    }
  }
}
