// Stand-in for Paper's entities, players, worlds, blocks, inventories, advancements and tasks: one map-backed proxy.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Backs a proxy of a Bukkit interface with a map: {@code getX()}, {@code isX()}, {@code hasX()} read entry
 * {@code X} (or a default for the return type), {@code setX(..)} stores its last argument; a few members are special.
 */
@SuppressWarnings("unchecked")
public final class Stub implements InvocationHandler {

    /** Inventory slots of the named getters and setters (the main hand is hotbar slot 0). */
    private static final Map<String, Integer> SLOTS = Map.of(
            "ItemInMainHand", 0, "ItemInOffHand", 40, "Helmet", 39, "Chestplate", 38, "Leggings", 37, "Boots", 36);

    public final Map<String, Object> state = new ConcurrentHashMap<>();
    private final StandInServer server;
    private final Class<?> type;

    private Stub(StandInServer server, Class<?> type) {
        this.server = server;
        this.type = type;
    }

    /** A proxy of {@code type} whose state starts with the given key/value pairs. */
    public static <T> T make(StandInServer server, Class<T> type, Object... keyValues) {
        Stub stub = new Stub(server, type);
        for (int i = 0; i < keyValues.length; i += 2) {
            stub.put((String) keyValues[i], keyValues[i + 1]);
        }
        return (T) Proxy.newProxyInstance(Stub.class.getClassLoader(), new Class<?>[] {type}, stub);
    }

    /** The state map of a proxy made by {@link #make}. */
    public static Map<String, Object> state(Object proxy) {
        return ((Stub) Proxy.getInvocationHandler(proxy)).state;
    }

