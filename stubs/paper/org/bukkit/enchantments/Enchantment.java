// Stand-in for Paper's org.bukkit.enchantments.Enchantment: only the members Brivarix calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

public abstract class Enchantment implements Keyed {
}
