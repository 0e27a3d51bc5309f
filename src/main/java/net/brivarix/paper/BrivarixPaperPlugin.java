package net.brivarix.paper;

import net.brivarix.common.BrivarixCore;
import net.brivarix.common.BuildInfo;
import net.brivarix.common.advancements.AdvancementUnlockPoller;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.datapack.DatapackUninstaller;
import net.brivarix.common.events.CoreConfig;
import net.brivarix.common.events.HttpEventApiClient;
import net.brivarix.common.events.QuestCore;
import net.brivarix.common.quests.QuestCompletionPoller;
import net.brivarix.common.whitelist.WhitelistPoller;
import net.brivarix.paper.commands.BrivarixCommand;
import net.brivarix.paper.listeners.OnlinePlayerTracker;
import net.brivarix.paper.listeners.PaperAdvancementListener;
import net.brivarix.paper.listeners.PaperAdvancementToastNotifier;
import net.brivarix.paper.listeners.PaperEventBridge;
import net.brivarix.paper.listeners.PaperQuestToastNotifier;
import net.brivarix.paper.listeners.PaperRuntimePoller;
import net.brivarix.paper.listeners.PaperStatsPoller;
import net.brivarix.paper.listeners.PaperToastSender;
import net.brivarix.paper.listeners.QuestEventBridge;
import net.brivarix.paper.quest.EntityInspector;

import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Paper entry point. Builds the {@link PaperAdapter} from the plugin's own
 * {@code config.yml}, brings the {@link BrivarixCore} up on enable, and
 * registers the Bukkit listeners that feed it.
 */
public final class BrivarixPaperPlugin extends JavaPlugin {

    private PaperAdapter adapter;
    private BrivarixCore core;
    private PaperRuntimePoller runtimePoller;
    private PaperStatsPoller statsPoller;
    private OnlinePlayerTracker onlineTracker;
    private BukkitTask whitelistTask;
    private BukkitTask questToastTask;
    private BukkitTask advancementToastTask;
    private QuestCore questCore;
    private QuestEventBridge questBridge;
    private BukkitTask biomeTask;

