// Stand-in for the game server's API: a firework, which reports its burst on the server's console.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework implements Entity {

    private final Server server;
    private final Location location;
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Server server, Location location) {
        this.server = server;
        this.location = location;
    }

    public FireworkMeta getFireworkMeta() { return meta; }

    public void setFireworkMeta(FireworkMeta meta) { this.meta = meta; }

    public void detonate() {
        server.print("Firework detonated at " + location + " with " + meta.getEffects());
    }
}
