package net.brivarix.common.events;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** What the quest pack wants: the events to emit, the values that gate them, and state sensors. */
public record Manifest(
    String version,
    Set<String> events,
    Set<String> blocks,
    Set<String> species,
    Set<String> actions,
    Map<String, FieldPredicate> predicates,
    Sensors sensors) {

  /** Emits nothing; used until the first fetch. */
  public static final Manifest EMPTY = new Manifest("", null, null, null, null, null, null);

  /** Allowed values per field; an absent or empty list allows any value. */
  public record FieldPredicate(
      Set<String> blocks, Set<String> species, Set<String> items, Set<String> biomes) {}

  public record Sensors(List<HoldItem> holdItems, List<String> wornItems, List<YBand> yBands) {}

  public record HoldItem(String item, int minCount) {}

  public record YBand(String band, Integer lo, Integer hi) {}

  public boolean emitsEvent(String type) {
    return listed(events, type);
  }

  public boolean gatesBlock(String blockId) {
    return listed(blocks, blockId);
  }

  public boolean gatesSpecies(String shortKey) {
    return listed(species, shortKey);
  }

  public boolean gatesAction(String action) {
    return listed(actions, action);
  }

  public boolean passesPredicate(
      String type, String block, String species, String item, String biome) {
    FieldPredicate p = predicates == null ? null : predicates.get(type);
    return p == null
        || (holds(p.blocks(), block)
            && holds(p.species(), species)
            && holds(p.items(), item)
            && holds(p.biomes(), biome));
  }

  private static boolean listed(Set<String> values, String value) {
    return values != null && values.contains(value);
  }

  private static boolean holds(Set<String> allowed, String value) {
    return allowed == null || allowed.isEmpty() || allowed.contains(value);
  }
}
