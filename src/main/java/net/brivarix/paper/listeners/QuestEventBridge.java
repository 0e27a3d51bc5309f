package net.brivarix.paper.listeners;

import io.papermc.paper.event.player.PlayerTradeEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.brivarix.common.events.Event;
import net.brivarix.common.events.EventRateLimiter;
import net.brivarix.common.events.Manifest;
import net.brivarix.common.events.QuestCore;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.paper.quest.EntityInspector;
import net.brivarix.paper.quest.PaperWhere;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.generator.structure.StructurePiece;
import org.bukkit.inventory.ItemStack;

/**
 * Observes Bukkit events and emits normalized {@link Event}s into the shared
 * {@link net.brivarix.common.events.QuestCore}. This is the only layer that turns Bukkit events
 * into quest events.
 */
public final class QuestEventBridge implements Listener {

    private final QuestCore core;
    private final EntityInspector inspector;
    private final EventRateLimiter rateLimiter;

    /**
     * Session id and sequence are created together at join and removed at quit. emit recreates
     * them when either is missing.
     */
    private final Map<UUID, UUID> sessionByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicLong> seqByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Long> joinTimeMs = new ConcurrentHashMap<>();

    public QuestEventBridge(QuestCore core, EntityInspector inspector, PluginLogger logger) {
        this.core = core;
        this.inspector = inspector;
        this.rateLimiter = new EventRateLimiter(logger);
    }

