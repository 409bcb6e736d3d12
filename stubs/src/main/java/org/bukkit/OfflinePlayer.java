// Stand-in for the game server's API: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null for a UUID the server has never seen. */
    String getName();

    boolean isOnline();
}
