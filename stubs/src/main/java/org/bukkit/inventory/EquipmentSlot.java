// Stand-in for the game server's API: the hands.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
