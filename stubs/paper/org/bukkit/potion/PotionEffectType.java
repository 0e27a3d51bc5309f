// Stand-in for Paper's org.bukkit.potion.PotionEffectType: only the members Brivarix calls.
package org.bukkit.potion;

import org.bukkit.Keyed;

public abstract class PotionEffectType implements Keyed {
}
