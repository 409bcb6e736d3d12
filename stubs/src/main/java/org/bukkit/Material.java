// Stand-in for the game server's API: a few item types.
package org.bukkit;

public enum Material {
    AIR, DIAMOND, GOLD_INGOT, EMERALD, POPPY;

    public boolean isAir() { return this == AIR; }
}
