/*
 * Tests the way into marriage and out of it. It covers proposals with their refusals and expiry,
 * acceptance, and the priest's officiation with its charges, ring and effects. It also covers the
 * admin's ring setting, the couples list and divorce. Each test drives the plug-in through
 * commands and ticks, then reads messages, the log, balances, the saved config and the data
 * manager.
 */
package melnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melnono.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class WeddingTest extends PluginTest {

    @Test
    void helpShowsWhatEachPlayerMayDo() {
        // Unmarried and without permissions, Alice sees the proposal line but no priest section;
        // Bob, once married and an admin, sees divorce and setitem but no longer propose.
        alice.performCommand("marry help");
        assertGot(alice, msg("help-menu.propose"));
        assertFalse(alice.getMessages().contains(msg("help-menu.priest-title")));
        wed(alice, bob);
        bob.addPermission("marry.admin");
        bob.performCommand("marry");
        assertGot(bob, msg("help-menu.divorce"));
        assertGot(bob, msg("help-menu.setitem"));
        assertFalse(bob.getMessages().contains(msg("help-menu.propose")));
        priest.performCommand("marry");
        assertGot(priest, msg("help-menu.blessing"));
        // The console is turned away, and its line is checked without colour codes because the
        // server strips them when logging.
        server.dispatchCommand(server.getConsoleSender(), "marry help");
        assertTrue(server.getLog().contains("[console] " + ChatColor.stripColor(msg("only-players"))));
    }

    @Test
    void proposalIsAnnouncedAndExpires() {
        alice.performCommand("marry Bob Padre");
        String broadcast = msg("propose.broadcast", "%player%", "Alice", "%target%", "Bob");
        assertGot(priest, broadcast);
        assertGot(bob, msg("propose.target-invite", "%player%", "Alice"));
        // Sixty seconds at 20 ticks each is 1200: after 1199 ticks the proposal still stands and
        // the next tick ends it, after which Bob has nothing to accept.
        server.tick(60 * 20 - 1);
        assertFalse(alice.getMessages().contains(msg("propose.expired")));
        server.tick(1);
        assertGot(alice, msg("propose.expired"));
        bob.performCommand("marry accept Alice");
        assertGot(bob, msg("marry.no-pending"));
    }

    @Test
    void proposalRefusals() {
        alice.performCommand("marry Alice Padre");
        assertGot(alice, msg("propose.self-marry"));
        alice.performCommand("marry Carol Padre");
        assertGot(alice, msg("player-offline"));
        // Without a priest name the hint keeps [jogador] in %target%, not Bob's name.
        alice.performCommand("marry Bob");
        assertGot(alice, msg("propose.need-priest", "%target%", "[jogador]"));
        server.join("Carol");
        alice.performCommand("marry Bob Carol");
        assertGot(alice, msg("propose.priest-no-perm", "%priest%", "Carol"));
        alice.performCommand("marry Bob Padre");
        // Alice's proposal to Bob is still pending, so a second one, to anyone, is refused.
        alice.performCommand("marry Carol Padre");
        assertGot(alice, msg("propose.already-pending"));
    }

    @Test
    void acceptAndRefuse() {
        alice.performCommand("marry Bob Padre");
        bob.performCommand("marry refuse Alice");
        assertGot(bob, msg("propose.refused-sender", "%player%", "Alice"));
        assertGot(alice, msg("propose.refused-target", "%target%", "Bob"));
        // Refusing removed the proposal, so accepting it afterwards finds none.
        bob.performCommand("marry accept Alice");
        assertGot(bob, msg("marry.no-pending"));
        alice.performCommand("marry Bob Padre");
        bob.performCommand("marry accept Alice");
        assertGot(alice, msg("marry.accepted-broadcast", "%player%", "Bob", "%target%", "Alice", "%priest%", "Padre"));
        assertGot(priest, msg("marry.priest-instruction", "%p1%", "Alice", "%p2%", "Bob"));
    }

    @Test
    void officializeChargesSavesGivesTheRingAndCelebrates() {
        // The admin stores a diamond as the ring before the wedding, and Bob is later found
        // holding one.
        Player admin = server.join("Admin");
        admin.addPermission("marry.admin");
        admin.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        admin.performCommand("marry setitem");
        wed(alice, bob);
        // wed gives each partner 250000 and both end at 0, while the priest gains 50000.
        assertEquals(0, economy.getBalance(alice));
        assertEquals(0, economy.getBalance(bob));
        assertEquals(50000, economy.getBalance(priest));
        assertTrue(data().areMarried(bob.getUniqueId(), alice.getUniqueId()));
        assertEquals(Material.DIAMOND, bob.getInventory().getItemInMainHand().getType());
        // The particles appear 1.5 blocks above height 64, where everyone joined.
        assertTrue(server.getLog().contains("20 HEART particles at world 0.0 65.5 0.0"));
        assertTrue(server.getLog().contains("20 HAPPY_VILLAGER particles at world 0.0 65.5 0.0"));
        // Within 41 ticks all three delayed fireworks have gone off.
        server.tick(41);
        assertEquals(3, server.getLog().stream().filter(line -> line.startsWith("Firework detonated")).count());
        assertGot(alice, msg("marry.success-broadcast", "%priest%", "Padre", "%p1%", "Alice", "%p2%", "Bob"));
    }

    @Test
    void officializeRefusals() {
        priest.performCommand("marry officialize Alice Bob");
        assertGot(priest, msg("marry.not-accepted"));
        economy.setBalance(alice, 250000);
        economy.setBalance(bob, 1000);
        alice.performCommand("marry Bob Padre");
        bob.performCommand("marry accept Alice");
        priest.performCommand("marry officialize Alice Bob");
        assertGot(priest, msg("marry.no-money"));
        // Bob's 1000 cannot cover his share; Alice's unchanged 250000 shows that nothing is taken
        // from either partner when one falls short.
        assertEquals(250000, economy.getBalance(alice));
        assertFalse(data().areMarried(alice.getUniqueId(), bob.getUniqueId()));
    }

    @Test
    void weddingEffectsFollowTheirSettings() {
        // set changes only the loaded config, which the wedding reads when it takes place.
        plugin.getConfig().set("effects.particles-heart.enabled", false);
        wed(alice, bob);
        assertFalse(server.getLog().stream().anyMatch(line -> line.contains("HEART")));
        assertEquals(2, server.getLog().stream().filter(line -> line.contains("HAPPY_VILLAGER")).count());
    }

    @Test
    void setItemStoresTheHeldItem() {
        alice.addPermission("marry.admin");
        alice.performCommand("marry setitem");
        assertGot(alice, msg("errors.no-item-hand"));
        alice.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 2));
        alice.performCommand("marry setitem");
        assertGot(alice, msg("admin.setitem-success"));
        // This reads the file on disk, so setitem must have saved the config.
        String stored = YamlConfiguration.loadConfiguration(new File(dir, "plugins/WeddingAndPriests/config.yml")).getString("settings.marriage-item-base64");
        assertNotNull(stored);
        // The stack's text holds its type and amount, so both survive the Base64 round trip.
        assertEquals("EMERALD x2", Utils.itemFrom64(stored).toString());
    }

    @Test
    void listPagesTenCouples() {
        // Ten couples of unknown players plus Alice and Bob make eleven, which is two pages at ten
        // a page; married 2 is asked like list, and page 3 is past the end.
        for (int i = 0; i < 10; i++) data().saveMarriage(UUID.randomUUID(), UUID.randomUUID());
        wed(alice, bob);
        alice.performCommand("marry list");
        assertGot(alice, msg("list.title", "%page%", "1", "%total%", "2"));
        assertGot(alice, msg("list.next-page", "%next%", "2"));
        alice.performCommand("marry married 2");
        assertGot(alice, msg("list.entry", "%p1%", "Alice", "%p2%", "Bob"));
        alice.performCommand("marry list 3");
        assertGot(alice, msg("list.invalid-page", "%max%", "2"));
        // A page that is not a number gets its own error.
        alice.performCommand("marry list dois");
        assertGot(alice, msg("errors.invalid-page"));
    }

    @Test
    void divorceChargesAndRemovesBothSides() {
        plugin.getConfig().set("settings.married-group", "casados");
        wed(alice, bob);
        // No lp command exists on the test server, so the group change the plug-in dispatches
        // appears in the log as an unknown command.
        assertTrue(server.getLog().contains("Unknown command: lp user Bob parent add casados"));
        plugin.getConfig().set("settings.divorce-cost", 1000);
        economy.setBalance(alice, 5000);
        alice.performCommand("marry divorce");
        // The divorce cost of 1000 taken from 5000 leaves 4000, and Bob's side of the marriage is
        // gone too.
        assertEquals(4000, economy.getBalance(alice));
        assertTrue(data().getPartnerList(bob.getUniqueId()).isEmpty());
        assertGot(bob, msg("divorce.broadcast", "%player%", "Alice", "%target%", "Bob"));
        assertTrue(server.getLog().contains("Unknown command: lp user Bob parent remove casados"));
    }

    @Test
    void divorceAsksForAPartnerWhenThereAreSeveral() {
        // Two partners are allowed, and wed refills Alice's balance, so she can pay for the second
        // wedding.
        plugin.getConfig().set("settings.multi-partners.enabled", true);
        plugin.getConfig().set("settings.multi-partners.max-partners", 2);
        Player carol = server.join("Carol");
        wed(alice, bob);
        wed(alice, carol);
        alice.performCommand("marry divorce");
        assertGot(alice, msg("divorce.specify-partner"));
        alice.performCommand("marry divorce Carol");
        // Only Bob remains as Alice's partner, and Carol's list is empty.
        assertEquals(List.of(bob.getUniqueId().toString()), data().getPartnerList(alice.getUniqueId()));
        assertTrue(data().getPartnerList(carol.getUniqueId()).isEmpty());
    }
}
