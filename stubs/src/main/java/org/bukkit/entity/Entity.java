// Stand-in for the game server's API: something that stands in a world.
package org.bukkit.entity;

public interface Entity {}