    private void put(String key, Object value) {
        if (value == null) state.remove(key);
        else state.put(key, value);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        String n = m.getName();
        int argc = a == null ? 0 : a.length;
        Class<?> ret = m.getReturnType();
        String prop = n.replaceFirst("^(get|set|is|has)(?=[A-Z])", "");
        Location loc = (Location) state.get("Location");
        switch (n) {
            case "equals": return proxy == a[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return type.getSimpleName() + " " + state.getOrDefault("Name", state.getOrDefault("Key", ""));
            default: break;
        }
        if (state.containsKey("slots")) return inventory(n, prop, a, ret);
        switch (n) {
            case "getServer": return server;
            case "getLocation": if (argc == 0 && loc != null) return loc.clone(); break;
            case "getWorld": if (argc == 0 && loc != null) return loc.getWorld(); break;
            case "getX", "getY", "getZ":
                if (loc != null && ret == int.class) {
                    return n.equals("getX") ? loc.getBlockX() : n.equals("getY") ? loc.getBlockY() : loc.getBlockZ();
                }
                break;
            case "getStatistic", "incrementStatistic": return statistic(n, a);
            case "hasPermission": return server.permits((Boolean) state.getOrDefault("Op", false), String.valueOf(a[0]));
            case "sendMessage": server.chat(proxy, a); return null;
            case "spigot": return server.spigot(proxy);
            case "getPlayers": if (argc == 0) return server.playersIn(proxy); break;
            case "getAdvancementProgress": return progress(proxy, (Advancement) a[0]);
            case "getAttribute":
                // Every attribute is present here and starts at 0.0, except max health at 20.0.
                // Bukkit instead returns null for an attribute the entity does not have, and
                // starts each attribute at that attribute's own default.
                return ((Map<Object, Object>) state.computeIfAbsent("attrs", k -> new ConcurrentHashMap<>()))
                        .computeIfAbsent(a[0], k -> make(server, AttributeInstance.class, "Attribute", k,
                                "Value", k == Attribute.MAX_HEALTH ? 20.0 : 0.0));
            case "setWhitelisted", "isWhitelisted": return server.whitelist(state, argc == 0 ? null : (Boolean) a[0]);
            case "cancel": state.put("Cancelled", true); return null;
            case "awardCriteria", "revokeCriteria": return criteria(n.startsWith("award"), (String) a[0]);
            case "isDone": if (state.containsKey("Advancement")) return done(); break;
            default: break;
        }
        if (n.startsWith("set") && argc > 0) {
            put(prop, a[argc - 1]);
            return null;
        }
        Object v = state.get(prop);
        if (v == null) return zero(ret, prop);
        if (v instanceof Number num && ret.isPrimitive()) return cast(num, ret);
        return v;
    }

    /** The value of a missing entry: zero, false, or a kept empty collection. */
    private Object zero(Class<?> ret, String prop) {
        if (ret == boolean.class) return false;
        if (ret.isPrimitive() && ret != void.class) return cast(0, ret);
        if (ret == List.class || ret == Collection.class) return state.computeIfAbsent(prop, k -> new CopyOnWriteArrayList<>());
        if (ret == Set.class) return state.computeIfAbsent(prop, k -> ConcurrentHashMap.newKeySet());
        return null;
    }

    private static Object cast(Number n, Class<?> ret) {
        if (ret == int.class) return n.intValue();
        if (ret == long.class) return n.longValue();
        if (ret == double.class) return n.doubleValue();
        return n.floatValue();
    }

    /** Adds to a player's statistic, as {@code incrementStatistic(statistic, [material or entity type,] amount)}. */
    public static void increment(Object player, Object... args) {
        ((Stub) Proxy.getInvocationHandler(player)).statistic("incrementStatistic", args);
    }

    /** Statistics as Bukkit checks them: the qualifier must fit the statistic's type. */
    private Object statistic(String n, Object[] a) {
        Statistic s = (Statistic) a[0];
        Object q = a.length > 1 && !(a[1] instanceof Integer) ? a[1] : null;
        boolean fits = switch (s.getType()) {
            case UNTYPED -> q == null;
            case BLOCK -> q instanceof Material mat && mat.isBlock();
            case ITEM -> q instanceof Material mat && mat.isItem();
            case ENTITY -> q instanceof org.bukkit.entity.EntityType;
        };
        if (!fits) throw new IllegalArgumentException("Wrong parameter for statistic " + s + ": " + q);
        Map<String, Integer> stats = (Map<String, Integer>) state.computeIfAbsent("stats", k -> new ConcurrentHashMap<>());
        String key = q == null ? s.name() : s.name() + ":" + q;
        // Any amount is added here, zero and negative included. Bukkit instead throws
        // IllegalArgumentException when the amount passed to incrementStatistic is not greater
        // than zero.
        int amount = a[a.length - 1] instanceof Integer i ? i : 1;
        if (n.equals("getStatistic")) return stats.getOrDefault(key, 0);
        stats.merge(key, amount, Integer::sum);
        return null;
    }

    /** A player's progress on an advancement, kept per advancement object. */
    private Object progress(Object player, Advancement adv) {
        Map<Object, Object> all = (Map<Object, Object>) state.computeIfAbsent("progress", k -> new ConcurrentHashMap<>());
        return all.computeIfAbsent(adv, k -> make(server, AdvancementProgress.class,
                "Advancement", adv, "player", player, "awarded", ConcurrentHashMap.newKeySet()));
    }

    private boolean done() {
        Collection<String> criteria = ((Advancement) state.get("Advancement")).getCriteria();
        return !criteria.isEmpty() && ((Set<String>) state.get("awarded")).containsAll(criteria);
    }

    /** Awards or revokes a criterion; completing the advancement pops its toast and fires the event. */
    private boolean criteria(boolean award, String criterion) {
        Advancement adv = (Advancement) state.get("Advancement");
        Set<String> awarded = (Set<String>) state.get("awarded");
        if (!adv.getCriteria().contains(criterion)) return false;
        boolean wasDone = done();
        boolean changed = award ? awarded.add(criterion) : awarded.remove(criterion);
        if (changed && !wasDone && done()) {
            Player p = (Player) state.get("player");
            Map<String, Object> advState = state(adv);
            if (Boolean.TRUE.equals(advState.get("show_toast"))) {
                server.toast(p, advState.get("title") + " — " + advState.get("description"));
            }
            server.callEvent(new PlayerAdvancementDoneEvent(p, adv));
        }
        return changed;
    }

    /** A player inventory: 36 storage slots, then boots, leggings, chestplate, helmet and the off hand. */
    private Object inventory(String n, String prop, Object[] a, Class<?> ret) {
        ItemStack[] slots = (ItemStack[]) state.get("slots");
        Integer slot = a != null && a[0] instanceof Integer i ? i : SLOTS.get(prop);
        synchronized (slots) {
            switch (n) {
                case "getStorageContents": return Arrays.copyOf(slots, 36);
                case "getContents": return slots.clone();
                case "firstEmpty":
                    for (int i = 0; i < 36; i++) if (slots[i] == null) return i;
                    return -1;
                default: break;
            }
            if (slot != null && n.startsWith("set")) {
                slots[slot] = (ItemStack) a[a.length - 1];
                return null;
            }
            if (slot != null) return slots[slot] == null && prop.startsWith("ItemIn") ? new ItemStack(Material.AIR) : slots[slot];
        }
        return zero(ret, prop);
    }
}
