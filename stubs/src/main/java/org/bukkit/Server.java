// Stand-in for the Bukkit API; standin.StandInServer implements it.
package org.bukkit;

import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();
}
