// Stand-in for Paper's org.bukkit.attribute.Attributable: only the members Brivarix calls.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
