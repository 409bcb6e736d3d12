/*
 * Handles the marriage command for players. onCommand routes the first argument to a handler, and
 * any unrecognised first argument is read as a proposal of the form target then priest. A wedding
 * moves through three stages kept in memory: handlePropose puts the proposer in pendingProposals,
 * handleAccept moves the pair into acceptedWaitingPriest and acceptedProposals, and
 * handleFormalize, run by the named priest, charges both partners, pays the priest and stores the
 * union through DataManager. Scheduled tasks clear the pending and accepted stages after a delay.
 * Other handlers cover divorce, teleport, shared homes, adoption, excommunication, listing and
 * family display, reading persistent state from DataManager and prices from the plugin config.
 */
package melnono.commands;

import melnono.managers.DataManager;
import melnono.managers.EconomyManager;
import melnono.managers.EffectsManager;
import melnono.managers.PluginManager;
import melnono.utils.Utils;
import melnono.weddingandpriests.Marriage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One instance holds every in-flight proposal in its concurrent maps, so the pending and accepted
 * stages live only in this object's memory and are gone after a restart.
 */
@SuppressWarnings("deprecation")
public class MarryCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of the config, the language file and the teleport cooldown map, and the owner passed
     * to the scheduler for the delayed tasks.
     */
    private final Marriage plugin;
    /**
     * Keyed by the proposer's UUID, so a proposer has at most one open proposal; handlePropose
     * enforces this with containsKey before putting.
     */
    private final ConcurrentHashMap<UUID, ProposalData> pendingProposals = new ConcurrentHashMap<>();
    /**
     * Symmetric link filled by handleAccept: each partner's UUID maps to the other's, so
     * officialize can find the pair whichever name comes first.
     */
    private final ConcurrentHashMap<UUID, UUID> acceptedWaitingPriest = new ConcurrentHashMap<>();
    /**
     * The accepted proposal, stored under both UUIDs, so officialize can check the named priest.
     */
    private final ConcurrentHashMap<UUID, ProposalData> acceptedProposals = new ConcurrentHashMap<>();
    /**
     * 300 seconds at the standard 20 ticks per second; once it passes, the accepted stage is
     * dropped and officialize reports not-accepted.
     */
    private static final long ACCEPT_EXPIRY_TICKS = 6000L;

    public MarryCommand(Marriage plugin) {
        this.plugin = plugin;
    }

    /**
     * Immutable proposal record. It does not override equals, so the remove(key, value) calls in
     * the expiry tasks match only this exact instance and leave a newer proposal under the same
     * key untouched.
     */
    private static class ProposalData {
        final UUID target;
        final UUID priest;

        ProposalData(UUID target, UUID priest) {
            this.target = target;
            this.priest = priest;
        }
    }

    /**
     * Resolves a language path to a colorized message with the configured prefix in front. An
     * absent path yields a visible missing-message line instead of null, so callers can chain
     * replace without a null check.
     */
    private String getMsg(String path) {
        String prefix = Utils.colorize(plugin.getLang().getString("prefix", ""));
        String msg = plugin.getLang().getString(path);
        if (msg == null) return Utils.colorize(prefix + "&cMissing message: " + path);
        return Utils.colorize(prefix + msg);
    }

    /**
     * Like getMsg but without the prefix; used for broadcasts, help lines and titles.
     */
    private String getMsgRaw(String path) {
        String msg = plugin.getLang().getString(path);
        return (msg != null) ? Utils.colorize(msg) : Utils.colorize("&cMissing: " + path);
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text; each handler sends its
     * own errors.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handler needs a Player for permissions, economy or location, so other senders only
        // get a message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Utils.colorize(plugin.getLang().getString("only-players", "&cApenas jogadores podem usar este comando.")));
            return true;
        }
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }
        // Lowercased so any capitalisation reaches the same case; the args array, including
        // args[0], is still passed on unchanged.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "help" -> sendHelp(player);
            case "accept" -> handleAccept(player, args);
            case "refuse" -> handleRefuse(player, args);
            case "officialize" -> handleFormalize(player, args);
            case "setitem" -> handleSetItem(player);
            case "list", "married" -> handleList(player, args);
            case "divorce" -> handleDivorce(player, args);
            case "tp" -> handleTp(player);
            case "sethome" -> handleSetHome(player);
            case "home" -> handleHome(player);
            case "blessing" -> handleBlessing(player);
            case "adopt" -> handleAdopt(player, args);
            case "acceptadopt" -> handleAcceptAdopt(player, args);
            case "excommunicate" -> handleExcommunicate(player, args);
            case "family" -> handleFamily(player, args);
            // Anything else is taken as "<target> <priest>" for a proposal
            default -> handlePropose(player, args);
        }
        return true;
    }

    /**
     * Builds the help menu from the player's state: players neither married nor adopted see the
     * proposal commands, married or adopted players see the family commands, and the priest and
     * admin sections are added by permission.
     */
    private void sendHelp(Player player) {
        DataManager dm = PluginManager.getInstance().getDataManager();
        boolean isMarried = !dm.getPartnerList(player.getUniqueId()).isEmpty();
        boolean isAdopted = dm.isAdopted(player.getUniqueId());
        boolean isPriest = player.hasPermission("marry.priest");
        boolean isAdmin = player.hasPermission("marry.admin");
        boolean canTp = player.hasPermission("marry.tp");

        player.sendMessage(getMsgRaw("help-menu.title"));

        boolean hasCommands = false;

        if (!isMarried && !isAdopted) {
            player.sendMessage(getMsgRaw("help-menu.player-title"));
            player.sendMessage(getMsgRaw("help-menu.propose"));
            player.sendMessage(getMsgRaw("help-menu.accept"));
            player.sendMessage(getMsgRaw("help-menu.refuse"));
            hasCommands = true;
        }

        if (isMarried || isAdopted) {
            player.sendMessage(getMsgRaw("help-menu.player-title"));
            // An adopted player is shown acceptadopt instead of adopt, even when also married.
            if (!isAdopted) {
                player.sendMessage(getMsgRaw("help-menu.adopt"));
            } else {
                player.sendMessage(getMsgRaw("help-menu.acceptadopt"));
            }
            player.sendMessage(getMsgRaw("help-menu.list"));
            player.sendMessage(getMsgRaw("help-menu.family"));
            player.sendMessage(getMsgRaw("help-menu.sethome"));
            player.sendMessage(getMsgRaw("help-menu.home"));
            player.sendMessage(getMsgRaw("help-menu.divorce"));
            if (canTp) {
                player.sendMessage(getMsgRaw("help-menu.tp"));
            }
            hasCommands = true;
        }

        if (isPriest) {
            player.sendMessage(getMsgRaw("help-menu.priest-title"));
            player.sendMessage(getMsgRaw("help-menu.blessing"));
            player.sendMessage(getMsgRaw("help-menu.excommunicate"));
            hasCommands = true;
        }

        if (isAdmin) {
            player.sendMessage(getMsgRaw("help-menu.admin-title"));
            player.sendMessage(getMsgRaw("help-menu.setitem"));
            hasCommands = true;
        }


        if (!hasCommands) {
            player.sendMessage(getMsgRaw("help-menu.title"));
        }
    }

    /**
     * Stores the held item as the wedding ring that handleFormalize later hands out. The item is
     * serialized by Utils.itemTo64 into settings.marriage-item-base64 and the config is saved to
     * disk at once.
     */
    private void handleSetItem(Player player) {
        if (!player.hasPermission("marry.admin")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // Both a null stack and an air stack count as an empty hand.
        if (held == null || held.getType().isAir()) {
            player.sendMessage(getMsg("errors.no-item-hand"));
            return;
        }
        String b64 = Utils.itemTo64(held);
        // A null result means serialization failed, and the config is left as it was.
        if (b64 == null) {
            player.sendMessage(getMsg("errors.item-serialize"));
            return;
        }
        plugin.getConfig().set("settings.marriage-item-base64", b64);
        plugin.saveConfig();
        player.sendMessage(getMsg("admin.setitem-success"));
    }

    /**
     * Here args are the raw command args, so args[0] is the target name and args[1] the priest
     * name. Checks run in order: permission, arity, the proposer's partner limit, an already open
     * proposal, self-proposal, target online, not already wed to each other, target's limit, then
     * the priest being online, holding marry.priest and differing from both partners.
     */
    private void handlePropose(Player player, String[] args) {
        if (!player.hasPermission("marry.user")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(getMsg("propose.need-priest").replace("%target%", "[jogador]"));
            return;
        }

        DataManager dm = PluginManager.getInstance().getDataManager();
        if (dm.hasReachedPartnerLimit(player.getUniqueId())) {
            player.sendMessage(getMsg("propose.already-married"));
            return;
        }
        if (pendingProposals.containsKey(player.getUniqueId())) {
            player.sendMessage(getMsg("propose.already-pending"));
            return;
        }

        // Characters other than letters, digits and underscore are stripped before lookup, so
        // "abc_1!" becomes "abc_1"; the self-check compares the stripped name ignoring case.
        String targetName = args[0].replaceAll("[^a-zA-Z0-9_]", "");
        if (targetName.equalsIgnoreCase(player.getName())) {
            player.sendMessage(getMsg("propose.self-marry"));
            return;
        }
        // Only online players can be proposed to.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            player.sendMessage(getMsg("player-offline"));
            return;
        }
        if (dm.areMarried(player.getUniqueId(), target.getUniqueId())) {
            player.sendMessage(getMsg("propose.already-married-each-other"));
            return;
        }
        if (dm.hasReachedPartnerLimit(target.getUniqueId())) {
            player.sendMessage(getMsg("propose.target-partner-limit"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(getMsg("propose.need-priest").replace("%target%", target.getName()));
            return;
        }
        String priestName = args[1].replaceAll("[^a-zA-Z0-9_]", "");
        Player priest = Bukkit.getPlayer(priestName);
        if (priest == null) {
            player.sendMessage(getMsg("player-offline"));
            return;
        }
        if (!priest.hasPermission("marry.priest")) {
            player.sendMessage(getMsg("propose.priest-no-perm").replace("%priest%", priest.getName()));
            return;
        }
        // The permission message is reused with an empty name when the priest would be the
        // proposer or the target, so nobody can officiate their own wedding.
        if (priest.equals(player)) {
            player.sendMessage(getMsg("propose.priest-no-perm").replace("%priest%", ""));
            return;
        }
        if (priest.equals(target)) {
            player.sendMessage(getMsg("propose.priest-no-perm").replace("%priest%", ""));
            return;
        }

        // The proposal object is kept in a local so the expiry task below can remove exactly this
        // entry.
        UUID pUUID = player.getUniqueId();
        ProposalData proposal = new ProposalData(target.getUniqueId(), priest.getUniqueId());
        pendingProposals.put(pUUID, proposal);
        Bukkit.broadcastMessage(getMsgRaw("propose.broadcast")
                .replace("%player%", player.getName())
                .replace("%target%", target.getName()));
        target.sendMessage(getMsg("propose.target-invite").replace("%player%", player.getName()));
        // The expiry is configured in seconds and scheduled in ticks: the default 60 becomes 60 *
        // 20 = 1200 ticks. The task runs on the server's main thread.
        int expiry = plugin.getConfig().getInt("settings.proposal-expiry", 60);
        new BukkitRunnable() {
            @Override
            public void run() {
                // An entry that was already removed by accept or refuse, or replaced by a newer
                // proposal, is left alone and produces no expiry message.
                if (pendingProposals.remove(pUUID, proposal)) {
                    // The proposer may have logged off by then, so the message goes out only when
                    // they are online.
                    Player p = Bukkit.getPlayer(pUUID);
                    if (p != null) {
                        p.sendMessage(getMsg("propose.expired"));
                    }
                }
            }
        }.runTaskLater(plugin, expiry * 20L);
    }

    /**
     * The target accepts with "accept <requester>". The requester is looked up by the raw name,
     * and the pending entry must name this player as its target, so accepting someone else's
     * proposal or an expired one reports no-pending.
     */
    private void handleAccept(Player player, String[] args) {
        if (!player.hasPermission("marry.user")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(getMsg("marry.indicate-requester"));
            return;
        }

        Player requester = Bukkit.getPlayer(args[1]);
        if (requester == null) {
            player.sendMessage(getMsg("player-offline"));
            return;
        }

        UUID rUUID = requester.getUniqueId();
        ProposalData data = pendingProposals.get(rUUID);
        if (data == null || !data.target.equals(player.getUniqueId())) {
            player.sendMessage(getMsg("marry.no-pending"));
            return;
        }

        // The proposal leaves the pending map at this point. From here on acceptedWaitingPriest
        // links the pair, and acceptedProposals keeps the priest that officialize checks.
        pendingProposals.remove(rUUID);
        acceptedWaitingPriest.put(player.getUniqueId(), rUUID);
        acceptedWaitingPriest.put(rUUID, player.getUniqueId());
        acceptedProposals.put(player.getUniqueId(), data);
        acceptedProposals.put(rUUID, data);
        // After ACCEPT_EXPIRY_TICKS both directions are dropped, whether or not the wedding took
        // place, unless a later accept has replaced them.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (acceptedProposals.remove(player.getUniqueId(), data)) acceptedWaitingPriest.remove(player.getUniqueId());
                if (acceptedProposals.remove(rUUID, data)) acceptedWaitingPriest.remove(rUUID);
            }
        }.runTaskLater(plugin, ACCEPT_EXPIRY_TICKS);
        // The priest was online at proposal time but may have left since; the broadcast then shows
        // "?" and no instruction is sent, yet the accepted stage is still stored.
        Player priest = Bukkit.getPlayer(data.priest);
        String priestName = (priest != null) ? priest.getName() : "?";
        Bukkit.broadcastMessage(getMsgRaw("marry.accepted-broadcast")
                .replace("%player%", player.getName())
                .replace("%target%", requester.getName())
                .replace("%priest%", priestName));

        if (priest != null) {
            priest.sendMessage(getMsg("marry.priest-instruction")
                    .replace("%p1%", requester.getName())
                    .replace("%p2%", player.getName()));
        }
    }

    /**
     * Uses the same lookup as handleAccept; a matching proposal is removed and both players and
     * the server are told. The expiry task scheduled at proposal time then finds the entry gone
     * and stays silent.
     */
    private void handleRefuse(Player player, String[] args) {
        if (!player.hasPermission("marry.user")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(getMsg("marry.indicate-requester"));
            return;
        }
        Player requester = Bukkit.getPlayer(args[1]);
        if (requester == null) {
            player.sendMessage(getMsg("player-offline"));
            return;
        }
        UUID rUUID = requester.getUniqueId();
        ProposalData data = pendingProposals.get(rUUID);
        if (data == null || !data.target.equals(player.getUniqueId())) {
            player.sendMessage(getMsg("marry.no-pending"));
            return;
        }
        pendingProposals.remove(rUUID);
        player.sendMessage(getMsg("propose.refused-sender").replace("%player%", requester.getName()));
        requester.sendMessage(getMsg("propose.refused-target").replace("%target%", player.getName()));
        Bukkit.broadcastMessage(getMsgRaw("propose.refused-broadcast")
                .replace("%player%", requester.getName())
                .replace("%target%", player.getName()));
    }

    /**
     * Run by the priest as "officialize <p1> <p2>", in either name order. Both players must be
     * online and linked in acceptedWaitingPriest, and the caller must be the priest stored with
     * their proposal. The partner limits are checked again because either player may have married
     * someone else after accepting.
     */
    private void handleFormalize(Player player, String[] args) {
        if (!player.hasPermission("marry.priest")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(getMsg("marry.formalize-usage"));
            return;
        }

        String p1Name = args[1].replaceAll("[^a-zA-Z0-9_]", "");
        String p2Name = args[2].replaceAll("[^a-zA-Z0-9_]", "");
        Player p1 = Bukkit.getPlayer(p1Name);
        Player p2 = Bukkit.getPlayer(p2Name);
        if (p1 == null || p2 == null) {
            player.sendMessage(getMsg("player-offline"));
            return;
        }
        UUID uuid1 = p1.getUniqueId();
        UUID uuid2 = p2.getUniqueId();
        // Checked in both directions; handleAccept writes both, but the expiry task removes each
        // direction separately.
        boolean bothAccepted = (acceptedWaitingPriest.containsKey(uuid1) && acceptedWaitingPriest.get(uuid1).equals(uuid2)) ||
                (acceptedWaitingPriest.containsKey(uuid2) && acceptedWaitingPriest.get(uuid2).equals(uuid1));
        if (!bothAccepted) {
            player.sendMessage(getMsg("marry.not-accepted"));
            return;
        }
        ProposalData proposal1 = acceptedProposals.get(uuid1);
        ProposalData proposal2 = acceptedProposals.get(uuid2);
        if (proposal1 != null && proposal2 != null) {
            // The caller passes if either stored proposal names them as priest; after handleAccept
            // both keys hold the same object, so the two normally agree.
            if (!proposal1.priest.equals(player.getUniqueId()) && !proposal2.priest.equals(player.getUniqueId())) {
                player.sendMessage(getMsg("marry.not-accepted"));
                return;
            }
        }

        DataManager dm = PluginManager.getInstance().getDataManager();
        if (dm.areMarried(uuid1, uuid2)) {
            player.sendMessage(getMsg("propose.already-married-each-other"));
            return;
        }
        if (dm.hasReachedPartnerLimit(uuid1) || dm.hasReachedPartnerLimit(uuid2)) {
            player.sendMessage(getMsg("propose.already-married"));
            return;
        }

        if (!EconomyManager.isEconomyAvailable()) {
            player.sendMessage(getMsg("errors.economy-unavailable"));
            return;
        }
        Economy econ = EconomyManager.getEconomy();
        // The cost is split evenly: with the default 500000 each partner pays 250000. Both
        // balances are checked before anything is withdrawn, so a shortfall on either side charges
        // nobody.
        double cost = plugin.getConfig().getDouble("settings.marriage-cost", 500000);
        double half = cost / 2.0;
        if (econ.getBalance(p1) < half) {
            player.sendMessage(getMsg("marry.no-money"));
            // A failed payment drops the accepted link, so the couple must propose and accept
            // again before another officialize passes the bothAccepted check.
            acceptedWaitingPriest.remove(uuid1);
            acceptedWaitingPriest.remove(uuid2);
            return;
        }
        if (econ.getBalance(p2) < half) {
            player.sendMessage(getMsg("marry.no-money"));
            acceptedWaitingPriest.remove(uuid1);
            acceptedWaitingPriest.remove(uuid2);
            return;
        }
        econ.withdrawPlayer(p1, half);
        econ.withdrawPlayer(p2, half);
        // The commission is a fraction of the full cost, not of each half: the default 0.10 of
        // 500000 pays the priest 50000, deposited separately from the two withdrawals.
        double commission = plugin.getConfig().getDouble("settings.priest-commission", 0.10);
        econ.depositPlayer(player, cost * commission);
        // The marriage is persisted first, then the in-memory link is cleared; the
        // acceptedProposals entries stay until their expiry task runs.
        dm.saveMarriage(uuid1, uuid2);
        acceptedWaitingPriest.remove(uuid1);
        acceptedWaitingPriest.remove(uuid2);
        // With a non-empty group name, a console command adds that group as a parent of each
        // partner; an empty setting skips this step.
        String group = plugin.getConfig().getString("settings.married-group", "");
        if (!group.isEmpty()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + p1.getName() + " parent add " + group);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + p2.getName() + " parent add " + group);
        }
        // The ring saved by setitem is deserialized once and cloned for each partner so they
        // receive separate stacks.
        String itemData = plugin.getConfig().getString("settings.marriage-item-base64", "");
        if (!itemData.isEmpty()) {
            ItemStack ring = Utils.itemFrom64(itemData);
            if (ring != null) {
                giveOrDrop(p1, ring.clone());
                giveOrDrop(p2, ring.clone());
            }
        }
        PluginManager.getInstance().getEffectsManager().playWeddingEffects(p1, p2);
        Bukkit.broadcastMessage(getMsgRaw("marry.success-broadcast")
                .replace("%priest%", player.getName())
                .replace("%p1%", p1.getName())
                .replace("%p2%", p2.getName()));
    }

    /**
     * addItem returns the stacks that did not fit, keyed by argument index; those are dropped at
     * the player's location so a full inventory does not lose the item.
     */
    private void giveOrDrop(Player p, ItemStack item) {
        HashMap<Integer, ItemStack> leftover = p.getInventory().addItem(item);
        leftover.values().forEach(i -> p.getWorld().dropItemNaturally(p.getLocation(), i));
    }

    /**
     * With multi-partners enabled and more than one partner, a partner name is required; in every
     * other case the first stored partner is the one divorced.
     */
    private void handleDivorce(Player player, String[] args) {
        if (!player.hasPermission("marry.user")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }

        DataManager dm = PluginManager.getInstance().getDataManager();
        List<String> partners = dm.getPartnerList(player.getUniqueId());
        if (partners.isEmpty()) {
            player.sendMessage(getMsg("divorce.not-married"));
            return;
        }

        boolean isMulti = plugin.getConfig().getBoolean("settings.multi-partners.enabled", false);

        if (isMulti && partners.size() > 1 && args.length < 2) {
            player.sendMessage(getMsg("divorce.specify-partner"));
            player.sendMessage(getMsg("divorce.current-partners"));
            // Entries that are not valid UUID strings are skipped in this listing, and partners
            // with no known name are shown by UUID.
            for (String pStr : partners) {
                try {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(pStr));
                    player.sendMessage(Utils.colorize("  &7- &f" + (op.getName() != null ? op.getName() : pStr)));
                } catch (IllegalArgumentException ignored) {}
            }
            return;
        }

        UUID partnerUUID;
        if (isMulti && args.length >= 2) {
            String targetName = args[1].replaceAll("[^a-zA-Z0-9_]", "");
            Player target = Bukkit.getPlayer(targetName);
            if (target == null) {
                player.sendMessage(getMsg("player-offline"));
                return;
            }
            if (!dm.areMarried(player.getUniqueId(), target.getUniqueId())) {
                player.sendMessage(getMsg("divorce.not-married-to"));
                return;
            }
            partnerUUID = target.getUniqueId();
        } else {
            // A first entry that is not a UUID cannot be charged for or announced, so the player's
            // marriage record is removed directly and success is reported without taking the
            // divorce cost.
            try {
                partnerUUID = UUID.fromString(partners.get(0));
            } catch (IllegalArgumentException e) {
                dm.removeMarriage(player.getUniqueId());
                player.sendMessage(getMsg("divorce.success"));
                return;
            }
        }

        // The fee is skipped when it is zero or no economy is available, so a missing economy
        // never blocks a divorce.
        double cost = plugin.getConfig().getDouble("settings.divorce-cost", 0);
        if (cost > 0 && EconomyManager.isEconomyAvailable()) {
            Economy econ = EconomyManager.getEconomy();
            if (econ.getBalance(player) < cost) {
                player.sendMessage(getMsg("marry.no-money"));
                return;
            }
            econ.withdrawPlayer(player, cost);
        }

        // Multi mode removes only the one pairing; single mode calls the one-argument
        // removeMarriage for the player.
        if (isMulti) {
            dm.removeMarriage(player.getUniqueId(), partnerUUID);
        } else {
            dm.removeMarriage(player.getUniqueId());
        }

        String group = plugin.getConfig().getString("settings.married-group", "");
        // The married group is removed from each side only once that side has no partners left, so
        // a player still wed to someone else keeps it.
        if (!group.isEmpty() && dm.getPartnerList(player.getUniqueId()).isEmpty()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + player.getName() + " parent remove " + group);
        }
        if (!group.isEmpty() && dm.getPartnerList(partnerUUID).isEmpty()) {
            // The partner may be offline, so the name comes from OfflinePlayer and falls back to
            // the UUID string for the console command.
            OfflinePlayer op = Bukkit.getOfflinePlayer(partnerUUID);
            String name = op.getName() != null ? op.getName() : partnerUUID.toString();
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + name + " parent remove " + group);
        }

        player.sendMessage(getMsg("divorce.success"));
        OfflinePlayer partnerOp = Bukkit.getOfflinePlayer(partnerUUID);
        String partnerName = partnerOp.getName() != null ? partnerOp.getName() : partnerUUID.toString();
        Bukkit.broadcastMessage(getMsgRaw("divorce.broadcast")
                .replace("%player%", player.getName())
                .replace("%target%", partnerName));
    }

    /**
     * Teleports to the partner returned by getPartner, who must be online. The cooldown map
     * belongs to the plugin and stores the time of each player's last successful teleport.
     */
    private void handleTp(Player player) {
        if (!player.hasPermission("marry.tp")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        DataManager dm = PluginManager.getInstance().getDataManager();
        String partnerStr = dm.getPartner(player.getUniqueId());
        if (partnerStr == null) {
            player.sendMessage(getMsg("divorce.not-married"));
            return;
        }
        UUID partnerUUID;
        try {
            partnerUUID = UUID.fromString(partnerStr);
        } catch (IllegalArgumentException e) {
            player.sendMessage(getMsg("errors.data-error"));
            return;
        }
        Player partner = Bukkit.getPlayer(partnerUUID);
        if (partner == null) {
            player.sendMessage(getMsg("player-offline"));
            return;
        }
        HashMap<UUID, Long> cooldownMap = plugin.getTpCooldown();
        long now = System.currentTimeMillis();
        // The setting is in seconds: the default 30 becomes 30000 ms. With 12500 ms elapsed,
        // (30000 - 12500) / 1000 reports 17 seconds, integer division dropping the fraction.
        long cooldownMs = plugin.getConfig().getLong("settings.tp-cooldown", 30) * 1000L;
        if (cooldownMap.containsKey(player.getUniqueId())) {
            long elapsed = now - cooldownMap.get(player.getUniqueId());
            if (elapsed < cooldownMs) {
                long remaining = (cooldownMs - elapsed) / 1000;
                player.sendMessage(getMsg("tp.cooldown").replace("%seconds%", String.valueOf(remaining)));
                return;
            }
        }
        // The timestamp is recorded only after every check passes, so a failed attempt never
        // starts a cooldown.
        cooldownMap.put(player.getUniqueId(), now);
        player.teleport(partner.getLocation());
        player.sendMessage(getMsg("tp.success").replace("%player%", partner.getName()));
    }

    /**
     * Pages through every couple from getAllCouples, ten per page, in the map's iteration order.
     */
    private void handleList(Player player, String[] args) {
        if (!player.hasPermission("marry.user")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }

        boolean showAll = player.hasPermission("marry.admin");
        DataManager dm = PluginManager.getInstance().getDataManager();
        Map<String, List<String>> couples = dm.getAllCouples();
        if (couples.isEmpty()) {
            player.sendMessage(getMsg("list.empty"));
            return;
        }

        int pageSize = 10;
        List<Map.Entry<String, List<String>>> entries = new ArrayList<>(couples.entrySet());
        // Rounds up: 23 couples give ceil(2.3) = 3 pages, and Math.max keeps the count at one or
        // more.
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / pageSize));
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(getMsg("errors.invalid-page"));
                return;
            }
        }
        if (page < 1 || page > totalPages) {
            player.sendMessage(getMsg("list.invalid-page").replace("%max%", String.valueOf(totalPages)));
            return;
        }
        player.sendMessage(getMsgRaw("list.title")
                .replace("%page%", String.valueOf(page))
                .replace("%total%", String.valueOf(totalPages)));
        // Page 3 of 23 entries covers indexes 20 to 22, since end is clamped to the list size.
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, entries.size());
        for (int i = start; i < end; i++) {
            Map.Entry<String, List<String>> entry = entries.get(i);
            String p1Key = entry.getKey();
            List<String> partners = entry.getValue();
            String p1Name;
                try {
                    OfflinePlayer p1op = Bukkit.getOfflinePlayer(UUID.fromString(p1Key));
                    // Admins see every name; others see names only for online players and the
                    // first eight characters of the UUID for the rest.
                    p1Name = (showAll || p1op.isOnline()) ? p1op.getName() : p1Key.substring(0, 8);
                } catch (IllegalArgumentException e) {
                    p1Name = p1Key;
                }
            List<String> partnerNames = new ArrayList<>();
            for (String partnerUUID : partners) {
                try {
                    OfflinePlayer pop = Bukkit.getOfflinePlayer(UUID.fromString(partnerUUID));
                    partnerNames.add((showAll || pop.isOnline()) ? pop.getName() : partnerUUID.substring(0, 8));
                } catch (IllegalArgumentException ignored) {
                    partnerNames.add(partnerUUID.substring(0, 8));
                }
            }
            // The list.entry template falls back to a built-in format when missing, and several
            // partners are joined with a colored comma.
            player.sendMessage(Utils.colorize(
                    plugin.getLang().getString("list.entry", " &7• &f%p1% &7❤ &f%p2%")
                        .replace("%p1%", p1Name)
                        .replace("%p2%", String.join("&7, &f", partnerNames))
                ));
        }

        if (page < totalPages) {
            player.sendMessage(getMsg("list.next-page").replace("%next%", String.valueOf(page + 1)));
        }
    }

    /**
     * For the first argument it offers the subcommands this player may use plus every other online
     * player's name, since a bare name starts a proposal; later arguments complete to online
     * names. Matching is a case-insensitive prefix test on the argument being typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) return Collections.emptyList();
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList(
                    "help", "accept", "refuse", "divorce", "married", "sethome", "home", "family"
            ));
            if (player.hasPermission("marry.priest")) {
                subs.add("officialize");
                subs.add("blessing");
                subs.add("excommunicate");
            }
            if (player.hasPermission("marry.tp")) subs.add("tp");
            if (player.hasPermission("marry.admin")) subs.add("setitem");
            DataManager dm = PluginManager.getInstance().getDataManager();
            // adopt and acceptadopt are offered only to players with at least one partner.
            if (!dm.getPartnerList(player.getUniqueId()).isEmpty()) {
                subs.add("adopt");
                subs.add("acceptadopt");
            }
            Bukkit.getOnlinePlayers().forEach(p -> { if (!p.equals(player)) subs.add(p.getName()); });
            return subs.stream().filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        } else if (args.length >= 2) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Saves the player's current location as their home, but only if it lies within the configured
     * radius of every partner home that can be read. Stored homes are text split on ';' into world
     * name, x, y and z.
     */
    private void handleSetHome(Player player) {
        EffectsManager em = PluginManager.getInstance().getEffectsManager();
        if (!em.isSharedHomeEnabled()) {
            player.sendMessage(getMsg("errors.feature-disabled"));
            return;
        }
        DataManager dm = PluginManager.getInstance().getDataManager();
        List<String> partners = dm.getPartnerList(player.getUniqueId());
        if (partners.isEmpty()) {
            player.sendMessage(getMsg("divorce.not-married"));
            return;
        }
        int maxRadius = em.getSharedHomeMaxRadius();
        Location loc = player.getLocation();
        for (String partnerUUID : partners) {
            try {
                UUID pu = UUID.fromString(partnerUUID);
                String homeLoc = dm.getHome(pu);
                // Partners with no home, fewer than four fields, an unloaded world or unparsable
                // numbers are skipped rather than blocking the new home.
                if (homeLoc == null) continue;
                String[] parts = homeLoc.split(";");
                if (parts.length < 4) continue;
                try {
                    World world = Bukkit.getWorld(parts[0]);
                    if (world == null) continue;
                    Location home = new Location(world,
                            Double.parseDouble(parts[1]),
                            Double.parseDouble(parts[2]),
                            Double.parseDouble(parts[3]));
                    // Bukkit's Location.distance throws IllegalArgumentException for locations in
                    // different worlds, which the outer catch absorbs, so a partner home in
                    // another world does not block the new home.
                    if (loc.distance(home) > maxRadius) {
                        player.sendMessage(getMsg("shared-home.too-far").replace("%distance%", String.valueOf(maxRadius)));
                        return;
                    }
                } catch (NumberFormatException ignored) {}
            } catch (IllegalArgumentException ignored) {}
        }
        dm.setHome(player.getUniqueId(), loc);
        player.sendMessage(getMsg("shared-home.set-success"));
    }

    /**
     * Uses the player's own home first, otherwise the first partner in list order who has one; a
     * malformed home or one in an unloaded world is reported as a data error.
     */
    private void handleHome(Player player) {
        EffectsManager em = PluginManager.getInstance().getEffectsManager();
        if (!em.isSharedHomeEnabled()) {
            player.sendMessage(getMsg("errors.feature-disabled"));
            return;
        }
        DataManager dm = PluginManager.getInstance().getDataManager();
        List<String> partners = dm.getPartnerList(player.getUniqueId());
        if (partners.isEmpty()) {
            player.sendMessage(getMsg("divorce.not-married"));
            return;
        }
        String homeLoc = dm.getHome(player.getUniqueId());
        if (homeLoc == null) {
            for (String partnerUUID : partners) {
                try {
                    homeLoc = dm.getHome(UUID.fromString(partnerUUID));
                    if (homeLoc != null) break;
                } catch (IllegalArgumentException ignored) {}
            }
        }
        if (homeLoc == null) {
            player.sendMessage(getMsg("shared-home.no-home"));
            return;
        }
        String[] parts = homeLoc.split(";");
        if (parts.length < 4) {
            player.sendMessage(getMsg("errors.data-error"));
            return;
        }
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            player.sendMessage(getMsg("errors.data-error"));
            return;
        }
        try {
            Location home = new Location(world,
                    Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]));
            player.teleport(home);
            player.sendMessage(getMsg("shared-home.teleport-success"));
        } catch (NumberFormatException e) {
            player.sendMessage(getMsg("errors.data-error"));
        }
    }

    /**
     * Requires the blessing feature and the priest permission; the blessing is applied at the
     * priest's own location.
     */
    private void handleBlessing(Player player) {
        EffectsManager em = PluginManager.getInstance().getEffectsManager();
        if (!em.isBlessingEnabled()) {
            player.sendMessage(getMsg("errors.feature-disabled"));
            return;
        }
        if (!player.hasPermission("marry.priest")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        em.applyBlessing(player, player.getLocation());
        player.sendMessage(getMsg("blessing.success"));
    }

    /**
     * A married player sends an adoption request to another online player who is not yet adopted.
     * The fee is taken when the request is sent, before the child accepts.
     */
    private void handleAdopt(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("adoption.enabled", true)) {
            player.sendMessage(getMsg("errors.feature-disabled"));
            return;
        }
        if (!player.hasPermission("marry.user")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        DataManager dm = PluginManager.getInstance().getDataManager();
        List<String> partners = dm.getPartnerList(player.getUniqueId());
        if (partners.isEmpty()) {
            player.sendMessage(getMsg("divorce.not-married"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(getMsg("adoption.usage"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1].replaceAll("[^a-zA-Z0-9_]", ""));
        if (target == null) {
            player.sendMessage(getMsg("player-offline"));
            return;
        }
        if (target.equals(player)) {
            player.sendMessage(getMsg("adoption.self"));
            return;
        }
        if (dm.isAdopted(target.getUniqueId())) {
            player.sendMessage(getMsg("adoption.already-adopted"));
            return;
        }

        // The slot limit comes from the union level.
        int maxChildren = getMaxAdoptionSlots(player);
        int currentChildren = dm.getAdoptedChildren(player.getUniqueId()).size();
        if (currentChildren >= maxChildren) {
            player.sendMessage(getMsg("adoption.limit-reached"));
            return;
        }

        // Default cost is 100000; it is skipped when zero or when no economy is present.
        double cost = plugin.getConfig().getDouble("adoption.cost", 100000);
        if (cost > 0 && EconomyManager.isEconomyAvailable()) {
            Economy econ = EconomyManager.getEconomy();
            if (econ.getBalance(player) < cost) {
                player.sendMessage(getMsg("marry.no-money"));
                return;
            }
            econ.withdrawPlayer(player, cost);
        }

        // The request is stored by DataManager and read back from the child's side by acceptadopt.
        dm.addAdoptionRequest(player.getUniqueId(), target.getUniqueId());
        player.sendMessage(getMsg("adoption.request-sent").replace("%child%", target.getName()));
        target.sendMessage(getMsg("adoption.received").replace("%parent%", player.getName()));
    }

    /**
     * The child accepts the request stored under their UUID; the parent is told only when online.
     */
    private void handleAcceptAdopt(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("adoption.enabled", true)) {
            player.sendMessage(getMsg("errors.feature-disabled"));
            return;
        }
        DataManager dm = PluginManager.getInstance().getDataManager();
        UUID parentUUID = dm.getAdoptionRequest(player.getUniqueId());
        if (parentUUID == null) {
            player.sendMessage(getMsg("adoption.no-request"));
            return;
        }
        OfflinePlayer parent = Bukkit.getOfflinePlayer(parentUUID);
        dm.acceptAdoption(parentUUID, player.getUniqueId());
        player.sendMessage(getMsg("adoption.accepted"));
        if (parent.isOnline()) {
            ((Player) parent).sendMessage(getMsg("adoption.accepted-parent").replace("%child%", player.getName()));
        }
    }

    /**
     * With union levels disabled every player gets adoption.base-max-children, default 1.
     * Otherwise the player's level picks a key, so level 2 reads
     * union-levels.bonuses.2.adopt-slots, and a missing key falls back to the same base value.
     */
    private int getMaxAdoptionSlots(Player player) {
        if (!plugin.getConfig().getBoolean("union-levels.enabled", true)) {
            return plugin.getConfig().getInt("adoption.base-max-children", 1);
        }
        DataManager dm = PluginManager.getInstance().getDataManager();
        int level = dm.getUnionLevel(player.getUniqueId());
        return plugin.getConfig().getInt("union-levels.bonuses." + level + ".adopt-slots",
                plugin.getConfig().getInt("adoption.base-max-children", 1));
    }

    /**
     * The target must be online. The priest pays excommunication.priest-cost, default 500000, when
     * an economy is present; then the target is marked for duration-days days, default 7, and the
     * server is told.
     */
    private void handleExcommunicate(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("excommunication.enabled", true)) {
            player.sendMessage(getMsg("errors.feature-disabled"));
            return;
        }
        if (!player.hasPermission("marry.priest")) {
            player.sendMessage(getMsg("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(getMsg("excommunication.usage"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1].replaceAll("[^a-zA-Z0-9_]", ""));
        if (target == null) {
            player.sendMessage(getMsg("player-offline"));
            return;
        }
        double cost = plugin.getConfig().getDouble("excommunication.priest-cost", 500000);
        if (cost > 0 && EconomyManager.isEconomyAvailable()) {
            Economy econ = EconomyManager.getEconomy();
            if (econ.getBalance(player) < cost) {
                player.sendMessage(getMsg("marry.no-money"));
                return;
            }
            econ.withdrawPlayer(player, cost);
        }
        int days = plugin.getConfig().getInt("excommunication.duration-days", 7);
        DataManager dm = PluginManager.getInstance().getDataManager();
        dm.setExcommunicated(target.getUniqueId(), days);
        target.sendMessage(getMsg("excommunication.applied").replace("%days%", String.valueOf(days)));
        player.sendMessage(getMsg("excommunication.success").replace("%player%", target.getName()));
        Bukkit.broadcastMessage(getMsg("excommunication.broadcast").replace("%player%", target.getName()));
    }

    /**
     * Shows the first partner, every adopted child, the parent and the parent's first partner as
     * in-law. Stored values are parsed as UUIDs and the names come from OfflinePlayer.
     */
    private void handleFamily(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("adoption.enabled", true)) {
            player.sendMessage(getMsg("errors.feature-disabled"));
            return;
        }
        DataManager dm = PluginManager.getInstance().getDataManager();
        player.sendMessage(getMsgRaw("family.title"));
        List<String> partners = dm.getPartnerList(player.getUniqueId());
        if (!partners.isEmpty()) {
            player.sendMessage(getMsgRaw("family.partner").replace("%partner%",
                    Bukkit.getOfflinePlayer(UUID.fromString(partners.get(0))).getName()));
        }
        List<String> children = dm.getAdoptedChildren(player.getUniqueId());
        if (!children.isEmpty()) {
            player.sendMessage(getMsg("family.children"));
            for (String child : children) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(child));
                player.sendMessage(Utils.colorize(" &7• &f" + op.getName()));
            }
        }
        String parent = dm.getParent(player.getUniqueId());
        if (parent != null) {
            OfflinePlayer p = Bukkit.getOfflinePlayer(UUID.fromString(parent));
            player.sendMessage(getMsg("family.parent").replace("%parent%", p.getName()));
        }
        if (parent != null) {
            List<String> parentPartners = dm.getPartnerList(UUID.fromString(parent));
            if (!parentPartners.isEmpty()) {
                OfflinePlayer inLaws = Bukkit.getOfflinePlayer(UUID.fromString(parentPartners.get(0)));
                player.sendMessage(getMsg("family.in-laws").replace("%inlaw%", inLaws.getName()));
            }
        }
    }
}
