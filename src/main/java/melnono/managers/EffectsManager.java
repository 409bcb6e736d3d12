/*
 * Plays wedding fireworks and particles, grants priest blessings, and exposes the XP-boost,
 * shared-home and last-seen settings. All of these are read from the plugin configuration at call
 * time, with defaults. It is a lazily created singleton, and initialize must be called before any
 * other method, because every method reaches the configuration through the plugin it stores.
 * Fireworks are spawned and detonated by delayed scheduler tasks, while particles and potion
 * effects apply at once.
 */
package melnono.managers;

import melnono.weddingandpriests.Marriage;

import java.util.List;
import java.util.Random;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class EffectsManager {
    
    private static EffectsManager instance;
    private Marriage plugin;
    
    private EffectsManager() {}
    
    /**
     * Returns the same instance on every call. The plugin reference is set separately, by
     * initialize.
     */
    public static EffectsManager getInstance() {
        if (instance == null) {
            instance = new EffectsManager();
        }
        return instance;
    }
    
    public void initialize(Marriage plugin) {
        this.plugin = plugin;
    }
    
    public void playWeddingEffects(Player p1, Player p2) {
        if (!plugin.getConfig().getBoolean("effects.wedding.enabled", true)) return;

        // The fireworks use the locations captured here, rather than reading player positions
        // again when each task runs.
        Location loc1 = p1.getLocation();
        Location loc2 = p2.getLocation();

        if (plugin.getConfig().getBoolean("effects.wedding.firework-enabled", true)) {
            int count = plugin.getConfig().getInt("effects.wedding.firework-count", 3);
            List<String> colors = plugin.getConfig().getStringList("effects.wedding.firework-colors");
            
            for (int i = 0; i < count; i++) {
                // Fireworks alternate between the two players, starting with p1, and each one
                // starts 10 ticks after the previous one. With the default count of 3, p1 gets
                // fireworks at ticks 0 and 20, and p2 gets one at tick 10.
                Location targetLoc = (i % 2 == 0) ? loc1 : loc2;

                new BukkitRunnable() {
                    @Override
                    public void run() { spawnFirework(targetLoc, colors); }
                }.runTaskLater(plugin, i * 10L);
            }
        }
        
        if (plugin.getConfig().getBoolean("effects.particles-heart.enabled", true)) {
            int count = plugin.getConfig().getInt("effects.particles-heart.count", 20);
            spawnParticles(loc1, Particle.HEART, count);
            spawnParticles(loc2, Particle.HEART, count);
        }
        
        if (plugin.getConfig().getBoolean("effects.particles-villager-happy.enabled", true)) {
            int count = plugin.getConfig().getInt("effects.particles-villager-happy.count", 20);
            spawnParticles(loc1, Particle.HAPPY_VILLAGER, count);
            spawnParticles(loc2, Particle.HAPPY_VILLAGER, count);
        }
    }

    private void spawnFirework(Location loc, List<String> colors) {
        Firework fw = loc.getWorld().spawn(loc.clone().add(0, 3, 0), Firework.class);
        FireworkMeta meta = fw.getFireworkMeta();
        FireworkEffect.Type type = FireworkEffect.Type.BALL_LARGE;
        
        // Each colour entry is "r,g,b" with three integers, for example "255,105,180", and one is
        // picked at random for each firework. With no colours configured, no effect or power is
        // set and the firework keeps its default meta.
        if (colors != null && !colors.isEmpty()) {
            Random rand = new Random();
            String colorStr = colors.get(rand.nextInt(colors.size()));
            String[] rgb = colorStr.split(",");
            Color c = Color.fromRGB(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
            meta.addEffect(FireworkEffect.builder().withColor(c).with(type).build());
            meta.setPower(1);
        }
        
        fw.setFireworkMeta(meta);
        // Each firework, spawned three blocks above its spot, is detonated 20 ticks later, about
        // one second at the normal tick rate.
        new BukkitRunnable() {
            @Override
            public void run() { fw.detonate(); }
        }.runTaskLater(plugin, 20L);
    }

    private void spawnParticles(Location loc, Particle particle, int count) {
        // Spawns count particles 1.5 blocks above the location, spread up to 0.5 blocks on each
        // axis, with extra data 0.1.
        loc.getWorld().spawnParticle(particle, loc.clone().add(0, 1.5, 0), count, 0.5, 0.5, 0.5, 0.1);
    }

    /**
     * Each getter reads the configuration on every call, so nothing is cached here.
     */
    public boolean isXpBoostEnabled() { return plugin.getConfig().getBoolean("xp-boost.enabled", true); }
    public double getXpMultiplier() { return plugin.getConfig().getDouble("xp-boost.multiplier", 1.1); }
    public int getXpProximityRadius() { return plugin.getConfig().getInt("xp-boost.proximity-radius", 10); }
    public boolean showXpMessage() { return plugin.getConfig().getBoolean("xp-boost.show-message", true); }
    public boolean isSharedHomeEnabled() { return plugin.getConfig().getBoolean("shared-home.enabled", true); }
    public int getSharedHomeMaxRadius() { return plugin.getConfig().getInt("shared-home.max-radius", 100); }
    public boolean isLastSeenEnabled() { return plugin.getConfig().getBoolean("last-seen.enabled", true); }
    public boolean isLastSeenInListEnabled() { return plugin.getConfig().getBoolean("last-seen.show-in-list", true); }

    public boolean isBlessingEnabled() { return plugin.getConfig().getBoolean("blessing.enabled", true); }
    public int getBlessingDuration() { return plugin.getConfig().getInt("blessing.duration-seconds", 300); }
    public int getBlessingRadius() { return plugin.getConfig().getInt("blessing.radius", 20); }

    public void applyBlessing(Player priest, Location center) {
        if (!isBlessingEnabled()) return;
        int radius = getBlessingRadius();
        int duration = getBlessingDuration();
        
        // Distance is measured from center, not from the priest. The priest is affected only when
        // within range, like anyone else.
        for (Player p : priest.getServer().getOnlinePlayers()) {
            // distance() throws for locations in different worlds
            if (p.getWorld().equals(center.getWorld()) && p.getLocation().distance(center) <= radius) {
                // Durations are in ticks, at 20 per second, so the default of 300 seconds becomes
                // 6,000 ticks. The configured levels are amplifiers, so 0 gives effect level I.
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, duration * 20, plugin.getConfig().getInt("blessing.effects.speed-level", 0)));
                p.addPotionEffect(new PotionEffect(PotionEffectType.LUCK, duration * 20, plugin.getConfig().getInt("blessing.effects.luck-level", 0)));
            }
        }
    }
}
