// Stand-in for the Vault API, which no registry serves; the stand-in server registers a provider.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public abstract class Permission {
    public abstract boolean playerAddGroup(Player player, String group);
}
