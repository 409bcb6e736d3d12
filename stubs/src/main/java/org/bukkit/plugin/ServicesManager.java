// Stand-in for the game server's API: services that one plug-in offers to others, such as an economy.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {

    private final Map<Class<?>, Object> providers = new HashMap<>();

    public <T> void register(Class<T> service, T provider) { providers.put(service, provider); }

    /** Null when nothing provides the service. */
    public <T> T load(Class<T> service) { return service.cast(providers.get(service)); }
}
