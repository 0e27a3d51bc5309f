// Stand-in for Paper's org.bukkit.attribute.AttributeInstance: only the members Brivarix calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
