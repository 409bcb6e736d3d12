/*
 * Checks what a married couple can do by sending commands, asking for tab completions and firing
 * events, then reading messages, the server log, balances and stored data. JUnit runs PluginTest's
 * setup before marry, so every test starts with Alice and Bob online and wed by Padre.
 */
package melnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoupleTest extends PluginTest {

    @BeforeEach
    void marry() {
        wed(alice, bob);
    }

    /**
     * Height 64 and z 0 match the join spot at x 0, so within one world x alone sets the distance;
     * at("world", 40) is 40 blocks from the others.
     */
    private Location at(String world, double x) {
        return new Location(server.world(world), x, 64, 0);
    }

    @Test
    void tpGoesToThePartnerThenWaits() {
        bob.setLocation(at("world", 40));
        alice.performCommand("marry tp");
        assertEquals(40, alice.getLocation().getX());
        assertGot(alice, msg("tp.success", "%player%", "Bob"));
        // Asked again at once, the teleport is refused; the cooldown text ends in a seconds count
        // the test cannot predict, so only the part before %seconds% is compared.
        alice.performCommand("marry tp");
        assertTrue(alice.getMessages().get(alice.getMessages().size() - 1).startsWith(msg("tp.cooldown").split("%seconds%")[0]));
    }

    @Test
    void sharedHomeIsStoredAndKeptNearThePartners() {
        alice.setLocation(at("world", 10));
        alice.performCommand("marry sethome");
        assertGot(alice, msg("shared-home.set-success"));
        // Bob at x 500 is 490 blocks from Alice at x 10; the refusal carries 100 as its distance,
        // and the later teleport to x 10 shows the first home was kept.
        bob.setLocation(at("world", 500));
        bob.performCommand("marry sethome");
        assertGot(bob, msg("shared-home.too-far", "%distance%", "100"));
        bob.performCommand("marry home");
        assertEquals(10, bob.getLocation().getX());
        assertGot(bob, msg("shared-home.teleport-success"));
    }

    @Test
    void blessingReachesOnlyPlayersWithinTheRadius() {
        // Alice stays at the join spot beside the priest while Bob stands 21 blocks off, so the
        // blessing must reach 0 blocks but not 21; 6000 ticks at 20 a second is five minutes.
        bob.setLocation(at("world", 21));
        priest.performCommand("marry blessing");
        assertGot(priest, msg("blessing.success"));
        assertTrue(server.getLog().contains("Alice got SPEED 1 for 6000 ticks"));
        assertTrue(server.getLog().contains("Alice got LUCK 1 for 6000 ticks"));
        assertFalse(server.getLog().stream().anyMatch(line -> line.startsWith("Bob got")));
    }

    @Test
    void adoptionChargesRecordsTheChildAndKeepsTheSlotLimit() {
        Player carol = server.join("Carol");
        server.join("Dave");
        economy.setBalance(alice, 250000);
        alice.performCommand("marry adopt Carol");
        // 250000 down to 150000 puts the adoption price at 100000, taken when the request is sent,
        // before Carol accepts.
        assertEquals(150000, economy.getBalance(alice));
        assertGot(carol, msg("adoption.received", "%parent%", "Alice"));
        carol.performCommand("marry acceptadopt");
        assertGot(alice, msg("adoption.accepted-parent", "%child%", "Carol"));
        assertEquals(alice.getUniqueId().toString(), data().getParent(carol.getUniqueId()));
        // With one child already, the request for Dave is refused, and the unchanged balance shows
        // the refusal costs nothing.
        alice.performCommand("marry adopt Dave");
        assertGot(alice, msg("adoption.limit-reached"));
        assertEquals(150000, economy.getBalance(alice));
    }

    @Test
    void excommunicationChargesThePriestAndStoresTheExpiry() {
        economy.setBalance(priest, 600000);
        priest.performCommand("marry excommunicate Bob");
        // 600000 down to 100000 puts the price at 500000; dividing the milliseconds left by 86 400
        // 000, one day, and rounding absorbs the test's own run time, so an expiry seven days
        // ahead gives 7.
        assertEquals(100000, economy.getBalance(priest));
        long left = data().getExcommunicationExpiry(bob.getUniqueId()) - System.currentTimeMillis();
        assertEquals(7, Math.round(left / 86_400_000.0));
        assertGot(bob, msg("excommunication.applied", "%days%", "7"));
    }

    @Test
    void familyShowsPartnerChildrenParentAndInLaws() {
        Player carol = server.join("Carol");
        economy.setBalance(alice, 100000);
        alice.performCommand("marry adopt Carol");
        carol.performCommand("marry acceptadopt");
        alice.performCommand("marry family");
        assertGot(alice, msg("family.partner", "%partner%", "Bob"));
        assertGot(alice, msg("family.children"));
        carol.performCommand("marry family");
        assertGot(carol, msg("family.parent", "%parent%", "Alice"));
        assertGot(carol, msg("family.in-laws", "%inlaw%", "Bob"));
    }

    @Test
    void tabCompletesSubcommandsAndPlayers() {
        List<String> first = server.tabComplete(alice, "marry ");
        // The trailing space leaves an empty argument, so all first-word choices come back:
        // subcommands and online players other than Alice, with officialize offered only to the
        // priest.
        assertTrue(first.containsAll(List.of("help", "divorce", "adopt", "Bob", "Padre")));
        assertFalse(first.contains("Alice"));
        assertFalse(first.contains("officialize"));
        assertTrue(server.tabComplete(priest, "marry o").contains("officialize"));
        assertEquals(List.of("Bob"), server.tabComplete(alice, "marry accept b"));
    }

    @Test
    void xpIsBoostedOnlyNearThePartner() {
        // Bob stands beside Alice at the join spot, so 10 XP becomes 11; at 11 blocks away or in
        // another world the amount stays 10.
        assertEquals(11, gainXp(alice, 10));
        assertGot(alice, "§7[§dXP+§7] §a+1 XP");
        bob.setLocation(at("world", 11));
        assertEquals(10, gainXp(alice, 10));
        bob.setLocation(at("nether", 0));
        assertEquals(10, gainXp(alice, 10));
    }

    private int gainXp(Player player, int amount) {
        PlayerExpChangeEvent event = new PlayerExpChangeEvent(player, amount);
        server.getPluginManager().callEvent(event);
        return event.getAmount();
    }

    @Test
    void sneakingRightClickOnThePartnerKisses() {
        // Only one of the four clicks kisses: the first is not sneaking, the second targets the
        // priest, and of the two sneaking clicks on Bob just one gives the message and the 6 heart
        // particles.
        click(alice, bob);
        alice.setSneaking(true);
        click(alice, priest);
        click(alice, bob);
        click(alice, bob);
        assertEquals(1, bob.getMessages().stream().filter(m -> m.contains("deu-te um beijo")).count());
        assertEquals(1, server.getLog().stream().filter(line -> line.startsWith("6 HEART")).count());
        assertFalse(priest.getMessages().stream().anyMatch(m -> m.contains("beijo")));
    }

    private void click(Player player, Player target) {
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
    }
}
