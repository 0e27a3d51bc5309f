package net.brivarix.common.advancements;

import static net.brivarix.common.advancements.AdvancementBroadcast.titleColor;
import static net.brivarix.common.advancements.AdvancementBroadcast.urlFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.brivarix.common.advancements.AdvancementBroadcast.TitleColor;

import org.junit.jupiter.api.Test;

class AdvancementBroadcastTest {

    @Test
    void titleColorFollowsRarity() {
        assertEquals(TitleColor.GREEN, titleColor(null));
        assertEquals(TitleColor.GREEN, titleColor("common"));
        assertEquals(TitleColor.AQUA, titleColor("rare"));
        assertEquals(TitleColor.LIGHT_PURPLE, titleColor("epic"));
        assertEquals(TitleColor.GOLD, titleColor("legendary"));
        assertEquals(TitleColor.RED, titleColor("feat_of_strength"));
        assertEquals(TitleColor.RED, titleColor("one_off"));
    }

    @Test
    void urlLinksTheSlugOrFallsBackToThePage() {
        assertEquals("https://stats-hub.example/advancements/mine_diamond", urlFor("mine_diamond"));
        assertEquals(AdvancementBroadcast.URL, urlFor(" "));
    }
}
