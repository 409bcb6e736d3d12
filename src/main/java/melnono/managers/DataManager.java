/*
 * Stores marriages, wedding times, homes, adoptions, excommunications and last-seen times in
 * marriages.yml in the plugin data folder, keyed by player UUID strings. setup must run first,
 * because only setup assigns the file and the loaded configuration that every other method uses.
 * Each mutator changes the in-memory configuration and then writes the whole file. The
 * settings.multi-partners.enabled flag is read on every call and decides whether couples.<uuid>
 * holds one partner string or a list, so every partner method branches on it.
 */
package melnono.managers;

import melnono.weddingandpriests.Marriage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataManager {
    private File file;
    private FileConfiguration config;
    private Marriage plugin;

    public void setup(Marriage plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "marriages.yml");
        // On first run this creates the folder and an empty file. If that fails, the error is
        // logged and loading still goes ahead.
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Não foi possível criar marriages.yml: " + e.getMessage());
            }
        }
        config = YamlConfiguration.loadConfiguration(file);
    }

    private boolean isMultiPartner() {
        return plugin.getConfig().getBoolean("settings.multi-partners.enabled", false);
    }

    private int getMaxPartners() {
        return plugin.getConfig().getInt("settings.multi-partners.max-partners", 1);
    }

    /**
     * Both players get the same timestamp, so their union levels stay equal.
     */
    public void saveMarriage(UUID p1, UUID p2) {
        long weddingTime = System.currentTimeMillis();
        if (isMultiPartner()) {
            addPartner(p1, p2);
            addPartner(p2, p1);
        } else {
            // Single mode writes both directions, so either player's key leads to the other. A
            // later wedding overwrites the earlier partner string.
            config.set("couples." + p1, p2.toString());
            config.set("couples." + p2, p1.toString());
        }
        config.set("wedding-date." + p1, weddingTime);
        config.set("wedding-date." + p2, weddingTime);
        saveToFile();
    }

    private void addPartner(UUID player, UUID partner) {
        String key = "couples." + player;
        // Edits a copy of the stored list and skips a UUID that is already present, so repeating a
        // wedding leaves only one entry.
        List<String> partners = new ArrayList<>(config.getStringList(key));
        String partnerStr = partner.toString();
        if (!partners.contains(partnerStr)) partners.add(partnerStr);
        config.set(key, partners);
    }

    /**
     * Ends every marriage of p1. It also releases each of p1's adopted children, clearing their
     * parent link and p1's child list.
     */
    public void removeMarriage(UUID p1) {
        if (isMultiPartner()) {
            // In multi mode, p1 is removed from each partner's list, and then p1's own key is
            // dropped.
            List<String> partners = getPartnerList(p1);
            for (String partnerStr : partners) {
                try { removePartner(UUID.fromString(partnerStr), p1); } catch (IllegalArgumentException ignored) {}
            }
            config.set("couples." + p1, null);
        } else {
            String partnerStr = config.getString("couples." + p1);
            config.set("couples." + p1, null);
            if (partnerStr != null) {
                try {
                    UUID partner = UUID.fromString(partnerStr);
                    config.set("couples." + partner, null);
                    config.set("wedding-date." + partner, null);
                } catch (IllegalArgumentException ignored) {}
            }
        }

        config.set("wedding-date." + p1, null);

        List<String> children = getAdoptedChildren(p1);
        for (String child : children) {
            // setParent writes the file once for each child, and one more save follows at the end.
            try { setParent(UUID.fromString(child), null); } catch (IllegalArgumentException ignored) {}
        }
        config.set("children." + p1 + ".list", null);
        saveToFile();
    }

    /**
     * In single mode this ignores p2 and ends all of p1's marriage, including the child cleanup.
     */
    public void removeMarriage(UUID p1, UUID p2) {
        if (isMultiPartner()) {
            removePartner(p1, p2); removePartner(p2, p1);
        } else {
            removeMarriage(p1);
        }
        saveToFile();
    }

    private void removePartner(UUID player, UUID toRemove) {
        String key = "couples." + player;
        List<String> partners = new ArrayList<>(config.getStringList(key));
        partners.remove(toRemove.toString());
        // An emptied list is stored as null, so the key disappears and the player reads as
        // unmarried.
        config.set(key, partners.isEmpty() ? null : partners);
    }

    public String getPartner(UUID player) {
        if (isMultiPartner()) {
            List<String> list = getPartnerList(player);
            // Multi mode reports the first stored partner, in the order the partners were added.
            return list.isEmpty() ? null : list.get(0);
        }
        return config.getString("couples." + player);
    }

    public List<String> getPartnerList(UUID player) {
        // Wrapped as unmodifiable, so callers can't edit the list through the returned reference.
        if (isMultiPartner()) return Collections.unmodifiableList(config.getStringList("couples." + player));
        String single = config.getString("couples." + player);
        return single == null ? Collections.emptyList() : Collections.singletonList(single);
    }

    public boolean hasReachedPartnerLimit(UUID player) {
        // Single mode counts one partner as the limit. Multi mode compares the count with
        // max-partners, which defaults to 1.
        if (!isMultiPartner()) return getPartner(player) != null;
        return getPartnerList(player).size() >= getMaxPartners();
    }

    public boolean areMarried(UUID p1, UUID p2) {
        // Checks only p1's side of the pairing.
        return getPartnerList(p1).contains(p2.toString());
    }

    public Map<String, List<String>> getAllCouples() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (config.getConfigurationSection("couples") == null) return result;
        Set<String> processed = new HashSet<>();
        // Lists each couple once. In single mode, A→B and B→A give {A:[B]}: adding A's partners
        // marks B as processed, so B's key is then skipped.
        for (String key : config.getConfigurationSection("couples").getKeys(false)) {
            if (processed.contains(key)) continue;
            List<String> partners;
            if (isMultiPartner()) {
                partners = config.getStringList("couples." + key);
            } else {
                String single = config.getString("couples." + key);
                partners = single != null ? Collections.singletonList(single) : Collections.emptyList();
            }
            if (!partners.isEmpty()) {
                result.put(key, new ArrayList<>(partners));
                processed.addAll(partners);
            }
        }
        return result;
    }

    public String getHome(UUID player) {
        return config.getString("homes." + player);
    }

    public void setHome(UUID player, Location loc) {
        // Stored as world;x;y;z, without yaw or pitch. getHome returns that raw string.
        String locStr = loc.getWorld().getName() + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ();
        config.set("homes." + player, locStr);
        saveToFile();
    }

    public boolean isAdopted(UUID player) {
        return config.contains("children." + player + ".parent");
    }

    public String getParent(UUID player) {
        return config.getString("children." + player + ".parent");
    }

    public void setParent(UUID child, UUID parent) {
        // A null parent deletes the whole children.<child> section, including any child list
        // stored under it.
        if (parent == null) config.set("children." + child, null);
        else config.set("children." + child + ".parent", parent.toString());
        saveToFile();
    }

    public List<String> getAdoptedChildren(UUID parent) {
        List<String> children = config.getStringList("children." + parent + ".list");
        return children != null ? children : Collections.emptyList();
    }

    public void addAdoptionRequest(UUID parent, UUID child) {
        config.set("adoption-requests." + child, parent.toString());
        saveToFile();
    }

    public UUID getAdoptionRequest(UUID child) {
        String parent = config.getString("adoption-requests." + child);
        if (parent == null) return null;
        try { return UUID.fromString(parent); } catch (IllegalArgumentException e) { return null; }
    }

    public void acceptAdoption(UUID parent, UUID child) {
        config.set("adoption-requests." + child, null);
        // Appends without a duplicate check, so a repeat call lists the child twice. The request
        // is cleared and both links are written before the single save.
        List<String> currentChildren = new ArrayList<>(getAdoptedChildren(parent));
        currentChildren.add(child.toString());
        config.set("children." + parent + ".list", currentChildren);
        config.set("children." + child + ".parent", parent.toString());
        saveToFile();
    }

    public boolean isExcommunicated(UUID player) {
        Long expireTime = config.getLong("excommunication." + player);
        // getLong yields 0 for a missing key, which means the player was never excommunicated.
        // Otherwise the stored value is an expiry time in epoch milliseconds.
        if (expireTime == null || expireTime == 0) return false;
        return System.currentTimeMillis() < expireTime;
    }

    public void setExcommunicated(UUID player, int days) {
        // The cast to long comes before the multiplication, so large day counts don't overflow
        // int. For example, 7 days adds 604,800,000 ms.
        long expiry = System.currentTimeMillis() + ((long) days * 24 * 60 * 60 * 1000);
        config.set("excommunication." + player, expiry);
        saveToFile();
    }

    public long getExcommunicationExpiry(UUID player) {
        return config.getLong("excommunication." + player);
    }

    public int getUnionLevel(UUID player) {
        Long weddingDate = config.getLong("wedding-date." + player);
        if (weddingDate == null || weddingDate == 0) return 0;
        // Counts whole days only, rounded down. With the default 100 XP per day, level i needs
        // i*500 XP, which is 5*i days. So 12 days gives 1,200 XP, which reaches level 2 (1,000)
        // but not level 3 (1,500). The loop caps the level at 5.
        long daysTogether = (System.currentTimeMillis() - weddingDate) / (24 * 60 * 60 * 1000);
        int xp = plugin.getConfig().getInt("union-levels.xp-per-day", 100);
        int totalXp = (int) (daysTogether * xp);
        int level = 0;
        for (int i = 1; i <= 5; i++) {
            int reqXp = i * xp * 5;
            if (totalXp >= reqXp) level = i; else break;
        }
        return level;
    }

    public void updateLastSeen(UUID player) {
        config.set("last-seen." + player, System.currentTimeMillis());
        saveToFile();
    }

    /**
     * Returns 0 when the player has never been stamped.
     */
    public long getLastSeen(UUID player) {
        return config.getLong("last-seen." + player);
    }

    public void save() { saveToFile(); }

    private void saveToFile() {
        try { config.save(file); } catch (IOException e) { e.printStackTrace(); }
    }
}
