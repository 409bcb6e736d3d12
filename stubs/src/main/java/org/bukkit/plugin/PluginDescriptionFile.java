// Stand-in for the game server's API: what plugin.yml says of a plug-in.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(Map<?, ?> yaml) {
        if (yaml.get("name") == null || yaml.get("version") == null || yaml.get("main") == null) {
            // The server throws its own InvalidDescriptionException here instead.
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        name = yaml.get("name").toString();
        version = yaml.get("version").toString();
        main = yaml.get("main").toString();
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }
}
