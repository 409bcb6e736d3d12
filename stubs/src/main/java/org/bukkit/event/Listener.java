// Stand-in for the game server's API: a class holding event handlers.
package org.bukkit.event;

public interface Listener {}
