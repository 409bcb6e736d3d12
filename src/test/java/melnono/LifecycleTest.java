/*
 * Tests start-up, shutdown and reload. Enabling writes the config and language files, and a server
 * without an economy leaves the plug-in off. A couple saved on disable is found by a new server
 * using the same folder, and reload rereads both files for admins only. The priests list and
 * last-seen times are checked as well.
 */
package melnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melnono.weddingandpriests.Marriage;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.MemoryEconomy;

class LifecycleTest extends PluginTest {

    @Test
    void enableWritesFilesAndAnswersCommands() {
        File folder = new File(dir, "plugins/WeddingAndPriests");
        assertTrue(new File(folder, "config.yml").exists());
        assertTrue(new File(folder, "lang_pt.yml").exists());
        alice.performCommand("marry");
        assertGot(alice, msg("help-menu.title"));
        server.dispatchCommand(server.getConsoleSender(), "marriagereload");
        assertTrue(server.getLog().contains("[console] Plugin recarregado com sucesso!"));
    }

    @Test
    void withoutEconomyThePluginDisablesItself() throws Exception {
        // No economy is registered on this server, so the plug-in's lookup finds none and it turns
        // itself off.
        Server bare = new Server(new File(dir, "bare"), null);
        Marriage disabled = (Marriage) bare.loadPlugin(getClass().getClassLoader());
        assertFalse(disabled.isEnabled());
        assertTrue(bare.getLog().contains("[SEVERE] [WeddingAndPriests] Vault não encontrado! A desativar o plugin..."));
    }

    @Test
    void disableSavesAndANewServerFindsTheCouple() throws Exception {
        wed(alice, bob);
        // Only the folder dir carries over to the new server, so the couple can be found only if
        // disabling wrote it to disk; a new economy is made before loading so that enabling
        // succeeds.
        server.shutdown();
        server = new Server(dir, null);
        new MemoryEconomy(server);
        plugin = (Marriage) server.loadPlugin(getClass().getClassLoader());
        Player again = server.join("Alice");
        server.join("Bob");
        again.performCommand("marry family");
        assertGot(again, msg("family.partner", "%partner%", "Bob"));
    }

    @Test
    void priestsListsOnlinePriestsOrNone() {
        alice.performCommand("priests");
        assertGot(alice, msg("priests.online-title"));
        assertGot(alice, msg("prefix") + " §7| §fPadre");
        server.quit("Padre");
        alice.performCommand("priests");
        assertGot(alice, msg("priests.none-online"));
    }

    @Test
    void reloadReadsConfigAndLanguageAgainForAdminsOnly() throws Exception {
        File folder = new File(dir, "plugins/WeddingAndPriests");
        // The config now holds only proposal-expiry 5, so reading 5 rather than the fallback 60
        // shows the file was read again.
        Files.writeString(new File(folder, "config.yml").toPath(), "settings:\n  proposal-expiry: 5\n");
        File lang = new File(folder, "lang_pt.yml");
        Files.writeString(lang.toPath(), Files.readString(lang.toPath()).replace("Sem permissão!", "Proibido!"));
        // Alice lacks marry.admin, so this first reload is refused.
        alice.performCommand("marriagereload");
        assertGot(alice, msg("no-permission"));
        alice.addPermission("marry.admin");
        alice.performCommand("marriagereload");
        assertEquals(5, plugin.getConfig().getInt("settings.proposal-expiry", 60));
        assertEquals("&cProibido!", plugin.getLang().getString("no-permission"));
    }

    @Test
    void joinAndQuitRecordLastSeen() throws Exception {
        long joined = data().getLastSeen(alice.getUniqueId());
        assertTrue(joined > 0);
        // Two milliseconds of sleep make the quit time later than the join time.
        Thread.sleep(2);
        server.quit("Alice");
        assertTrue(data().getLastSeen(alice.getUniqueId()) > joined);
    }
}
