// Stand-in for Paper's org.bukkit.entity.Horse: only the members Brivarix calls.
package org.bukkit.entity;

public interface Horse extends AbstractHorse {
    Color getColor();

    enum Color {
        WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN
    }
}
