/*
 * Reacts to player events for married players, reading partner data through the DataManager and
 * settings through the EffectsManager, both reached via the PluginManager singleton. Join and quit
 * store a last-seen time. An XP gain grows when a partner stands nearby. Sneaking while
 * right-clicking a partner sends a kiss, limited per kisser by an in-memory cooldown map.
 */
package melnono.listeners;

import melnono.managers.DataManager;
import melnono.managers.EffectsManager;
import melnono.managers.PluginManager;
import melnono.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerListener implements Listener {

    /**
     * Maps each kisser to the time of their last accepted kiss, in epoch milliseconds. It lives
     * only in memory, so a restart clears every cooldown.
     */
    private final HashMap<UUID, Long> kissCooldown = new HashMap<>();
    private static final long KISS_COOLDOWN_MS = 3000L;

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        DataManager dm = PluginManager.getInstance().getDataManager();
        dm.updateLastSeen(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        DataManager dm = PluginManager.getInstance().getDataManager();
        dm.updateLastSeen(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerExpChange(PlayerExpChangeEvent event) {
        EffectsManager em = PluginManager.getInstance().getEffectsManager();
        
        if (!em.isXpBoostEnabled()) return;

        Player player = event.getPlayer();
        DataManager dm = PluginManager.getInstance().getDataManager();
        List<String> partners = dm.getPartnerList(player.getUniqueId());

        if (partners.isEmpty()) return;

        int radius = em.getXpProximityRadius();

        for (String partnerStr : partners) {
            try {
                // Partner entries are UUID strings. A malformed entry, or distance() between two
                // worlds, throws IllegalArgumentException; the catch below swallows it and the
                // loop moves on to the next partner.
                UUID partnerUUID = UUID.fromString(partnerStr);
                Player partner = player.getServer().getPlayer(partnerUUID);

                if (partner != null && partner.isOnline() && player.getLocation().distance(partner.getLocation()) <= radius) {
                    int originalXp = event.getAmount();
                    double multiplier = em.getXpMultiplier();
                    // Only the part above the original amount is added, truncated toward zero.
                    // With the default multiplier of 1.1, 20 XP gains 2, while 5 XP would gain
                    // 0.5, which truncates to 0.
                    int extraXp = (int) (originalXp * multiplier - originalXp);
                    
                    event.setAmount(originalXp + extraXp);

                    if (em.showXpMessage()) {
                        player.sendMessage(Utils.colorize("&7[&dXP+&7] &a+" + extraXp + " XP"));
                    }
                    // The boost applies once per XP event, for the first partner found in range,
                    // however many partners are nearby.
                    return;
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    @EventHandler
    public void onPlayerKiss(PlayerInteractEntityEvent event) {
        // Bukkit fires this event once per hand, so keeping only the main hand stops one click
        // from sending two kisses.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Player target)) return;

        Player player = event.getPlayer();

        if (!player.isSneaking()) return;
        if (player.equals(target)) return;

        DataManager dm = PluginManager.getInstance().getDataManager();
        boolean isPartner = dm.getPartnerList(player.getUniqueId()).stream()
            .anyMatch(p -> p.equalsIgnoreCase(target.getUniqueId().toString()));

        // When no list entry matched (the list check ignores case), this falls back to an exact
        // comparison with getPartner's value.
        if (!isPartner) {
            String singlePartner = dm.getPartner(player.getUniqueId());
            if (singlePartner == null || !singlePartner.equals(target.getUniqueId().toString())) {
                return;
            }
        }

        long now = System.currentTimeMillis();
        UUID pUUID = player.getUniqueId();
        Long lastKiss = kissCooldown.get(pUUID);
        
        // A kiss within 3000 ms of the kisser's last accepted one is ignored. Only kisses that
        // pass this check reset the timer.
        if (lastKiss != null && (now - lastKiss) < KISS_COOLDOWN_MS) return;
        kissCooldown.put(pUUID, now);

        if (player.getWorld() != null && player.getLocation() != null) {
            // Spawns six heart particles, spread 0.3 blocks on each axis, around a point two
            // blocks above the kisser's location.
            player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 2, 0), 6, 0.3, 0.3, 0.3, 0.1);
        }

        player.sendMessage(Utils.colorize("&dDeste um beijo carinhoso em &f" + target.getName() + "&d!"));
        target.sendMessage(Utils.colorize("&d" + player.getName() + " &ddeu-te um beijo!"));
    }
}
