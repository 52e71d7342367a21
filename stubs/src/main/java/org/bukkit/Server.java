// Stand-in for the Bukkit API; standin.StandInServer implements it.
package org.bukkit;

import org.bukkit.plugin.ServicesManager;

public interface Server {
    ServicesManager getServicesManager();
}