    private static final long BIOME_POLL_TICKS = 20L; // ~1s
    private static final long WHITELIST_POLL_TICKS = 600L; // ~30s
    private static final long TOAST_POLL_TICKS = 100L; // ~5s

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so an operator's edited file is
        // kept.
        saveDefaultConfig();
        BrivarixConfig cfg;
        try {
            cfg = PaperConfigLoader.load(getConfig());
        } catch (IllegalArgumentException e) {
            getLogger().severe("Brivarix config invalid: " + e.getMessage()
                    + " — plugin disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        adapter = new PaperAdapter(this, cfg);
        core = new BrivarixCore(adapter);
        core.start();

        // Advancements are detected by the backend; strip any datapack left by an
        // older plugin version from every world.
        removeRetiredDatapack();

        // Without a running core, no listeners or pollers start. Only the command is registered,
        // so the operator can still reach it.
        if (!core.isRunning()) {
            // Stay loud but don't disable — server operator can configure and restart.
            getLogger().warning("Brivarix: no API token configured — set 'token' in "
                    + "plugins/Brivarix/config.yml and restart to enable stat tracking "
                    + "and advancements. Generate a token from your server dashboard at "
                    + "https://stats-portal.example.");
            registerCommands();
            return;
        }
        // Must run before startToastPolls, whose pollers read onlineTracker::snapshot.
        registerListeners();

        startQuestBus(cfg);
        runtimePoller = new PaperRuntimePoller(this, core);
        runtimePoller.start();
        statsPoller = new PaperStatsPoller(this, core);
        statsPoller.start();
        startWhitelistPoll();
        startToastPolls(cfg);
        registerCommands();
    }

    /** Registers the listeners that feed the current core, and the online-player tracker. */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PaperEventBridge(core), this);
        getServer().getPluginManager().registerEvents(new PaperAdvancementListener(core), this);
        getServer().getPluginManager().registerEvents(new PaperAdvancementForwarder(core), this);
        onlineTracker = new OnlinePlayerTracker();
        getServer().getPluginManager().registerEvents(onlineTracker, this);
        // Players already online when the tracker starts raised no join event, so they are added
        // here.
        onlineTracker.seed(getServer().getOnlinePlayers());
    }

    /**
     * Removes a retired Brivarix datapack left behind by older plugin versions
     * from the datapacks folder of every loaded world.
     */
    private void removeRetiredDatapack() {
        for (World world : getServer().getWorlds()) {
            String removed = DatapackUninstaller.removeFrom(
                    world.getWorldFolder().toPath().resolve("datapacks"),
                    getLogger()::warning);
            // A null return means nothing was removed from this world.
            if (removed != null) {
                getLogger().info("Removed the retired Brivarix datapack (" + removed
                        + ") from world '" + world.getName()
                        + "' — achievements are now detected by the backend engine.");
            }
        }
    }

    private void registerCommands() {
        PluginCommand command = getCommand("blw");
        // getCommand returns null when "blw" is not declared for the plugin. The command is then
        // skipped.
        if (command != null) {
            BrivarixCommand handler = new BrivarixCommand(this, core);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }
    }

    @Override
    public void onDisable() {
        // Everything that uses the core stops first and the core stops last. Each stop is a no-op
        // for parts that never started.
        stopToastPolls();
        stopWhitelistPoll();
        stopQuestBus();
        if (statsPoller != null) statsPoller.stop();
        if (runtimePoller != null) runtimePoller.stop();
        if (core != null) core.stop();
    }

    /** Re-reads config.yml and rebuilds the adapter + core. */
    public void reload() {
        reloadConfig();
        // Loads before anything is stopped, so a config that throws here leaves the running setup
        // intact.
        BrivarixConfig cfg = PaperConfigLoader.load(getConfig());
        stopToastPolls();
        stopWhitelistPoll();
        stopQuestBus();
        if (statsPoller != null) statsPoller.stop();
        if (runtimePoller != null) runtimePoller.stop();
        if (core != null) core.stop();
        adapter = new PaperAdapter(this, cfg);
        core = new BrivarixCore(adapter);
        core.start();
        // Drops every listener bound to the old core. If the new core is not running, none are
        // re-registered.
        HandlerList.unregisterAll(this);
        if (!core.isRunning()) return;
        registerListeners();
        // Restart the repeating pollers bound to the new core.
        runtimePoller = new PaperRuntimePoller(this, core);
        runtimePoller.start();
        statsPoller = new PaperStatsPoller(this, core);
        statsPoller.start();
        startWhitelistPoll();
        // Rebuild the quest bus for the reloaded config when the core is running.
        if (core.isRunning()) {
            startQuestBus(cfg);
        }
        // Rebuild the toast pollers against the reloaded core.
        startToastPolls(cfg);
    }

    /** Brings up the quest sender + event bridge. Builds the HTTP client from the config's API URL and token. */
    private void startQuestBus(BrivarixConfig cfg) {
        HttpEventApiClient api = new HttpEventApiClient(
                cfg.apiBaseUrl(), cfg.apiToken(), "Brivarix-Plugin/" + BuildInfo.version());
        questCore = new QuestCore(api, adapter.scheduler(), adapter.logger(),
                getDataFolder().toPath(),
                CoreConfig.withSenderIntervalMs(cfg.flushInterval().toMillis()));
        questCore.start();
        questBridge = new QuestEventBridge(questCore, new EntityInspector(), adapter.logger());
        getServer().getPluginManager().registerEvents(questBridge, this);
        // Biome, structure and sensor changes have no Bukkit listener — poll them instead.
        biomeTask = getServer().getScheduler().runTaskTimer(this,
                () -> {
                    questBridge.pollBiomes(getServer().getOnlinePlayers());
                    questBridge.pollStructures(getServer().getOnlinePlayers());
                    questBridge.pollSensors(getServer().getOnlinePlayers());
                },
                BIOME_POLL_TICKS, BIOME_POLL_TICKS);
    }

    private void stopQuestBus() {
        // Each field is nulled after it stops, so calling stopQuestBus twice, or before any start,
        // does nothing.
        if (biomeTask != null) {
            biomeTask.cancel();
            biomeTask = null;
        }
        if (questBridge != null) {
            // The bridge is unregistered before questCore stops, so no new events reach a stopped
            // core.
            HandlerList.unregisterAll(questBridge);
            questBridge = null;
        }
        if (questCore != null) {
            questCore.stop();
            questCore = null;
        }
    }

    /** Returns the current core. */
    public BrivarixCore core() {
        return core;
    }

    private void startWhitelistPoll() {
        WhitelistPoller poller = new WhitelistPoller(
                core.api(), new PaperWhitelistApplier(this), adapter.logger());
        // Async so the HTTP poll stays off the main thread; the applier hops back
        // to the main thread for the whitelist change itself.
        whitelistTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this, poller::poll, WHITELIST_POLL_TICKS, WHITELIST_POLL_TICKS);
    }

    private void stopWhitelistPoll() {
        if (whitelistTask != null) {
            whitelistTask.cancel();
            whitelistTask = null;
        }
    }

    /** Starts the repeating quest-completion and achievement-unlock toast polls. */
    private void startToastPolls(BrivarixConfig cfg) {
        PaperToastSender toast = new PaperToastSender(this);
        QuestCompletionPoller questPoller = new QuestCompletionPoller(
                core.api(), onlineTracker::snapshot,
                new PaperQuestToastNotifier(this, toast), adapter.logger());
        // Both toast polls run off the main thread every 100 ticks (about 5 s).
        questToastTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this, questPoller::poll, TOAST_POLL_TICKS, TOAST_POLL_TICKS);
        AdvancementUnlockPoller advPoller = new AdvancementUnlockPoller(
                core.api(), onlineTracker::snapshot,
                new PaperAdvancementToastNotifier(this, toast, cfg.announceAchievements()),
                adapter.logger());
        advancementToastTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this, advPoller::poll, TOAST_POLL_TICKS, TOAST_POLL_TICKS);
    }

    private void stopToastPolls() {
        if (questToastTask != null) {
            questToastTask.cancel();
            questToastTask = null;
        }
        if (advancementToastTask != null) {
            advancementToastTask.cancel();
            advancementToastTask = null;
        }
    }

}
