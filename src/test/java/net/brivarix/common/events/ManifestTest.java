/*
 * Checks the manifest's gates and per-event predicates. A manifest lists the event types to emit
 * and sets of gated values, plus a map from event type to a FieldPredicate. passesPredicate
 * applies only the predicate of the given type, and empty or null sets impose no gate and no
 * check.
 */
package net.brivarix.common.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ManifestTest {

  /**
   * Emits block.mine only, gates the block minecraft:stone, and gives block.mine a predicate whose
   * only non-empty field is the set holding minecraft:desert.
   */
  private final Manifest manifest = new Manifest("m1", Set.of("block.mine"), Set.of("minecraft:stone"),
      null, Set.of(), Map.of("block.mine", new Manifest.FieldPredicate(
          Set.of(), null, null, Set.of("minecraft:desert"))), null);

  @Test
  void predicateChecksOnlyItsNonEmptyFields() {
    // Dirt in the desert passes: the predicate's empty first set does not restrict the block.
    assertTrue(manifest.passesPredicate("block.mine", "minecraft:dirt", null, null, "minecraft:desert"));
    // Stone fails here through the biome: plains is not in the desert set.
    assertFalse(manifest.passesPredicate("block.mine", "minecraft:stone", null, null, "minecraft:plains"));
    // entity.kill has no predicate, so it passes whatever its values.
    assertTrue(manifest.passesPredicate("entity.kill", null, "cow", null, "minecraft:plains"));
  }

  @Test
  void gatesOnlyWhatIsListed() {
    assertTrue(manifest.emitsEvent("block.mine"));
    assertFalse(manifest.emitsEvent("entity.kill"));
    assertTrue(manifest.gatesBlock("minecraft:stone"));
    assertFalse(manifest.gatesBlock("minecraft:dirt"));
    // The null and the empty set given to the constructor leave species and actions ungated.
    assertFalse(manifest.gatesSpecies("sheep"));
    assertFalse(manifest.gatesAction("shear"));
    // EMPTY emits and gates nothing.
    assertFalse(Manifest.EMPTY.emitsEvent("block.mine"));
    assertFalse(Manifest.EMPTY.gatesBlock("minecraft:stone"));
  }
}
