/*
 * Holds the shared DataManager and EffectsManager behind a lazily created singleton. initialize
 * must run before the getters are used, since they return null until then. It loads the marriage
 * data, binds the effects singleton to the plugin and logs a start-up line.
 */
package melnono.managers;

import melnono.weddingandpriests.Marriage;

public class PluginManager {
    
    private static volatile PluginManager instance;
    private Marriage plugin;
    private DataManager dataManager;
    private EffectsManager effectsManager;
    
    private PluginManager() {}
    
    public static PluginManager getInstance() {
        // Double-checked locking. The volatile field ensures that another thread never sees a
        // partly built instance.
        if (instance == null) {
            synchronized (PluginManager.class) {
                if (instance == null) {
                    instance = new PluginManager();
                }
            }
        }
        return instance;
    }
    
    public void initialize(Marriage plugin) {
        this.plugin = plugin;
        
        this.dataManager = new DataManager();
        this.dataManager.setup(plugin);
        
        this.effectsManager = EffectsManager.getInstance();
        this.effectsManager.initialize(plugin);

        plugin.getLogger().info("Todos os sistemas foram ligados!");
    }
    
    public DataManager getDataManager() {
        return dataManager;
    }
    
    public EffectsManager getEffectsManager() {
        return effectsManager;
    }
    
    public Marriage getPlugin() {
        return plugin;
    }
}
