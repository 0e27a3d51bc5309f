// Stand-in for Paper's org.bukkit.generator.structure.StructurePiece: only the members Brivarix calls.
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

public interface StructurePiece {
    BoundingBox getBoundingBox();
}
