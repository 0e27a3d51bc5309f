// Stand-in for Paper's org.bukkit.entity.Panda: only the members Brivarix calls.
package org.bukkit.entity;

public interface Panda extends Animals {
    Gene getMainGene();

    enum Gene {
        NORMAL, LAZY, WORRIED, PLAYFUL, BROWN, WEAK, AGGRESSIVE
    }
}
