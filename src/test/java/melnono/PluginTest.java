package melnono;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melnono.managers.DataManager;
import melnono.managers.PluginManager;
import melnono.utils.Utils;
import melnono.weddingandpriests.Marriage;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.MemoryEconomy;

/**
 * Starts the stand-in server with its economy and loads the plug-in from plugin.yml, as a server
 * does; Alice and Bob are online players and Padre a priest.
 */
abstract class PluginTest {

    @TempDir
    File dir;
    Server server;
    MemoryEconomy economy;
    Marriage plugin;
    Player alice, bob, priest;

    @BeforeEach
    void start() throws Exception {
        server = new Server(dir, null);
        economy = new MemoryEconomy(server);
        plugin = (Marriage) server.loadPlugin(getClass().getClassLoader());
        alice = server.join("Alice");
        bob = server.join("Bob");
        priest = server.join("Padre");
        priest.addPermission("marry.priest");
    }

    @AfterEach
    void stop() {
        server.shutdown();
        assertFalse(server.getLog().stream().anyMatch(line -> line.contains("Missing")), () -> String.join("\n", server.getLog()));
    }

    DataManager data() {
        return PluginManager.getInstance().getDataManager();
    }

    /** The language file's text for key, as the plug-in sends it, with each placeholder pair replaced. */
    String msg(String key, String... replacements) {
        String text = Utils.colorize(plugin.getLang().getString("prefix", "") + plugin.getLang().getString(key));
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        return text;
    }

    static void assertGot(Player player, String message) {
        assertTrue(player.getMessages().contains(message), () -> player.getName() + " did not get '" + message + "' in " + player.getMessages());
    }

    /** Proposal, acceptance and wedding, each partner able to pay their half. */
    void wed(Player first, Player second) {
        economy.setBalance(first, 250000);
        economy.setBalance(second, 250000);
        first.performCommand("marry " + second.getName() + " Padre");
        second.performCommand("marry accept " + first.getName());
        priest.performCommand("marry officialize " + first.getName() + " " + second.getName());
    }
}
