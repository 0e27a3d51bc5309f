/*
 * Turns a Bukkit entity into an Event.Subject made of a species id, a variant, an age label and a
 * list of state flags. The describe method calls the three private readers in turn. Each reader
 * tests the entity against Bukkit interfaces and yields null, or an empty list for flags, when
 * none apply. The shortKey and lower helpers reduce namespaced keys and enum names to short
 * strings, and no state is kept between calls.
 */
package net.brivarix.paper.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brivarix.common.events.Event;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.Cat;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Frog;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Panda;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Steerable;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;

/**
 * Reads behavioral / visual state from a Bukkit {@link Entity} to describe
 * it as a "subject".
 */
public final class EntityInspector {

    /**
     * A null entity gives a null subject; otherwise the species is the type key without its
     * namespace, so minecraft:sheep becomes "sheep".
     */
    public Event.Subject describe(Entity entity) {
        if (entity == null) {
            return null;
        }
        String species = shortKey(entity.getType().getKey());
        String variant = variantOf(entity);
        String age = ageOf(entity);
        List<String> state = stateOf(entity);
        return new Event.Subject(species, variant, age, state);
    }

    /**
     * Checks run in order and the first match wins; enum-backed types give lowercased names, while
     * registry-backed types give the key path.
     */
    private static String variantOf(Entity e) {
        if (e instanceof Sheep s) return lower(s.getColor());
        if (e instanceof Horse h) return lower(h.getColor());
        if (e instanceof Panda p) return lower(p.getMainGene());
        if (e instanceof Fox f) return lower(f.getFoxType());
        if (e instanceof MushroomCow m) return lower(m.getVariant());
        if (e instanceof Axolotl a) return lower(a.getVariant());
        if (e instanceof Rabbit r) return lower(r.getRabbitType());
        if (e instanceof Parrot parrot) return lower(parrot.getVariant());
        if (e instanceof Cat c) return shortKey(c.getCatType().getKey());
        if (e instanceof Wolf w) return shortKey(w.getVariant().getKey());
        if (e instanceof Frog fr) return shortKey(fr.getVariant().getKey());
        if (e instanceof Villager v) return shortKey(v.getProfession().getKey());
        return null;
    }

    /**
     * Entities that are not Ageable get null rather than "adult".
     */
    private static String ageOf(Entity e) {
        if (e instanceof Ageable a) return a.isAdult() ? "adult" : "baby";
        return null;
    }

    /**
     * Flags are independent and keep this order, so a named, leashed tamed wolf gives tamed,
     * leashed, named.
     */
    private static List<String> stateOf(Entity e) {
        List<String> flags = new ArrayList<>(2);
        if (e instanceof Creeper c && c.isPowered()) flags.add("charged");
        if (e instanceof Sheep s && s.isSheared()) flags.add("sheared");
        if (e instanceof Tameable t && t.isTamed()) flags.add("tamed");
        if (e instanceof ChestedHorse ch && ch.isCarryingChest()) flags.add("has_chest");
        if (e instanceof Steerable st && st.hasSaddle()) flags.add("saddled");
        if (e instanceof LivingEntity le && le.isLeashed()) flags.add("leashed");
        if (e.getCustomName() != null) flags.add("named");
        return flags;
    }

    private static String shortKey(NamespacedKey k) {
        return k == null ? null : k.getKey();
    }

    /**
     * Locale.ROOT keeps the lowercasing the same whatever the server's default locale is.
     */
    private static String lower(Enum<?> v) {
        return v == null ? null : v.name().toLowerCase(Locale.ROOT);
    }
}
