// Stand-in for Paper's BukkitScheduler: tasks run on the thread that calls tick(), sync and async alike.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.scheduler.BukkitTask;

/** Keeps the scheduled tasks; each tick runs the due ones in order. */
final class Ticker implements InvocationHandler {

    private final StandInServer server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;
    private int lastId;

    Ticker(StandInServer server) {
        this.server = server;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) {
        synchronized (tasks) {
            if (m.getName().equals("cancelTasks")) {
                tasks.stream().filter(t -> t.getOwner() == a[0]).forEach(BukkitTask::cancel);
                return null;
            }
            BukkitTask task = Stub.make(server, BukkitTask.class, "TaskId", ++lastId, "Owner", a[0], "run", a[1],
                    "Sync", !m.getName().contains("Asynchronously"), "due", now + Math.max(1L, a.length > 2 ? (Long) a[2] : 0L),
                    "period", a.length > 3 ? (Long) a[3] : 0L);
            tasks.add(task);
            return task;
        }
    }

    /** Advances one tick and runs every task due by then. */
    void tick() {
        List<BukkitTask> due;
        synchronized (tasks) {
            now++;
            tasks.removeIf(t -> t.isCancelled() || (Long) Stub.state(t).get("due") == Long.MAX_VALUE);
            due = tasks.stream().filter(t -> (Long) Stub.state(t).get("due") <= now)
                    .sorted(Comparator.comparing(t -> (Long) Stub.state(t).get("due"))).toList();
        }
        for (BukkitTask t : due) {
            Map<String, Object> s = Stub.state(t);
            if (t.isCancelled()) continue;
            long period = (Long) s.get("period");
            s.put("due", period > 0 ? now + period : Long.MAX_VALUE);
            try {
                ((Runnable) s.get("run")).run();
            } catch (Throwable e) {
                String owner = t.getOwner().getName();
                Logger.getLogger(owner).log(Level.WARNING, "Task #" + t.getTaskId() + " for " + owner + " generated an exception", e);
            }
        }
    }
}
