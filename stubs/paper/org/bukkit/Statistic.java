// Stand-in for Paper's org.bukkit.Statistic: only the members Brivarix calls.
package org.bukkit;

import java.util.Locale;

public enum Statistic implements Keyed {
    DEATHS,
    MOB_KILLS,
    PLAYER_KILLS,
    PLAY_ONE_MINUTE,
    JUMP,
    WALK_ONE_CM,
    SPRINT_ONE_CM,
    SWIM_ONE_CM,
    WALK_UNDER_WATER_ONE_CM,
    WALK_ON_WATER_ONE_CM,
    CROUCH_ONE_CM,
    MINE_BLOCK(Type.BLOCK),
    USE_ITEM(Type.ITEM),
    BREAK_ITEM(Type.ITEM),
    CRAFT_ITEM(Type.ITEM),
    PICKUP(Type.ITEM),
    DROP(Type.ITEM),
    KILL_ENTITY(Type.ENTITY),
    ENTITY_KILLED_BY(Type.ENTITY);

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public enum Type {
        UNTYPED, ITEM, BLOCK, ENTITY
    }
}
