// Stand-in for the Bukkit API; standin.StandInServer implements it.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs the task on the server's main thread. */
    void runTask(JavaPlugin plugin, Runnable task);

    /** Runs the task on a worker thread. */
    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
}
