// Stand-in for the game server's API: the particles the plug-in shows.
package org.bukkit;

public enum Particle { HEART, HAPPY_VILLAGER }
