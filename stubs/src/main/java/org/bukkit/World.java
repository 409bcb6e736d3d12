// Stand-in for the game server's API: a world, which reports what happens in it on the server's console.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.ItemStack;

public class World {

    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double speed) {
        server.print(count + " " + particle + " particles at " + location);
    }

    /** Only fireworks are spawned by the plug-in, so only they can be. */
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        if (type != Firework.class) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        server.print("Firework spawned at " + location);
        return type.cast(new Firework(server, location));
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print(item + " dropped at " + location);
    }
}
