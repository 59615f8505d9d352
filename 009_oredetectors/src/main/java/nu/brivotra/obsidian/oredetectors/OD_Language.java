/*
 * Holds the plugin's user-facing text as entries that each pair a config path with a default
 * string, and formats that text for an external string loader. The Ingame and Plugin subscribers
 * hand their entries to the loader in numbered batches, and setStr lets loaded text replace a
 * default. Providers.stringLoader reads the current text at call time, prefixes TAG and fills
 * placeholders with String.format. All entries are static fields, so every reader shares one copy
 * of the text.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class OD_Language {
	public final static class Strings {
		/**
		 * Prepended to every message that Providers.stringLoader builds from an entry.
		 */
		public final static String TAG = "[OreD] ";
		
		/**
		 * The nested classes keep their entries in static fields, so these instances carry no
		 * state of their own.
		 */
		public final static Ingame ingame = new Ingame();
		public final static Plugin plugin = new Plugin();
		
		public final static class Ingame implements nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.ISubscriber {
			/**
			 * LoreString also keeps the text as a one-element list, in step with setStr.
			 */
			final static LoreString on = new LoreString("item.lore.On", "[ON]");
			final static LoreString off = new LoreString("item.lore.Off", "[OFF]");

			final static String2Load activated = new String2Load("detector.Activated", " activated");
			final static String2Load deactivated = new String2Load("detector.Deactivated", " deactivated");
			/**
			 * %1$s takes a string and %2$.3f a floating-point value rounded to three decimals, so
			 * "Iron" and 2.5 give "Iron-Blip: 2.500". An int second argument would make
			 * String.format throw IllegalFormatConversionException.
			 */
			final static String2Load blip = new String2Load("detector.Blip", "%1$s-Blip: %2$.3f");
			final static String2Load denyUse = new String2Load("detector.NoPermission",
					"The strange metal device in your hand gives of a few hums and blips as you fiddle around with it. Unfortunately you lack the proper knowledge required to operate it.");
			
			final static String2Load splitFail = new String2Load("detector.AutoSplitFailed", "Your hands and pockets are too full to handle this device. There simply isn't enough room!");
			final static String2Load splitSuccess = new String2Load("detector.AutoSplitSuccess", "Activating all those devices at once would be a great waste! You pick out one and put the others back in your pocket.");
			
			@Override
			public nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad[] getStringToLoadArray(int batch) {
				// Batch 0 returns the two lore entries, 1 the toggle and blip messages, and 2 the
				// longer player messages. Any other batch number, including a negative one, falls
				// through to null.
				switch (batch) {
					case 0:
						return new nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad[]{on, off};
						
					case 1:
						return new nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad[]{
							activated, deactivated, blip
						};
						
					case 2:
						return new nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad[]{denyUse, splitFail, splitSuccess};
					default:
				}
				
				return null;
			}
		}
		
		public final static class Plugin implements nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.ISubscriber {
			public final static class OreDetect {
				/**
				 * Concatenated into each key, giving for example "plugin.oredetect.LoadConfig" or,
				 * with a sub-segment, "plugin.oredetect.permission.Craft".
				 */
				protected final static String path = "plugin.oredetect.";
				
				public final static String2Load loadConfig = new String2Load(path+"LoadConfig", "Loading configs...");
				public final static String2Load addRecipes = new String2Load(path+"AddRecipes", "Adding Detector recipes...");
				public final static String2Load addPermissions = new String2Load(path+"AddPermissions", "Adding Detector permissions...");
				public final static String2Load eventRegister = new String2Load(path+"EventRegister", "Registering events...");
				public final static String2Load finished = new String2Load(path+"Finished", "...Finished.");
				
				public final static String2Load pdCraft = new String2Load(path+"permission.Craft", "Allows crafting of ");
				public final static String2Load pdUse = new String2Load(path+"permission.Use", "Allows usage of ");
				public final static String2Load pdALL= new String2Load(path+"permission.All", "ALL ore-detectors!");
			}
			
			protected final static class StringLoader {
				protected static final String path = "plugin.stringloader.";
				
				public final static String2Load cfg_loading = new String2Load(path+"Loading", "Loading %s...");
				public final static String2Load cfg_errorLoading = new String2Load(path+"ErrorLoading", "Error loading config, see server log for details.");
				public final static String2Load cfg_fileLoadFail = new String2Load(path+"FileLoadFail", "%s not found or unable to load. Loading skipped...");
				public final static String2Load cfg_fileYAMLInvalid = new String2Load(path+"FileYAMLInvalid", "%s is not a valid YAML-file. Loading skipped...");
				public final static String2Load cfg_warnMalformed = new String2Load(path+"WarnMalformed", "Entry \"%1$s\" in %2$s is malformed!");
				public final static String2Load cfg_entryMissing = new String2Load(path+"EntryMissing", "Entry \"%1$s\" is missing from %2$s");
				/**
				 * The file name comes first (%s) and the count second (%d), which is why the
				 * provider swaps its parameters when it formats this entry.
				 */
				public final static String2Load cfg_unrecognizedKeys = new String2Load(path+"UnrecognizedKeys", "%s contains %d unrecognized or malformed entries!");
				public final static String2Load cfg_errorSaving = new String2Load(path+"ErrorSaving", "Error saving the config, see server log for details.");
				/**
				 * Unlike cfg_unrecognizedKeys, the count comes before the file here, matching the
				 * provider's parameter order.
				 */
				public final static String2Load cfg_addedMissing = new String2Load(path+"AddedMissing", "%d missing fields added to %s");
				public final static String2Load cfg_saveFileExists = new String2Load(path+"SaveFileExists", "%s already exists. Please remove the old file first.");
			}

			@Override
			public nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad[] getStringToLoadArray(int batch) {
				// Batch 0 holds all ten entries used by Providers.stringLoader, batch 1 the five
				// startup progress messages and batch 2 the three permission descriptions. Within
				// a batch the order follows no sequence of use.
				switch (batch) {
					case 0:
						return new nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad[]{
							StringLoader.cfg_addedMissing,
							StringLoader.cfg_entryMissing,
							StringLoader.cfg_errorLoading,
							StringLoader.cfg_errorSaving,
							StringLoader.cfg_fileLoadFail,
							StringLoader.cfg_fileYAMLInvalid,
							StringLoader.cfg_loading,
							StringLoader.cfg_saveFileExists,
							StringLoader.cfg_unrecognizedKeys,
							StringLoader.cfg_warnMalformed
						};
						
					case 1:
						return new nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad[]{
							OreDetect.addPermissions,
							OreDetect.addRecipes,
							OreDetect.eventRegister,
							OreDetect.finished,
							OreDetect.loadConfig
						};
					
					case 2:
						return new nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad[]{
								OreDetect.pdALL,
								OreDetect.pdCraft,
								OreDetect.pdUse
						};
						
					default:
				}
					
				return null;
			}
		}
	}
	
	public final static class Providers {
		/**
		 * The one provider instance, built once when Providers is first loaded.
		 */
		public final static StringLoader stringLoader = new StringLoader();
		
		protected final static class StringLoader implements nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringProvider {

			@Override
			public String cfg_loading(String file) {
				// The text is read at call time, so it reflects loaded values. Loaded text must
				// keep the placeholder kinds: String.format throws if a placeholder has no
				// matching argument or has the wrong type.
				return Strings.TAG + String.format(Strings.Plugin.StringLoader.cfg_loading.getStr(), file);
			}

			@Override
			public String cfg_errorLoading() {
				// These entries are not passed through String.format, so a % in the loaded text is
				// printed as it stands.
				return Strings.TAG + Strings.Plugin.StringLoader.cfg_errorLoading.getStr();
			}

			@Override
			public String cfg_fileLoadFail(String file) {
				return Strings.TAG + String.format(Strings.Plugin.StringLoader.cfg_fileLoadFail.getStr(), file);
			}

			@Override
			public String cfg_fileYAMLInvalid(String file) {
				return Strings.TAG + String.format(Strings.Plugin.StringLoader.cfg_fileYAMLInvalid.getStr(), file);
			}

			@Override
			public String cfg_warnMalformed(String cfg, String file) {
				return Strings.TAG + String.format(Strings.Plugin.StringLoader.cfg_warnMalformed.getStr(), cfg, file);
			}

			@Override
			public String cfg_entryMissing(String cfg, String file) {
				return Strings.TAG + String.format(Strings.Plugin.StringLoader.cfg_entryMissing.getStr(), cfg, file);
			}

			@Override
			public String cfg_unrecognizedKeys(int count, String file) {
				// The arguments are given as file then count to match the entry's "%s ... %d"
				// order. For example, count 3 and file "config.yml" give "[OreD] config.yml
				// contains 3 unrecognized or malformed entries!".
				return Strings.TAG + String.format(Strings.Plugin.StringLoader.cfg_unrecognizedKeys.getStr(), file, count);
			}

			@Override
			public String cfg_errorSaving() {
				return Strings.TAG + Strings.Plugin.StringLoader.cfg_errorSaving.getStr();
			}

			@Override
			public String cfg_addedMissing(int countAdded, String file) {
				return Strings.TAG + String.format(Strings.Plugin.StringLoader.cfg_addedMissing.getStr(), countAdded, file);
			}

			@Override
			public String cfg_saveFileExists(String file) {
				return Strings.TAG + String.format(Strings.Plugin.StringLoader.cfg_saveFileExists.getStr(), file);
			}

			@Override
			public String cfg_istlIsNull() {
				return null;
			}

			@Override
			public String cfg_istlCfgIsNull() {
				return null;
			}

			@Override
			public String cfg_istlStrIsNull(String cfg) {
				return null;
			}
		}
	}

	/**
	 * Each entry keeps its config path fixed and its text replaceable. The path is what identifies
	 * the entry's value in a loaded config.
	 */
	protected static class String2Load implements nu.brivotra.obsidian.aztb.bukkit.loaders.v2_0.StringLoader.IStringToLoad {
		protected final String cfg;
		protected String str;
		
		public String2Load(final String cfgPath, final String defaultString) {
			// Throws IllegalArgumentException for a null or empty path. The default string is not
			// checked and may be null.
			Validate.notEmpty(cfgPath);
			cfg = cfgPath;
			str = defaultString;
		}
		
		@Override
		public String getStr() {
			return str;
		}

		@Override
		public void setStr(String value) {
			str = value;
		}
		
		@Override
		public String getCfg() {
			return cfg;
		}
	}
	
	/**
	 * Keeps a list copy of the text alongside str.
	 */
	protected static class LoreString extends String2Load {
		/**
		 * Holds exactly one element after construction and after every setStr call.
		 */
		protected final List<String> list = new ArrayList<String>(1);
		
		public LoreString(final String cfgPath, final String defaultValue) {
			super(cfgPath, defaultValue);
			
			list.add(defaultValue);
		}

		@Override
		public void setStr(String value) {
			str = value;
			
			// Clearing before adding keeps the list at one entry, however many times setStr is
			// called.
			list.clear();
			list.add(value);
		}
	}
}
