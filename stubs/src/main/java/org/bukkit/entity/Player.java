// Stand-in for the game server's API: a player, who keeps the messages sent to them.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * A class here, while the server's Player is an interface.
 */
public class Player implements OfflinePlayer, CommandSender, Entity {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final PlayerInventory inventory;
    private Location location;
    private boolean online;
    private boolean sneaking;

    /** The UUID is the one an offline-mode server derives from the name. */
    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new PlayerInventory(this);
    }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return name; }

    public Server getServer() { return server; }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    /** What this player was granted, plus what plugin.yml gives everyone. */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || server.isDefaultPermission(permission);
    }

    public void addPermission(String permission) { permissions.add(permission); }

    public void sendMessage(String message) {
        messages.add(message);
        server.print("[" + name + "] " + message);
    }

    public List<String> getMessages() { return messages; }

    public Location getLocation() { return location.clone(); }

    public void setLocation(Location location) { this.location = location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location destination) {
        setLocation(destination);
        server.print(name + " teleported to " + destination);
        // Always true in this stub, while the server's teleport can return false, such as when the
        // move is cancelled.
        return true;
    }

    public PlayerInventory getInventory() { return inventory; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public boolean performCommand(String commandLine) { return server.dispatchCommand(this, commandLine); }

    public boolean addPotionEffect(PotionEffect effect) {
        // The effect is only printed, not applied to the player as the server does.
        server.print(name + " got " + effect);
        return true;
    }
}
