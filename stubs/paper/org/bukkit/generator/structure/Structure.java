// Stand-in for Paper's org.bukkit.generator.structure.Structure: only the members Brivarix calls.
package org.bukkit.generator.structure;

import org.bukkit.Keyed;

public abstract class Structure implements Keyed {
}
