/*
 * Sets the experience dropped by dying baby zombies to a configured amount and offers update
 * checks for the plugin. onEnable registers the class as its own listener, reads "EXP" and
 * "CheckForUpdate" from the config (writing defaults back when a key is missing or of the wrong
 * type), starts metrics and may run an update check reported to the console. The death handler
 * then uses the mExp value loaded there.
 */
package nu.brivotra.obsidian.BabyZombieExp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nu.brivotra.obsidian.aztb.PluginUpdater.PluginUpdater;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcstats.MetricsLite;

public final class BabyZombieExp extends JavaPlugin implements Listener {

  private static final int PROJECT_ID = 67896;
  private static final String MSG_HOWTODOWNLOAD = "Use \"/bzexp download\" to download it!";
  private static final String MSGF_UNAVALIBLECOMMAND = ChatColor.GRAY + "Either \"%s\" is not a recognized command " +
      "or you don't have permission to use it";

  /**
   * Shared by all three easyUpdate calls, so an "update available" notice ends with the download
   * hint.
   */
  private final PluginUpdater.AnnounceTweak updateTweak
      = new PluginUpdater.AnnounceTweak().setAvailableSuffix(MSG_HOWTODOWNLOAD);

  /**
   * Default of 7, kept and written to the config when "EXP" is absent or not an int.
   */
  private int mExp = 7;

  @Override
  public void onEnable() {
    this.getServer().getPluginManager().registerEvents( this, this );

    boolean update;
    {
      FileConfiguration config = this.getConfig();
      // Tracks whether defaults were added, so the config file is saved only when it changed.
      boolean configModified = false;
      if (config.isInt( "EXP" )) {
        this.mExp = config.getInt( "EXP" );
      } else {
        config.set( "EXP", this.mExp );
        configModified = true;
      }
      if (config.isBoolean( "CheckForUpdate" )) {
        update = config.getBoolean( "CheckForUpdate" );
      } else {
        update = true;
        config.set( "CheckForUpdate", true );
        configModified = true;
      }
      if (configModified) {
        this.saveConfig();
      }
    }

    //usage statistics
    try {
      // An IOException while starting metrics is ignored so enabling still completes.
      new MetricsLite( this ).start();
    } catch (IOException ignored) {
    }

    if (update) {
      PluginUpdater.easyUpdate(
          this,
          this.getFile(),
          PROJECT_ID,
          PluginUpdater.EasyMode.Check_Only,
          this.updateTweak,
          this.getServer().getConsoleSender()
      );
    }
  }

  @EventHandler( ignoreCancelled = true )
  public void OnEntityDeathEvent( final EntityDeathEvent deathEvent ) {
    // The type is checked before the cast, so other entities never reach it; adult zombies keep
    // their normal drop.
    if (deathEvent.getEntityType() == EntityType.ZOMBIE) {
      final Zombie zombie = (Zombie) deathEvent.getEntity();
      if (zombie.isBaby()) {
        deathEvent.setDroppedExp( this.mExp );
      }
    }
  }

  @Override
  public boolean onCommand( CommandSender sender, Command command, String label, String[] args ) {
    // Returning false makes Bukkit show the command's usage text.
    if (args.length != 1) {
      return false;
    }
    if (!command.getName().equalsIgnoreCase( "babyzombieexp" )) {
      return false;
    }
    // Senders without permission get the same message as for an unknown subcommand, e.g.
    // "download" yields "Either "download" is not a recognized command...".
    if (!sender.hasPermission( "babyzombieexp.update" )) {
      sender.sendMessage( String.format( MSGF_UNAVALIBLECOMMAND, args[0] ) );
    } else if (args[0].equalsIgnoreCase( "check" )) {
      PluginUpdater.easyUpdate(
          this,
          this.getFile(),
          PROJECT_ID,
          PluginUpdater.EasyMode.Check_Only,
          this.updateTweak,
          sender
      );
    } else if (args[0].equalsIgnoreCase( "download" )) {
      PluginUpdater.easyUpdate(
          this,
          this.getFile(),
          PROJECT_ID,
          PluginUpdater.EasyMode.Download_NoCheck,
          this.updateTweak,
          sender
      );
    } else {
      sender.sendMessage( String.format( MSGF_UNAVALIBLECOMMAND, args[0] ) );
    }
    return true;
  }

  @Override
  public List<String> onTabComplete( CommandSender sender, Command command, String alias, String[] args ) {
    if (args.length != 1) {
      return null;
    }
    if (!command.getName().equalsIgnoreCase( "babyzombieexp" )) {
      return null;
    }
    // Senders without permission see one placeholder entry instead of the subcommands.
    if (!sender.hasPermission( "babyzombieexp.update" )) {
      final List<String> list = new ArrayList<>();
      list.add( "[Sorry, but you have zero permissions for this plugin...]" );
      return list;
    }
    final List<String> list = new ArrayList<>();
    // Matching is a case-sensitive prefix test: "ch" suggests check, an empty argument suggests
    // both, "Ch" suggests nothing.
    if ("check".startsWith( args[0] )) {
      list.add( "check" );
    }
    if ("download".startsWith( args[0] )) {
      list.add( "download" );
    }
    // Returns null rather than an empty list when nothing matched, letting Bukkit fall back to its
    // default completion.
    return list.size() > 0 ? list : null;
  }

}
