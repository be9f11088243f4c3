// Stand-in for BungeeCord's scheduler, not the real proxy: runs the plugin's tasks on a thread pool.
package standin;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInScheduler implements TaskScheduler {

    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    final AtomicInteger ids = new AtomicInteger();

    class Task implements ScheduledTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable task;
        ScheduledFuture<?> future;

        Task(Plugin owner, Runnable task) {
            this.owner = owner;
            this.task = task;
        }

        // As BungeeCord does, a task's exception is logged and a repeating task goes on
        void run() {
            try {
                task.run();
            } catch (Throwable t) {
                ProxyServer.getInstance().getLogger().log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " failed", t);
            }
        }

        public int getId() { return id; }
        public Plugin getOwner() { return owner; }
        public Runnable getTask() { return task; }
        public void cancel() { future.cancel(false); }
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        Task t = new Task(owner, task);
        t.future = executor.schedule(t::run, delay, unit);
        return t;
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task t = new Task(owner, task);
        t.future = executor.scheduleAtFixedRate(t::run, delay, period, unit);
        return t;
    }

    @Override
    public void cancel(ScheduledTask task) { task.cancel(); }
    @Override
    public void cancel(int id) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override
    public int cancel(Plugin plugin) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override
    public Unsafe unsafe() { throw new UnsupportedOperationException("stand-in proxy"); }
}
