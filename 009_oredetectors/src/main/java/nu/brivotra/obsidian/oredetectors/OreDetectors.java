/*
 * Entry point of the plugin, which holds the config, the detector template manager, the event
 * listener and two language string loaders as fields built with the instance. The constructor sets
 * up the loaders, and onEnable then runs a fixed order: language strings, config, default
 * templates, their permissions and recipes, event registration, then metrics. onDisable
 * deactivates all detectors.
 */
package nu.brivotra.obsidian.oredetectors;

import java.io.IOException;
import java.util.logging.Level;

import nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcstats.MetricsLite;

/**
 * Main plugin class for the OreDetectors plugin.
 */
public class OreDetectors extends JavaPlugin {

    /** OreDetectors plugin configuration manager. */
    final OD_Config config = new OD_Config();

    /** OreDetectors detector template manager. */
    final ODT_Manager manager = new ODT_Manager();

    /** OreDetectors Bukkit listener. */
    final OD_Listener listener = new OD_Listener(this, manager);

    /** String loader for plugin language strings. */
    final StringLoader<OreDetectors> langLoaderPlugin
            = new StringLoader<OreDetectors>(this, OD_Language.Providers.stringLoader);

    /** String loader for ingame language strings. */
    final StringLoader<OreDetectors> langLoaderIngame
            = new StringLoader<OreDetectors>(this, OD_Language.Providers.stringLoader);

    /**
     * Initializes the plugin.
     */
    public OreDetectors() {
        // Both loaders use a space rather than the default separator when splitting string paths.
        langLoaderPlugin.pathSeparator(' ');
        langLoaderIngame.pathSeparator(' ');

        // Each loader gets its own subscriber, so the plugin and ingame strings are loaded from
        // separate files.
        langLoaderPlugin.addSubscriber(OD_Language.Strings.plugin);
        langLoaderIngame.addSubscriber(OD_Language.Strings.ingame);

        ByteOffset.computeOffsets(7);
    }

    /**
     * Lifecycle method called when the plugin is enabled.
     */
    @Override
    public void onEnable() {
        getLogger().log(Level.FINE, "Loading language files...");

        CommandSender sender = getServer().getConsoleSender();

        // If loading fails, a template is saved under a separate file name, so the user's language
        // file is left as it is.
        if (!langLoaderPlugin.loadStrings("lang.plugin.yml", sender,
                StringLoader.MissingAction.CREATE_FILLED, StringLoader.NotExistAction.FAIL_SOFT)) {
            langLoaderPlugin.setYAMLHeader("OreDetectors Plugin Language File");
            langLoaderPlugin.saveStrings("lang.plugin.template.yml", sender, StringLoader.ExistAction.NOTHING);
        }
        if (!langLoaderIngame.loadStrings("lang.ingame.yml", sender,
                StringLoader.MissingAction.CREATE_FILLED, StringLoader.NotExistAction.FAIL_SOFT)) {
            langLoaderIngame.setYAMLHeader("OreDetectors Ingame Language File");
            langLoaderIngame.saveStrings("lang.ingame.template.yml", sender, StringLoader.ExistAction.NOTHING);
        }

        // This message is read from the language strings, so it can only be logged after they are
        // loaded above.
        getLogger().log(Level.FINE, OD_Language.Strings.Plugin.OreDetect.loadConfig.getStr());

        // The config must load before the next step, because the default templates read their
        // craft and use permission defaults from it.
        OD_Config.loadConfig(this, sender);

        manager.addTemplates(ODT_Manager.createDefaultTemplates(
                OD_Config.PDefaults.CRAFT.getPermissionDefault(), OD_Config.PDefaults.USE.getPermissionDefault()));

        getLogger().log(Level.FINE, OD_Language.Strings.Plugin.OreDetect.addPermissions.getStr());
        // Templates must already be added, since permissions and recipes are registered from them.
        manager.addODTPermissionsToServer(getServer());

        getLogger().log(Level.FINE, OD_Language.Strings.Plugin.OreDetect.addRecipes.getStr());
        manager.addODTRecipiesToServer(getServer());

        getLogger().log(Level.FINE, OD_Language.Strings.Plugin.OreDetect.eventRegister.getStr());
        getServer().getPluginManager().registerEvents(listener, this);

        // Only an IOException from the metrics is caught, so the plugin keeps running without
        // them.
        try {
            new MetricsLite(this).start();
        } catch (IOException exception) {
            // Ignored: metrics are not required for the plugin to work
        }

        getLogger().log(Level.INFO, OD_Language.Strings.Plugin.OreDetect.finished.getStr());
    }

    /**
     * Lifecycle method called when the plugin is disabled.
     */
    @Override
    public void onDisable() {
        OreDetector.deactivateAllDetectors();
    }
}