    // =====================================================================
    // Session boundaries.
    // =====================================================================

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        // Each join starts a new session id at sequence 0, replacing any session minted lazily
        // before the join.
        sessionByPlayer.put(uuid, UUID.randomUUID());
        seqByPlayer.put(uuid, new AtomicLong());
        joinTimeMs.put(uuid, System.currentTimeMillis());
        // State from an earlier session is cleared so biome, structure and sensor entries can fire
        // again in this one.
        biomeCandidate.remove(uuid); biomeCandidateSince.remove(uuid); lastBiome.remove(uuid);
        structureCandidate.remove(uuid); structureCandidateSince.remove(uuid); lastStructure.remove(uuid);
        sensorSatisfied.remove(uuid);
        emit(uuid, "session.start", PaperWhere.of(p), null, Map.of());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        Long jt = joinTimeMs.remove(uuid);
        // With no recorded join time the duration is reported as 0 rather than skipped.
        long dur = jt == null ? 0L : System.currentTimeMillis() - jt;
        emit(uuid, "session.end", PaperWhere.of(e.getPlayer()), null, Map.of("duration_ms", dur));
        // The end event is emitted under the current session before it is dropped.
        sessionByPlayer.remove(uuid);
        // A later event for this player mints a new session in emit.
        seqByPlayer.remove(uuid);
        biomeCandidate.remove(uuid); biomeCandidateSince.remove(uuid); lastBiome.remove(uuid);
        structureCandidate.remove(uuid); structureCandidateSince.remove(uuid); lastStructure.remove(uuid);
        sensorSatisfied.remove(uuid);
    }

    // =====================================================================
    // Player events.
    // =====================================================================

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        String cause = null;
        EntityDamageEvent last = p.getLastDamageCause();
        // The cause is the lower-cased enum name, so ENTITY_ATTACK becomes "entity_attack". With
        // no recorded damage cause the payload is empty.
        if (last != null) cause = last.getCause().name().toLowerCase(Locale.ROOT);
        emit(p.getUniqueId(), "player.death", PaperWhere.of(p), null,
                cause == null ? Map.of() : Map.of("cause", cause));
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        emit(p.getUniqueId(), "dimension.change", PaperWhere.of(p), null,
                Map.of("from", e.getFrom().getKey().toString(),
                        "to", p.getWorld().getKey().toString()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        String id = e.getAdvancement().getKey().toString();
        // Skip recipe-unlock advancements.
        if (id.contains("recipes/")) return;
        if (id.startsWith("blw:toast/")) return; // PaperToastSender's temporary toasts
        emit(e.getPlayer().getUniqueId(), "advancement.earned", null, null,
                Map.of("advancement_id", id));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmith(SmithItemEvent e) {
        if (!core.manifest().emitsEvent("item.smith")) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack result = e.getInventory().getResult();
        // A missing or AIR result means nothing was forged.
        if (result == null || result.getType() == Material.AIR) return;
        emit(p.getUniqueId(), "item.smith", PaperWhere.of(p), null,
                Map.of("result", result.getType().getKey().toString()));
    }

    // =====================================================================
    // In-world interaction events (player is the actor).
    // =====================================================================

    /**
     * Mine / place-block with the held tool and the structure the block lies in, if any.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        Manifest m = core.manifest();
        if (!m.emitsEvent("block.mine")) return;
        String blockType = e.getBlock().getType().getKey().toString();
        // The manifest gates run before building the location, evaluating the predicate and
        // scanning structures, so ungated blocks cost no structure lookup.
        if (!m.gatesBlock(blockType)) return;
        // Use the block center, not its corner.
        Location loc = e.getBlock().getLocation().add(0.5, 0.5, 0.5);
        // Check the pack's field predicate before the event reaches the rate limiter.
        Event.Where where = PaperWhere.of(loc);
        if (!m.passesPredicate("block.mine", blockType, null, null, biomeOf(where))) return;
        Map<String, Object> payload = blockPayload(blockType, e.getPlayer(), structureAt(loc));
        emit(e.getPlayer().getUniqueId(), "block.mine", where, null, payload);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent e) {
        Manifest m = core.manifest();
        if (!m.emitsEvent("block.place")) return;
        String blockType = e.getBlockPlaced().getType().getKey().toString();
        if (!m.gatesBlock(blockType)) return;
        // Use the block center, not its corner.
        Location loc = e.getBlockPlaced().getLocation().add(0.5, 0.5, 0.5);
        Event.Where where = PaperWhere.of(loc);
        if (!m.passesPredicate("block.place", blockType, null, null, biomeOf(where))) return;
        Map<String, Object> payload = blockPayload(blockType, e.getPlayer(), structureAt(loc));
        emit(e.getPlayer().getUniqueId(), "block.place", where, null, payload);
    }

    // =====================================================================
    // Entity events. entity.kill carries the species plus OPTIONAL weapon/vehicle/damage_type
    // fields so weapon/mount/fall/fire quests can gate. Detection is server-side.
    // =====================================================================

    /** The most recent player damage to a living, non-player mob, to credit a lingering (fire/freeze) death. */
    private final Map<UUID, AttackRecord> recentPlayerDamage = new ConcurrentHashMap<>();
    private static final long LINGERING_CREDIT_TTL_MS = 60_000L;
    private record AttackRecord(UUID player, long atMs) {}

    /** Remember the last player to hit a mob: fire/freeze kills credit whoever lit/struck it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        // Only living non-player victims are tracked, the same victims entity.kill can credit.
        if (!(e.getEntity() instanceof LivingEntity victim) || victim instanceof Player) return;
        if (e.getDamager() instanceof Player p) {
            recentPlayerDamage.put(victim.getUniqueId(), new AttackRecord(p.getUniqueId(), System.currentTimeMillis()));
            // Pruning runs only above 2000 entries and drops only records older than the 60 s
            // credit window. The map can stay above 2000 while many mobs are hit within a minute.
            if (recentPlayerDamage.size() > 2000) {
                long now = System.currentTimeMillis();
                recentPlayerDamage.entrySet().removeIf(en -> now - en.getValue().atMs() > LINGERING_CREDIT_TTL_MS);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent e) {
        LivingEntity victim = e.getEntity();
        if (victim instanceof Player) return; // player deaths are player.death
        if (!core.manifest().emitsEvent("entity.kill")) {
            // No subscriber: don't retain the attack record.
            recentPlayerDamage.remove(victim.getUniqueId());
            return;
        }
        // Credit the killer, else whoever last attacked it (a burn/freeze-to-death still counts).
        Player killer = victim.getKiller();
        if (killer == null) killer = lingeringKiller(victim);
        // The record is dropped whether or not it was used, so a dead mob's id does not stay in
        // the map.
        recentPlayerDamage.remove(victim.getUniqueId());
        if (killer == null) return; // not player-caused: not a quest kill
        String weapon = resolveWeapon(victim, killer);
        String damageType = damageTypeOf(victim);          // fall / fire / freezing / lightning / explosion / projectile
        Entity mount = victim.getVehicle();                // riding this mob at death, if any
        // The vehicle is what the victim itself was riding. Species and vehicle use the bare key
        // without namespace ("zombie"), while block, item and world ids here keep the namespace.
        String vehicle = mount == null ? null : mount.getType().getKey().getKey();
        String species = victim.getType().getKey().getKey();
        // Emit when the victim's species is gated OR the kill carries any extra field.
        boolean speciesGated = core.manifest().gatesSpecies(species);
        // An ungated species still goes out when the kill carries a weapon, damage type or vehicle
        // field, so quests keyed on those can match any species.
        if (!speciesGated && weapon == null && damageType == null && vehicle == null) return; // plain, untargeted kill
        // Per-event field predicate, checked before the event reaches the rate limiter.
        Event.Where where = PaperWhere.of(victim);  // where the kill happened
        if (!core.manifest().passesPredicate("entity.kill", null, species, null, biomeOf(where))) return;
        Map<String, Object> payload = new HashMap<>();
        if (weapon != null) payload.put("weapon", weapon);
        if (damageType != null) payload.put("damage_type", damageType);
        if (vehicle != null) payload.put("vehicle", vehicle);
        // An empty payload is sent as null, not as an empty map.
        emit(killer.getUniqueId(), "entity.kill", where, inspector.describe(victim), payload.isEmpty() ? null : payload);
    }

    /** A fire/freeze/lava death has no Bukkit killer; credit the player who last struck the mob. */
    private Player lingeringKiller(LivingEntity victim) {
        EntityDamageEvent cause = victim.getLastDamageCause();
        if (cause == null) return null;
        switch (cause.getCause()) {
            // Only these lingering causes fall back to the last attacker. A fall or explosion
            // death with no Bukkit killer goes uncredited.
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR, CAMPFIRE, FREEZE -> {
                AttackRecord rec = recentPlayerDamage.get(victim.getUniqueId());
                // Credit lasts 60 s from the last hit. getPlayer returns null for an attacker who
                // has since gone offline, leaving the kill uncredited.
                if (rec != null && System.currentTimeMillis() - rec.atMs() <= LINGERING_CREDIT_TTL_MS) {
                    return victim.getServer().getPlayer(rec.player());
                }
            }
            default -> { /* not an attributable lingering cause */ }
        }
        return null;
    }

    /** Generic damage type from Bukkit's cause. */
    private static String damageTypeOf(LivingEntity victim) {
        EntityDamageEvent cause = victim.getLastDamageCause();
        if (cause == null) return null;
        return switch (cause.getCause()) {
            case FALL -> "fall";
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR, CAMPFIRE -> "fire";
            case FREEZE -> "freezing";
            case ENTITY_EXPLOSION, BLOCK_EXPLOSION -> "explosion";
            case PROJECTILE -> "projectile";
            case LIGHTNING -> "lightning";
            default -> null;
        };
    }

    /**
     * Weapon from the delivering projectile (trident or arrow), else a trident held in the
     * killer's main hand.
     */
    private static String resolveWeapon(LivingEntity victim, Player killer) {
        if (victim.getLastDamageCause() instanceof EntityDamageByEntityEvent edbe) {
            Entity dmg = edbe.getDamager();
            // Trident is itself an AbstractArrow subtype, so it must be tested first or every
            // thrown trident would report "bow". Any other AbstractArrow, including arrows from a
            // crossbow, reports "bow".
            if (dmg instanceof org.bukkit.entity.Trident) return "trident";
            if (dmg instanceof org.bukkit.entity.AbstractArrow) return "bow";
        }
        // This fallback applies to any credited kill while a trident is in the main hand,
        // lingering fire or freeze deaths included.
        if (killer.getInventory().getItemInMainHand().getType() == Material.TRIDENT) return "trident";
        return null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent e) {
        if (!(e.getBreeder() instanceof Player p)) return;
        // getMother can be null, and the newborn's species is checked instead.
        Entity subject = e.getMother() != null ? e.getMother() : e.getEntity();
        if (!gatedSpecies("entity.breed", subject)) return;
        emit(p.getUniqueId(), "entity.breed", PaperWhere.of(subject), inspector.describe(subject), null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent e) {
        if (!(e.getOwner() instanceof Player p)) return;
        LivingEntity animal = e.getEntity();
        if (!gatedSpecies("entity.tame", animal)) return;
        emit(p.getUniqueId(), "entity.tame", PaperWhere.of(animal), inspector.describe(animal), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onConvert(EntityTransformEvent e) {
        if (!core.manifest().emitsEvent("entity.convert")) return;
        Entity result = e.getTransformedEntity();
        if (result == null) return;
        // Credit goes to the player closest to the converted entity within 32 blocks, else nothing
        // is emitted.
        Player p = nearestPlayer(result.getLocation(), 32);
        if (p == null) return; // only credit a conversion with a player nearby
        String fromType = e.getEntity().getType().getKey().getKey();
        emit(p.getUniqueId(), "entity.convert", PaperWhere.of(result), inspector.describe(result),
                Map.of("from_type", fromType));
    }

    /**
     * Interaction verbs (chest a chested horse, milk a cow, name a mob). The manifest gates
     * entity.interact per verb.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        // A single interaction fires once per hand; credit only the main hand (the off-hand echo is
        // the same action and would double-emit). Shearing has its own event below.
        if (e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        if (!core.manifest().emitsEvent("entity.interact")) return;
        Player p = e.getPlayer();
        Entity target = e.getRightClicked();
        ItemStack hand = p.getInventory().getItemInMainHand();
        Material item = hand.getType();
        if (item == Material.CHEST && target instanceof org.bukkit.entity.ChestedHorse h
                && !h.isCarryingChest()) {
            emitInteract(p, "put_chest", target);
        } else if (item == Material.BUCKET && target instanceof org.bukkit.entity.Cow) {
            emitInteract(p, "milk", target);
        } else if (item == Material.NAME_TAG && target instanceof LivingEntity
                && !(target instanceof Player) && hand.hasItemMeta()
                && hand.getItemMeta().hasDisplayName()) {
            emitInteract(p, "name", target);
        }
    }

    /** Shearing an entity is an entity.interact{action:"shear"}. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShear(org.bukkit.event.player.PlayerShearEntityEvent e) {
        // Shearing skips the hand filter used for other interactions. emitInteract still applies
        // the event and action gates.
        emitInteract(e.getPlayer(), "shear", e.getEntity());
    }

    /** Mounting an entity is an entity.interact{action:"mount"}. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMount(org.bukkit.event.entity.EntityMountEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        emitInteract(p, "mount", e.getMount());
    }

    private void emitInteract(Player p, String action, Entity target) {
        Manifest m = core.manifest();
        if (!m.emitsEvent("entity.interact") || !m.gatesAction(action)) return;
        emit(p.getUniqueId(), "entity.interact", PaperWhere.of(target), inspector.describe(target),
                Map.of("action", action));
    }

    // =====================================================================
    // Item / world events.
    // =====================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        if (!core.manifest().emitsEvent("item.consume")) return;
        Player p = e.getPlayer();
        emit(p.getUniqueId(), "item.consume", PaperWhere.of(p), null,
                Map.of("item", e.getItem().getType().getKey().toString()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent e) {
        // Other fishing states are ignored. A caught entity that is not an Item gives a payload
        // without an item field.
        if (e.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;
        if (!core.manifest().emitsEvent("item.fish")) return;
        Player p = e.getPlayer();
        String item = null;
        if (e.getCaught() instanceof org.bukkit.entity.Item caught) {
            item = caught.getItemStack().getType().getKey().toString();
        }
        emit(p.getUniqueId(), "item.fish", PaperWhere.of(p), null, item == null ? Map.of() : Map.of("item", item));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent e) {
        if (!core.manifest().emitsEvent("item.enchant")) return;
        Player p = e.getEnchanter();
        emit(p.getUniqueId(), "item.enchant", PaperWhere.of(p), null,
                Map.of("item", e.getItem().getType().getKey().toString()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBrew(BrewEvent e) {
        if (!core.manifest().emitsEvent("item.brew")) return;
        Player p = nearestPlayer(e.getBlock().getLocation(), 32);
        if (p == null) return; // brewing has no actor; credit a nearby player
        String potion = null;
        // The first non-empty result slot names the potion. Other slots are not reported.
        for (ItemStack r : e.getResults()) {
            if (r != null && r.getType() != Material.AIR) {
                potion = r.getType().getKey().toString();
                break;
            }
        }
        emit(p.getUniqueId(), "item.brew", PaperWhere.of(e.getBlock().getLocation()), null,
                potion == null ? Map.of() : Map.of("potion", potion));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTrade(PlayerTradeEvent e) {
        if (!core.manifest().emitsEvent("villager.trade")) return;
        Player p = e.getPlayer();
        // With no trade recipe the payload carries no item field.
        ItemStack result = e.getTrade() == null ? null : e.getTrade().getResult();
        String item = result == null ? null : result.getType().getKey().toString();
        emit(p.getUniqueId(), "villager.trade", PaperWhere.of(p),
                inspector.describe(e.getVillager()), item == null ? Map.of() : Map.of("item", item));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEffectAdded(EntityPotionEffectEvent e) {
        // Only a newly added effect counts. Other actions on an already active effect are skipped.
        if (e.getAction() != EntityPotionEffectEvent.Action.ADDED) return;
        if (!(e.getEntity() instanceof Player p)) return;
        if (e.getNewEffect() == null || !core.manifest().emitsEvent("effect.gained")) return;
        String effect = e.getNewEffect().getType().getKey().toString();
        emit(p.getUniqueId(), "effect.gained", PaperWhere.of(p), null, Map.of("effect", effect));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTotem(EntityResurrectEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!core.manifest().emitsEvent("item.totem")) return;
        emit(p.getUniqueId(), "item.totem", PaperWhere.of(p), null, Map.of());
    }

    /** Iron golem / snow golem construction, credited to a nearby player. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGolemBuild(org.bukkit.event.entity.CreatureSpawnEvent e) {
        org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason reason = e.getSpawnReason();
        if (reason != org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.BUILD_IRONGOLEM
                && reason != org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.BUILD_SNOWMAN) return;
        if (!core.manifest().emitsEvent("entity.build")) return;
        Player p = nearestPlayer(e.getLocation(), 32);
        if (p == null) return;
        emit(p.getUniqueId(), "entity.build", PaperWhere.of(e.getLocation()),
                inspector.describe(e.getEntity()), null);
    }

    /** Successfully entering a bed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedEnter(org.bukkit.event.player.PlayerBedEnterEvent e) {
        if (e.getBedEnterResult() != org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult.OK) return;
        if (!core.manifest().emitsEvent("player.sleep")) return;
        Player p = e.getPlayer();
        emit(p.getUniqueId(), "player.sleep", PaperWhere.of(e.getBed().getLocation()), null, Map.of());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRaidFinish(org.bukkit.event.raid.RaidFinishEvent e) {
        if (!core.manifest().emitsEvent("raid.win")) return;
        // Each winner gets a separate event, each under that player's own rate limit.
        for (Player p : e.getWinners()) {
            emit(p.getUniqueId(), "raid.win", PaperWhere.of(p), null, Map.of());
        }
    }

    // =====================================================================
    // State sensors. No typed Bukkit event exists for these, so a poll tick observes them and
    // fires on the FALSE->TRUE edge per player. The payload is the matched condition so the pack
    // can predicate it.
    // =====================================================================

    /** Sensor ids currently satisfied per player (transition guard). */
    private final Map<UUID, java.util.Set<String>> sensorSatisfied = new ConcurrentHashMap<>();

    /** Evaluate the pack's state sensors for the given players; call on the poll tick. */
    public void pollSensors(Collection<? extends Player> players) {
        Manifest.Sensors s = core.manifest().sensors();
        if (s == null) return;
        for (Player p : players) {
            // The per-player set is created on the first poll and discarded on join and quit.
            java.util.Set<String> sat = sensorSatisfied.computeIfAbsent(p.getUniqueId(), k -> ConcurrentHashMap.newKeySet());
            if (s.holdItems() != null) {
                for (Manifest.HoldItem h : s.holdItems()) {
                    // The id includes the threshold, so one item watched at two counts (e.g. 16
                    // and 64) keeps two independent edges.
                    sensorEdge(p, sat, "hold:" + h.item() + ":" + h.minCount(), countItem(p, h.item()) >= h.minCount(),
                            "inventory.hold", Map.of("item", h.item(), "min_count", h.minCount()));
                }
            }
            if (s.wornItems() != null) {
                String helmet = helmetId(p);
                for (String item : s.wornItems()) {
                    // Only the helmet slot is compared, as a namespaced key string. An empty slot
                    // yields null and never matches.
                    sensorEdge(p, sat, "worn:" + item, item.equals(helmet), "equipment.worn", Map.of("item", item));
                }
            }
            if (s.yBands() != null) {
                int y = p.getLocation().getBlockY();
                for (Manifest.YBand b : s.yBands()) {
                    // A null bound leaves that side open, and both bounds are inclusive: lo=-64,
                    // hi=0 holds at y=0 and y=-64 but not at y=1.
                    boolean in = (b.lo() == null || y >= b.lo()) && (b.hi() == null || y <= b.hi());
                    sensorEdge(p, sat, "y:" + b.band(), in, "position.reach", Map.of("band", b.band()));
                }
            }
        }
    }

    private void sensorEdge(Player p, java.util.Set<String> sat, String id, boolean satisfied, String type, Map<String, Object> payload) {
        if (satisfied) {
            // Set.add is true only when the id was absent, so the event fires once on the
            // false-to-true edge. The remove below re-arms it once the condition stops holding.
            if (sat.add(id)) {
                emit(p.getUniqueId(), type, PaperWhere.of(p), null, payload);
            }
        } else {
            sat.remove(id);
        }
    }

    private static int countItem(Player p, String itemId) {
        // An unrecognized item id counts as 0, so it satisfies only a sensor whose minCount is 0
        // or less.
        Material mat = Material.matchMaterial(itemId);
        if (mat == null) return 0;
        int total = 0;
        // Storage contents cover the main inventory and hotbar but not the armor or off-hand
        // slots.
        for (ItemStack st : p.getInventory().getStorageContents()) {
            if (st != null && st.getType() == mat) total += st.getAmount();
        }
        return total;
    }

    private static String helmetId(Player p) {
        ItemStack h = p.getInventory().getHelmet();
        return h == null ? null : h.getType().getKey().toString();
    }

    // =====================================================================
    // World-presence. biome.enter / structure.enter have no typed Bukkit event: a poll records the
    // biome (or structure) the player is currently in and fires once on entry, with a short dwell
    // so a quick boundary-dip does not count.
    // =====================================================================

    /** How long a player must dwell in a biome/structure before entering it counts. */
    private static final long BIOME_DWELL_MS = 3000;

    private final Map<UUID, String> biomeCandidate = new ConcurrentHashMap<>();
    private final Map<UUID, Long> biomeCandidateSince = new ConcurrentHashMap<>();
    private final Map<UUID, String> lastBiome = new ConcurrentHashMap<>();

    /** Dwell-debounced biome observation for the given players; call on the poll tick. */
    public void pollBiomes(Collection<? extends Player> players) {
        if (!core.manifest().emitsEvent("biome.enter")) return;
        long now = System.currentTimeMillis();
        for (Player p : players) {
            UUID uuid = p.getUniqueId();
            Event.Where where = PaperWhere.of(p);
            String biome = where == null ? null : where.biome();
            // A position with no resolvable biome is skipped without touching the candidate, so
            // the dwell clock keeps running across it.
            if (biome == null) continue;
            // Any change of biome, including a return to the previous one, sets a new candidate
            // and restarts the dwell clock. Nothing fires on that poll.
            if (!biome.equals(biomeCandidate.get(uuid))) {
                // Entered a new biome: start the dwell clock; no fire yet (flyover guard).
                biomeCandidate.put(uuid, biome);
                biomeCandidateSince.put(uuid, now);
                continue;
            }
            Long since = biomeCandidateSince.get(uuid);
            // Dwelled long enough, and a genuinely new biome (hysteresis): fire once.
            if (since != null && now - since >= BIOME_DWELL_MS && !biome.equals(lastBiome.get(uuid))) {
                lastBiome.put(uuid, biome);
                emit(uuid, "biome.enter", where, null, Map.of("biome", biome));
            }
        }
    }

    private final Map<UUID, String> structureCandidate = new ConcurrentHashMap<>();
    private final Map<UUID, Long> structureCandidateSince = new ConcurrentHashMap<>();
    private final Map<UUID, String> lastStructure = new ConcurrentHashMap<>();

    /**
     * Dwell-debounced structure observation: which structure the player is standing in.
     * Like biomes, a short dwell stops flyover counts; leaving the structure re-arms re-entry.
     */
    public void pollStructures(Collection<? extends Player> players) {
        if (!core.manifest().emitsEvent("structure.enter")) return;
        long now = System.currentTimeMillis();
        for (Player p : players) {
            UUID uuid = p.getUniqueId();
            String structure = structureAt(p.getLocation());
            if (structure == null) {
                // Unlike biomes, leaving every structure also clears lastStructure, so walking
                // back into the same structure fires again after a fresh dwell.
                structureCandidate.remove(uuid); structureCandidateSince.remove(uuid); lastStructure.remove(uuid);
                continue;
            }
            if (!structure.equals(structureCandidate.get(uuid))) {
                structureCandidate.put(uuid, structure);
                structureCandidateSince.put(uuid, now);
                continue;
            }
            Long since = structureCandidateSince.get(uuid);
            // Structures reuse the 3000 ms biome dwell.
            if (since != null && now - since >= BIOME_DWELL_MS && !structure.equals(lastStructure.get(uuid))) {
                lastStructure.put(uuid, structure);
                emit(uuid, "structure.enter", PaperWhere.of(p), null, Map.of("structure", structure));
            }
        }
    }

    /**
     * Which structure (if any) contains the location, as a namespaced id like
     * {@code minecraft:stronghold}. Tests the bounding boxes of the structure's pieces, falling
     * back to the whole structure's bounding box when no pieces are listed.
     */
    private static String structureAt(Location loc) {
        World world = loc.getWorld();
        if (world == null) return null;
        double x = loc.getX(), y = loc.getY(), z = loc.getZ();
        // Structures starting in the chunk containing the location.
        for (GeneratedStructure gs : world.getStructures(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
            Collection<StructurePiece> pieces = gs.getPieces();
            boolean inside = pieces.isEmpty()
                    ? gs.getBoundingBox().contains(x, y, z)
                    : pieces.stream().anyMatch(pc -> pc.getBoundingBox().contains(x, y, z));
            // The first structure whose bounds contain the point wins, and overlapping ones are
            // not reported.
            if (inside) return gs.getStructure().getKey().toString();
        }
        return null;
    }

    /** Block id, the held tool, and the structure. */
    private static Map<String, Object> blockPayload(String blockType, Player p, String structure) {
        Map<String, Object> out = new HashMap<>(4);
        out.put("block_type", blockType);
        String tool = toolId(p);
        if (tool != null) out.put("tool", tool);
        if (structure != null) out.put("structure", structure);
        return out;
    }

    /** Biome accessor with null-safety, for per-field predicate evaluation at the bridge. */
    private static String biomeOf(Event.Where where) {
        return where == null ? null : where.biome();
    }

    private static String toolId(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        return hand == null || hand.getType() == Material.AIR ? null : hand.getType().getKey().toString();
    }

    /** Species pass only if the pack gates it AND declares the event (shared breeding/taming gate). */
    private boolean gatedSpecies(String eventType, Entity entity) {
        Manifest m = core.manifest();
        // A null event type skips the declaration check and tests the species gate alone.
        if (eventType != null && !m.emitsEvent(eventType)) return false;
        return m.gatesSpecies(entity.getType().getKey().getKey());
    }

    /** Nearest player to a location within radius (for world-event credit). */
    private Player nearestPlayer(Location loc, int radius) {
        // Only players in the location's own world are considered.
        if (loc == null || loc.getWorld() == null) return null;
        Player best = null;
        // Distances are compared squared, so 32 blocks gives 1024. Each closer match shrinks the
        // bound, and a tie goes to the later player because the test is <=.
        double bestSq = (double) radius * radius;
        for (Player p : loc.getWorld().getPlayers()) {
            double d = p.getLocation().distanceSquared(loc);
            if (d <= bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    // =====================================================================
    // Emit (per-player session/seq; rate-limited).
    // =====================================================================

    private void emit(UUID playerUuid, String type, Event.Where where, Event.Subject subject, Map<String, Object> payload) {
        if (!core.manifest().emitsEvent(type)) return;
        // The manifest check runs first so undeclared types never use up the player's rate-limit
        // allowance.
        if (!rateLimiter.tryAcquire(playerUuid, type)) return;
        UUID session = sessionByPlayer.get(playerUuid);
        AtomicLong seq = seqByPlayer.get(playerUuid);
        // Reached for a player whose join was not observed or whose quit already removed the
        // state. The fresh session starts at sequence 0, and computeIfAbsent keeps whichever of
        // the pair still exists.
        if (session == null || seq == null) {
            // No session registered by a join yet; mint one lazily.
            session = sessionByPlayer.computeIfAbsent(playerUuid, k -> UUID.randomUUID());
            seq = seqByPlayer.computeIfAbsent(playerUuid, k -> new AtomicLong());
        }
        // The id pairs the session with a counter that advances only for events past the manifest
        // and rate-limit checks, so ids in one session run 0, 1, 2 without gaps.
        String eventId = Event.makeId(session, seq.getAndIncrement());
        core.submit(new Event(eventId, playerUuid.toString(), type, System.currentTimeMillis(), where, subject, payload));
    }
}
