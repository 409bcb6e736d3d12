// Stand-in for the game server's start and console: loads one plug-in jar and reads test lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class Console {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Console <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(new File("."), System.out::println);
        MemoryEconomy economy = new MemoryEconomy(server);
        server.loadPlugin(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            try {
                run(server, economy, line.stripLeading());
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.shutdown();
    }

    private static void run(Server server, MemoryEconomy economy, String line) {
        String[] w = line.trim().split("\\s+");
        // Unlike a real server console, which runs any typed line as a command, this stub
        // dispatches a line as a console command only when it starts with a slash. Any other line
        // is read as a test step. A player name followed by a slash command runs that command as
        // the player, and anything else goes through the switch below.
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
        } else if (w.length > 1 && w[1].startsWith("/")) {
            online(server, w[0]).performCommand(line.substring(line.indexOf('/') + 1));
        } else if (w[0].equals("tab")) {
            String typed = line.split("\\s+", 3)[2];
            server.print(String.valueOf(server.tabComplete(online(server, w[1]), typed.startsWith("/") ? typed.substring(1) : typed)));
        } else {
            switch (w[0]) {
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(w[1]);
                case "perm" -> server.player(w[1]).addPermission(w[2]);
                case "money" -> economy.setBalance(server.player(w[1]), Double.parseDouble(w[2]));
                case "hold" -> online(server, w[1]).getInventory().setItemInMainHand(new ItemStack(Material.valueOf(w[2].toUpperCase())));
                case "move" -> online(server, w[1]).setLocation(new Location(server.world(w[2]),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
                case "sneak" -> online(server, w[1]).setSneaking(w[2].equals("on"));
                case "click" -> server.getPluginManager().callEvent(new PlayerInteractEntityEvent(online(server, w[1]), online(server, w[2]), EquipmentSlot.HAND));
                case "xp" -> {
                    PlayerExpChangeEvent event = new PlayerExpChangeEvent(online(server, w[1]), Integer.parseInt(w[2]));
                    server.getPluginManager().callEvent(event);
                    server.print(w[1] + " gains " + event.getAmount() + " XP");
                }
                case "wait" -> server.tick(Long.parseLong(w[1]));
                default -> server.print("Unknown line: " + line);
            }
        }
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
