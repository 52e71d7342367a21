// Stand-in for the Bukkit API, which no registry serves, as is every class under org.bukkit here.
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {
    public static Logger getLogger() {
        return Logger.getLogger("Server");
    }
}
