/*
 * Answers a command by listing the online players who hold the marry.priest permission, or by a
 * single "none online" line when there are none. Senders without marry.user get only a
 * no-permission message. Every text comes from the plugin's language file, with hard-coded
 * fallbacks, and passes through Utils.colorize so that & colour codes take effect.
 */
package melnono.commands;

import melnono.utils.Utils;
import melnono.weddingandpriests.Marriage;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PriestsCommand implements CommandExecutor {

    private final Marriage plugin;

    public PriestsCommand(Marriage plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("marry.user")) {
            sender.sendMessage(Utils.colorize(plugin.getLang().getString("prefix", "") + plugin.getLang().getString("no-permission", "&cSem permissão!")));
            // Every branch returns true, so Bukkit never prints the command's usage text.
            return true;
        }
        List<String> onlinePriests = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("marry.priest"))
                .map(Player::getName)
                .collect(Collectors.toList());
        // Built once so that each priest line reads as the prefix, then a grey bar, then the name
        // in white.
        String prefix = Utils.colorize(plugin.getLang().getString("prefix", "") + " &7| ");

        if (!onlinePriests.isEmpty()) {
            String title = plugin.getLang().getString("priests.online-title", "&dPadres online:");
            sender.sendMessage(Utils.colorize(plugin.getLang().getString("prefix", "") + title));
            for (String name : onlinePriests) {
                sender.sendMessage(Utils.colorize(prefix + "&f" + name));
            }
            return true;
        }

        String msg = plugin.getLang().getString("priests.none-online", "&cNão há nenhum padre disponível de momento.");
        sender.sendMessage(Utils.colorize(plugin.getLang().getString("prefix", "") + msg));
        return true;
    }
}
