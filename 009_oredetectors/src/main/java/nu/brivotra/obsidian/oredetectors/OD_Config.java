package nu.brivotra.obsidian.oredetectors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.PermissionDefault;

/**
 * The plugin's settings from config.yml in the data folder. Settings missing from the file are
 * written to it with their defaults, which keep the earlier versions' behaviour.
 */
class OD_Config {
	protected static final String FILE = "config.yml";

	public enum PDefaults {
		CRAFT("permissionDefault.craft"),
		USE("permissionDefault.use");

		final String key;
		PermissionDefault value = PermissionDefault.TRUE;

		private PDefaults(final String key) {
			this.key = key;
		}

		public PermissionDefault getPermissionDefault() {
			return value;
		}
	}

	public enum Bools {
		DEBUG_ASYNCTICKS("debug.asyncTicks", false),
		DENY_USE_SOUND_ENABLED("sound.denyUse", true),
		SPLIT_FAIL_SOUND_ENABLED("sound.splitFail", true),
		SPLIT_SUCCESS_SOUND_ENABLED("sound.splitSuccess", true);

		final String key;
		final boolean def;
		boolean value;

		private Bools(final String key, final boolean def) {
			this.key = key;
			this.def = def;
			// Each value starts at its default, so the getters give defaults even before
			// loadConfig runs or when the file is invalid.
			value = def;
		}

		public boolean getBool() {
			return value;
		}
	}

	public enum Longs {
		/** The earlier versions started the score update 15 ticks before each blip. */
		ADVANCED_MINASYNCTICKS("advanced.minAsyncTicks", 15L);

		final String key;
		final long def;
		long value;

		private Longs(final String key, final long def) {
			this.key = key;
			this.def = def;
			value = def;
		}

		public long getLong() {
			return value;
		}
	}

	public enum Floats {
		/** The score that counts as full strength; the earlier versions' score maximum. */
		ADVANCED_BLIPSCALE("advanced.blipScale", 0.75);

		final String key;
		final double def;
		/**
		 * Held as a double for the YAML default and read back as a double, then narrowed to float.
		 */
		float value;

		private Floats(final String key, final double def) {
			this.key = key;
			this.def = def;
			value = (float) def;
		}

		public float getFloat() {
			return value;
		}
	}

	public enum ChatColors {
		DENY_USE("color.denyUse", ChatColor.RED),
		STACK_SPLIT_FAIL("color.stackSplitFail", ChatColor.RED),
		STACK_SPLIT_SUCCEESS("color.stackSplitSuccess", ChatColor.GOLD);

		final String key;
		final ChatColor def;
		ChatColor value;

		private ChatColors(final String key, final ChatColor def) {
			this.key = key;
			this.def = def;
			value = def;
		}

		public ChatColor getChatColor() {
			return value;
		}
	}

	/**
	 * Reads config.yml, adding the settings it lacks. A file that is not valid YAML is left as it
	 * is, and the defaults are used.
	 */
	static void loadConfig(final OreDetectors plugin, final CommandSender sender) {
		final File file = new File(plugin.getDataFolder(), FILE);
		final YamlConfiguration cfg = new YamlConfiguration();
		boolean valid = true;
		try {
			cfg.load(file);
		} catch (final FileNotFoundException e) {
			// The first start: the file is written with the defaults below.
		} catch (final IOException | InvalidConfigurationException e) {
			// Marks the file as unreadable, so it is never saved over below.
			valid = false;
			sender.sendMessage(OD_Language.Providers.stringLoader.cfg_fileYAMLInvalid(FILE));
		}

		int missing = 0;
		for (final PDefaults s : PDefaults.values())
			missing += addDefault(cfg, s.key, "true");
		for (final Bools s : Bools.values())
			missing += addDefault(cfg, s.key, s.def);
		for (final Longs s : Longs.values())
			missing += addDefault(cfg, s.key, s.def);
		for (final Floats s : Floats.values())
			missing += addDefault(cfg, s.key, s.def);
		for (final ChatColors s : ChatColors.values())
			missing += addDefault(cfg, s.key, s.def.name());
		// Makes the save write the defaults into the file.
		cfg.options().copyDefaults(true);

		// Read after the defaults are added, so a missing key gives its default.
		for (final PDefaults s : PDefaults.values())
			s.value = PermissionDefault.getByName(cfg.getString(s.key));
		for (final Bools s : Bools.values())
			s.value = cfg.getBoolean(s.key);
		for (final Longs s : Longs.values())
			s.value = cfg.getLong(s.key);
		for (final Floats s : Floats.values())
			s.value = (float) cfg.getDouble(s.key);
		for (final ChatColors s : ChatColors.values()) {
			try {
				// An English locale keeps the upper-casing independent of the server's locale, so
				// a lower-case name like gold also matches.
				s.value = ChatColor.valueOf(cfg.getString(s.key).toUpperCase(Locale.ENGLISH));
			} catch (final IllegalArgumentException e) {
				// An unknown colour name keeps the default, like the other settings.
				s.value = s.def;
			}
		}

		// A file that already has every setting is not rewritten.
		if (valid && missing > 0) {
			try {
				cfg.save(file);
				sender.sendMessage(OD_Language.Providers.stringLoader.cfg_addedMissing(missing, FILE));
			} catch (final IOException e) {
				sender.sendMessage(OD_Language.Providers.stringLoader.cfg_errorSaving());
			}
		}
	}

	/** Adds the default; 1 when the file itself lacks the setting. */
	private static int addDefault(final YamlConfiguration cfg, final String key, final Object def) {
		cfg.addDefault(key, def);
		// isSet ignores defaults. Eleven settings with two of them in the file give 9 missing.
		return cfg.isSet(key) ? 0 : 1;
	}
}
