// Stand-in for Paper's org.bukkit.entity.EntityType: only the members Brivarix calls.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER(Player.class),
    SHEEP(Sheep.class),
    COW(Cow.class),
    MOOSHROOM(MushroomCow.class),
    WOLF(Wolf.class),
    CAT(Cat.class),
    HORSE(Horse.class),
    FOX(Fox.class),
    PANDA(Panda.class),
    AXOLOTL(Axolotl.class),
    RABBIT(Rabbit.class),
    PARROT(Parrot.class),
    FROG(Frog.class),
    VILLAGER(Villager.class),
    IRON_GOLEM(IronGolem.class),
    ZOMBIE(Zombie.class),
    SKELETON(Skeleton.class),
    CREEPER(Creeper.class),
    WITCH(Witch.class),
    PHANTOM(Phantom.class),
    TRIDENT(Trident.class),
    ARROW(Arrow.class),
    ITEM(Item.class),
    UNKNOWN(null);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Entity> getEntityClass() { return clazz; }

    @Override
    public NamespacedKey getKey() {
        if (this == UNKNOWN) throw new IllegalArgumentException("EntityType doesn't have key! Is it UNKNOWN?");
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
