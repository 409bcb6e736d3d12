// Stand-in for the game server's API: the potion effects the plug-in gives.
package org.bukkit.potion;

public enum PotionEffectType { SPEED, LUCK }
