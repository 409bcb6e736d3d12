/*
 * Boots the plugin: it writes the default config and requires Vault economy setup to succeed,
 * disabling itself otherwise. It then initializes the shared PluginManager singleton, loads the
 * language file, and registers the marry, priests and reload commands plus the player listener.
 * Language text lives in langConfig, filled by reloadLang from lang_<language>.yml and topped up
 * with keys from the bundled copy. On disable, the data manager saves if one exists.
 */
package melnono.weddingandpriests;

import melnono.commands.MarryCommand;
import melnono.commands.PriestsCommand;
import melnono.listeners.PlayerListener;
import melnono.managers.DataManager;
import melnono.managers.EconomyManager;
import melnono.managers.PluginManager;
import melnono.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Marriage extends JavaPlugin {

    /**
     * Keyed by player UUID; getTpCooldown returns this same map, so every caller reads and mutates
     * one shared instance.
     */
    private final HashMap<UUID, Long> tpCooldown = new HashMap<>();
    private FileConfiguration langConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // On failure the early return skips all singleton, language, command and listener setup.
        if (!EconomyManager.setupEconomy(this)) {
            getLogger().severe("Vault não encontrado! A desativar o plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Inicializa Singleton
        PluginManager.getInstance().initialize(this);

        // Carrega idioma
        reloadLang();

        // getCommand returns null when plugin.yml does not declare the command; that case only
        // logs an error and the plugin keeps running.
        PluginCommand marryCmd = getCommand("marry");
        if (marryCmd != null) {
            MarryCommand marryCommand = new MarryCommand(this);
            marryCmd.setExecutor(marryCommand);
            // One MarryCommand instance serves as both executor and tab completer.
            marryCmd.setTabCompleter(marryCommand);
        } else {
            getLogger().severe("Comando 'marry' não encontrado no plugin.yml!");
        }

        PluginCommand priestsCmd = getCommand("priests");
        if (priestsCmd != null) {
            priestsCmd.setExecutor(new PriestsCommand(this));
        } else {
            getLogger().severe("Comando 'priests' não encontrado no plugin.yml!");
        }

        // Unlike marry and priests, a missing marriagereload entry is skipped without logging.
        PluginCommand reloadCmd = getCommand("marriagereload");
        if (reloadCmd != null) {
            reloadCmd.setExecutor((sender, cmd, label, args) -> {
                if (!sender.hasPermission("marry.admin")) {
                    sender.sendMessage(Utils.colorize(getLang().getString("prefix", "") + getLang().getString("no-permission", "&cSem permissão!")));
                    return true;
                }
                // Config is reloaded before language so that a changed "language" setting selects
                // the new lang file in reloadLang.
                reloadConfig();
                reloadLang();
                PluginManager.getInstance().getDataManager().save();
                sender.sendMessage(Utils.colorize(getLang().getString("prefix", "") + "&aPlugin recarregado com sucesso!"));
                return true;
            });
        }

        getServer().getPluginManager().registerEvents(new PlayerListener(), this);

        getLogger().info("Marriage and Priests - By Rowan v." + getDescription().getVersion() + " ativado!");
    }

    @Override
    public void onDisable() {
        DataManager dm = PluginManager.getInstance().getDataManager();
        if (dm != null) {
            dm.save();
        }
        getLogger().info("Marriage and Priests desativado.");
    }

    public void reloadLang() {
        String langName = getConfig().getString("language", "pt");
        // For example, language "en" resolves to lang_en.yml in the data folder; an absent setting
        // falls back to "pt".
        File langFile = new File(getDataFolder(), "lang_" + langName + ".yml");
        if (!langFile.exists()) {
            // Copies the bundled file only when none exists, so user edits are never overwritten.
            saveResource("lang_" + langName + ".yml", false);
        }
        langConfig = YamlConfiguration.loadConfiguration(langFile);

        // Adds keys missing from the user's file using the bundled defaults
        InputStream defaultStream = getResource("lang_" + langName + ".yml");
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream));
            boolean changed = false;
            // getKeys(true) yields section paths as well as leaves; nested sections are skipped
            // because their leaf keys follow. A missing top-level section like "msg" is copied
            // whole, after which "msg.a" already exists.
            for (String key : defaultConfig.getKeys(true)) {
                if (key.contains(".") && defaultConfig.isConfigurationSection(key)) {
                    continue;
                }
                if (!langConfig.contains(key)) {
                    langConfig.set(key, defaultConfig.get(key));
                    changed = true;
                }
            }
            // The file is rewritten only when at least one key was added.
            if (changed) {
                try {
                    langConfig.save(langFile);
                } catch (IOException e) {
                    getLogger().warning("Não foi possível guardar o ficheiro de língua: " + e.getMessage());
                }
            }
        }
    }

    public FileConfiguration getLang() {
        // Loads on first use if reloadLang has not yet run.
        if (langConfig == null) {
            reloadLang();
        }
        return langConfig;
    }

    public HashMap<UUID, Long> getTpCooldown() {
        return tpCooldown;
    }
}
