// Stand-in for an economy plug-in under Vault: balances kept in memory, each change printed on the server's console.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

public class MemoryEconomy implements Economy {

    private final Server server;
    private final Map<UUID, Double> balances = new HashMap<>();

    /** Registers itself with the server, as an economy plug-in does under Vault. */
    public MemoryEconomy(Server server) {
        this.server = server;
        server.getServicesManager().register(Economy.class, this);
    }

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    public boolean withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || getBalance(player) < amount) return false;
        setBalance(player, getBalance(player) - amount);
        return true;
    }

    public boolean depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return false;
        setBalance(player, getBalance(player) + amount);
        return true;
    }

    public void setBalance(OfflinePlayer player, double amount) {
        server.print("Balance of " + player.getName() + ": " + getBalance(player) + " -> " + amount);
        balances.put(player.getUniqueId(), amount);
    }
}
