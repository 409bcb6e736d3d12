package melnono.managers;

import melnono.weddingandpriests.Marriage;

import net.milkbowl.vault.economy.Economy;

/**
 * Holds the economy that Vault serves. setupEconomy runs on every enable, so a reload looks it up
 * again.
 */
public class EconomyManager {

    private static Economy economy;

    public static boolean setupEconomy(Marriage plugin) {
        economy = plugin.getServer().getServicesManager().load(Economy.class);
        return economy != null;
    }

    public static boolean isEconomyAvailable() {
        return economy != null;
    }

    public static Economy getEconomy() {
        return economy;
    }
}
