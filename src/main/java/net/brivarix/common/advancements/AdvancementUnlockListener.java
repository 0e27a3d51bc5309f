package net.brivarix.common.advancements;

/**
 * Callback invoked by the poller for each newly dispatched unlock.
 * Keeps the poller platform-agnostic.
 */
@FunctionalInterface
public interface AdvancementUnlockListener {
    /**
     * This is called on the thread running poll(). If it throws, the unlock is neither marked
     * shown nor deduped, so a later poll retries it.
     */
    void onAdvancementUnlocked(AdvancementUnlock unlock);
}
