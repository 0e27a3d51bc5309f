// Stand-in for Paper's org.bukkit.block.Biome: only the members Brivarix calls.
package org.bukkit.block;

import org.bukkit.Keyed;

public interface Biome extends Keyed {
}
