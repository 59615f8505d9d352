/*
 * Holds the plugin's meat settings: each animal's raw and cooked item names, the vanilla item type
 * each one shows as, the food eaten in its place, and weighted drop quantities, all loaded from
 * config.yml. loadConfig reads flags and strings into static enum fields, checks and applies them,
 * and turns each animal section into an Animal in entityMap. It then fills in defaults and may
 * save the file, and finally derives cookingMap (raw names) and consumeMap (cooked names) from
 * entityMap. getDrop, handleCooking, handleConsume and handleBurning read those maps and the
 * static flags, so they rely on loadConfig having run. VisibleType material fields are static and
 * can change, so a feature toggle affects every animal that shares a type.
 */
package nu.brivotra.obsidian.AnimalsDropMeat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nu.brivotra.obsidian.aztb.bukkit.furnace.v1_0.FurnaceHelper;
import nu.brivotra.obsidian.aztb.bukkit.loaders.v1_1.YAMLLoader;
import nu.brivotra.obsidian.aztb.bukkit.loaders.v1_1.YAMLVariableLoader;
import nu.brivotra.obsidian.aztb.bukkit.other.v1_1.Version;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Instance state is only the three lookup maps; the flags, strings and VisibleType materials are
 * static enum state shared by every instance.
 */
public final class AnimalsDropMeatConfig {


	//--- config.yml ---
	private static final String CONFIG_FILENAME = "config.yml";
	/**
	 * Written as the YAML header of config.yml through config.options().header in loadConfig.
	 */
	private static final String CFG_HEADER = " --- AnimalsDropMeat Config --- ";
	/**
	 * Section whose keys are AnimalType names (matched ignoring case) and whose values are lists
	 * of small maps read by Animal.deserialize.
	 */
	private static final String CFG_ANIMALS = "Animals";
	private static final String TAG = "[AnimalDM] ";


	//--- Meat Types ---
	private enum AnimalType {
		/**
		 * Each constant carries its built-in Animal; a QtyRate(qty, rate) is a weighted choice, so
		 * Horse's rates sum to 4, giving 2 pieces with chance 2/4 and 1 or 3 pieces with 1/4 each.
		 */
		Horse(new Animal(
				new Animal.Meat(VisibleType.BEEF, "Raw Horse Beef", null),
				new Animal.Meat(VisibleType.BEEF, "Horse Steak", null),
				new QtyRate[] { new QtyRate(2, 2), new QtyRate(1, 1), new QtyRate(3, 1) })
		, EntityType.HORSE),

		Wolf(new Animal(
				new Animal.Meat(VisibleType.BEEF, "Raw Dog Meat", null),
				new Animal.Meat(VisibleType.BEEF, "Dog Steak", ConsumptionType.CHICKEN_COOKED),
				new QtyRate[] { new QtyRate(1, 1) })
		, EntityType.WOLF),

		Squid(new Animal(
				new Animal.Meat(VisibleType.FISH, "Raw Squid", null),
				new Animal.Meat(VisibleType.FISH, "Fried Calamari", null),
				new QtyRate[] { new QtyRate(1, 1) })
		, EntityType.SQUID),

		Sheep(new Animal(
			new Animal.Meat(VisibleType.PORK, "Raw Mutton", null),
			new Animal.Meat(VisibleType.PORK, "Grilled Lamb Chop", null),
			new QtyRate[] { new QtyRate(1, 2), new QtyRate(2, 1) })
		, EntityType.SHEEP),

		Ocelot(new Animal(
			new Animal.Meat(VisibleType.PORK, "Raw Cat Flesh", ConsumptionType.MELON),
			new Animal.Meat(VisibleType.PORK, "Cooked Cat Meat", ConsumptionType.FISH_COOKED),
			new QtyRate[] { new QtyRate(1, 1) })
		, EntityType.OCELOT),

		Villager(new Animal(
			new Animal.Meat(VisibleType.PORK, "Raw Long Pork", null),
			new Animal.Meat(VisibleType.PORK, "Grilled Long Pork", null),
			new QtyRate[] { new QtyRate(2, 3), new QtyRate(1, 2) })
		, EntityType.VILLAGER),

		Witch(new Animal(
			new Animal.Meat(VisibleType.BEEF, "Chewy Long Pork", null),
			new Animal.Meat(VisibleType.BEEF, "Cooked Long Pork", null),
			new QtyRate[] { new QtyRate(1, 6), new QtyRate(2, 3), new QtyRate(0, 1) })
		, EntityType.WITCH),

		Spider(new Animal(
			new Animal.Meat(VisibleType.ROTTEN, "Raw Spider Meat", ConsumptionType.CHICKEN_RAW),
			new Animal.Meat(VisibleType.ROTTEN, "Crispy Spider Bits", ConsumptionType.APPLE),
			new QtyRate[] { new QtyRate(1, 1), new QtyRate(2, 1) })
		, EntityType.SPIDER),

		/**
		 * Rates sum to 20, so a cave spider drops 1 piece 17 times in 20 and 2 pieces 3 times in
		 * 20.
		 */
		SpiderCave(new Animal(
			new Animal.Meat(VisibleType.ROTTEN, "Raw Cave Spider Meat", ConsumptionType.POISONOUS_POTATO),
			new Animal.Meat(VisibleType.ROTTEN, "Crispy Spider Bits", ConsumptionType.APPLE),
			new QtyRate[] { new QtyRate(1, 17), new QtyRate(2, 3) })
		, EntityType.CAVE_SPIDER),

		Bat(new Animal(
			new Animal.Meat(VisibleType.CHICKEN, "Flayed Cave Bat", null),
			new Animal.Meat(VisibleType.CHICKEN, "Barbecued Cave Bat", ConsumptionType.FISH_COOKED),
			new QtyRate[] { new QtyRate(1, 1) })
		, EntityType.BAT),

		Creeper(new Animal(
			new Animal.Meat(VisibleType.CHICKEN, "Raw Creeper Leg", null),
			new Animal.Meat(VisibleType.CHICKEN, "Hot Smoked Creeper Leg", ConsumptionType.APPLE),
			new QtyRate[] { new QtyRate(2, 10), new QtyRate(1, 9), new QtyRate(3, 1) })
		, EntityType.CREEPER),

		/**
		 * No raw meat and no qty/rate pairs, so this entry never produces a drop; it supplies the
		 * cooked result for unnamed rotten flesh when RottenVanillaCooking is "yes".
		 */
		Zombie(new Animal(
			null,
			new Animal.Meat(VisibleType.ROTTEN, "Broiled Rotten Flesh", ConsumptionType.BEEF_RAW),
			new QtyRate[] { })
		, EntityType.ZOMBIE),

		/**
		 * Stored in entityMap under CFG.FAKE_ENTITY.CLOWNFISH so handleCookingClown can fetch it
		 * like any other animal; it has no raw meat and no drop rates.
		 */
		Clownfish(new Animal(
			null,
			new Animal.Meat(VisibleType.CLOWN, "Baked Clownfish", ConsumptionType.BEEF_RAW),
			new QtyRate[] { })
		, CFG.FAKE_ENTITY.CLOWNFISH),

		/**
		 * Five pairs with equal rate 1, so each quantity from 24 to 32 comes up one time in five.
		 */
		Giant(new Animal(
			new Animal.Meat(VisibleType.ROTTEN, "Raw Giants Meat", null),
			new Animal.Meat(VisibleType.ROTTEN, "Cooked Giants Meat", ConsumptionType.CHICKEN_COOKED),
			new QtyRate[] { new QtyRate(24, 1), new QtyRate(26, 1), new QtyRate(28, 1),
			new QtyRate(30, 1), new QtyRate(32, 1) })
		, EntityType.GIANT),

		/**
		 * Rates sum to 100, so each rate reads as a percentage; after sorting, the scan order is
		 * 24, 22, 26, 20, 28, 30, 18, 42.
		 */
		Dragon(new Animal(
			new Animal.Meat(VisibleType.BEEF, "Raw Dragon Meat", ConsumptionType.APPLE_GOLDEN),
			new Animal.Meat(VisibleType.BEEF, "Roasted Dragon Cutlet", ConsumptionType.APPLE_NOTCH),
			new QtyRate[] { new QtyRate(24, 30), new QtyRate(26, 20), new QtyRate(22, 20),
			new QtyRate(28, 10), new QtyRate(20, 10), new QtyRate(30, 5), new QtyRate(18, 4), new QtyRate(42, 1) })
		, EntityType.ENDER_DRAGON);


		/**
		 * ensureAnimalsExist checks only the first element to decide whether the animal was
		 * loaded; every constant here passes exactly one.
		 */
		public final EntityType[] entityTypes;
		/**
		 * This single instance is both what gets serialized as defaults and what is put into
		 * entityMap when the config lacks the animal.
		 */
		public final Animal defaultAnimal;


		AnimalType(Animal defaultAnimal, EntityType... entityTypes) {
			this.entityTypes = entityTypes;
			this.defaultAnimal = defaultAnimal;
		}


		/**
		 * Null for Zombie and Clownfish, so callers in Animal.deserialize check for null before
		 * reading a field.
		 */
		public Animal.Meat getMeatRaw() {
			return this.defaultAnimal.meatRaw;
		}


		public Animal.Meat getMeatCooked() {
			return this.defaultAnimal.meatCooked;
		}
	}


	//--- CFG Booleans ---
	enum CFGBools implements YAMLVariableLoader.YAMLBool {
		/**
		 * The full YAML path is cfg1 + cfg2, and value holds the default until
		 * YAMLVariableLoader.load overwrites it; only cfg2 is shown in "added to config" messages.
		 */
		UPDATE_CHECK("", "CheckForUpdate", true),
		CONSUMPTION_SUBSTITUTION("Advanced.", "ConsumptionSubstitution.Enabled", true),
		ROTTEN_COOKING("Advanced.ConsumptionSubstitution.", "RottenCooking.Enabled", true),
		FURNACE_UNSTUCK("Advanced.ConsumptionSubstitution.", "FurnaceUnStuck.Enabled", true),
		CLOWN_COOKING("Advanced.ConsumptionSubstitution.", "ClownfishCooking.Enabled", true),
		/**
		 * The three UpdateInventory methods are separate switches read by handleConsume; any
		 * combination may be on, and by default only method A is.
		 */
		INVENTORY_UPDATE_A("Advanced.ConsumptionSubstitution.", "UpdateInventory.MethodA", true),
		INVENTORY_UPDATE_B("Advanced.ConsumptionSubstitution.", "UpdateInventory.MethodB", false),
		INVENTORY_UPDATE_C("Advanced.ConsumptionSubstitution.", "UpdateInventory.MethodC", false);

		final private String cfg1;
		final private String cfg2;
		/**
		 * Static state read directly by the handlers, so changing it takes effect right away for
		 * all callers.
		 */
		boolean value;

		CFGBools(String cfg1, String cfg2, boolean value) {
			this.cfg1 = cfg1;
			this.cfg2 = cfg2;
			this.value = value;
		}

		@Override
		public String getName() {
			// For example ROTTEN_COOKING gives
			// "Advanced.ConsumptionSubstitution.RottenCooking.Enabled".
			return (cfg1 + cfg2);
		}

		@Override
		public boolean getBool() {
			return this.value;
		}

		@Override
		public void setValue(boolean value) {
			this.value = value;
		}
	}

	//--- CFG Deprecated Booleans ---
	enum CFGBools_deprecated implements YAMLVariableLoader.YAMLBool {
		/**
		 * Old key; when present, loadHelper_handleDeprecated maps true to "yes" and false to
		 * "ignore" in RottenVanillaCooking and then deletes the key.
		 */
		ROTTEN_VANILLA_CANCEL("Advanced.ConsumptionSubstitution.RottenCooking.CancelVanilla", true),
		/**
		 * Old location of FurnaceUnStuck; when present, its value is copied into
		 * CFGBools.FURNACE_UNSTUCK and the old key is deleted.
		 */
		FURNACE_UNSTUCK("Advanced.ConsumptionSubstitution.RottenCooking.FurnaceUnStuck", true);

		final private String cfg;
		boolean value;

		CFGBools_deprecated(String cfg, boolean value) {
			this.cfg = cfg;
			this.value = value;
		}

		@Override
		public String getName() {
			return cfg;
		}

		@Override
		public boolean getBool() {
			return value;
		}

		@Override
		public void setValue(boolean value) {
			this.value = value;
		}
	}

	//--- CFG Ints ---
	enum CFGInts implements YAMLVariableLoader.YAMLInt {
		/**
		 * Maximum items per dropped stack; loadHelper_runtimeify resets any value outside 1..64 to
		 * 3.
		 */
		STACK_SPLIT_SIZE("Advanced.StackSplitSize", CFG.DEFAULT.STACK_SPLIT_SIZE);

		final private String cfg;
		int value;

		CFGInts(String cfg, int value) {
			this.cfg = cfg;
			this.value = value;
		}

		@Override
		public String getName() {
			return cfg;
		}

		@Override
		public int getInt() {
			return value;
		}

		@Override
		public void setValue(int value) {
			this.value = value;
		}
	}

	//--- CFG Strings ---
	enum CFGStrings implements YAMLVariableLoader.YAMLString {
		/**
		 * Defaults come from the CFG holders' values when the enum first initialises; the text
		 * read here is only parsed into CFG.*.value later, by loadHelper_runtimeify.
		 */
		ROTTEN_FALLBACK("Advanced.ConsumptionSubstitution.", "RottenCooking.FallbackItem", CFG.ROTTEN_FALLBACK.value.cfg),
		ROTTEN_VANILLA_COOKING("Advanced.ConsumptionSubstitution.", "RottenCooking.VanillaCooking", CFG.ROTTEN_VANILLA_COOKING.value.cfg);

		final private String cfg1;
		final private String cfg2;
		String value;

		CFGStrings(String cfg1, String cfg2, String value) {
			this.cfg1 = cfg1;
			this.cfg2 = cfg2;
			this.value = value;
		}

		@Override
		public String getName() {
			return (cfg1 + cfg2);
		}

		@Override
		public String getString() {
			return value;
		}

		@Override
		public void setValue(String value) {
			this.value = value;
		}
	}

	//--- Choice3 ---
	enum Choice3 {
		/**
		 * Rotten-flesh handling for unnamed rotten flesh: "yes" cooks it into the Zombie cooked
		 * meat, "no" cancels the smelt and the burn, and "ignore" leaves vanilla behaviour.
		 */
		YES("yes"), NO("no"), IGNORE("ignore");

		final String cfg;

		Choice3(String value) {
			this.cfg = value;
		}

		/**
		 * Matching ignores case through English lower-casing; null or an unknown word gives null,
		 * which loadHelper_runtimeify treats as invalid and answers by keeping the previous
		 * choice.
		 */
		public static Choice3 fromString(String cfg) {
			if (cfg != null) {
				cfg = cfg.toLowerCase(Locale.ENGLISH);
				if (YES.cfg.equals(cfg)) {
					return YES;
				} else if (NO.cfg.equals(cfg)) {
					return NO;
				} else if (IGNORE.cfg.equals(cfg)) {
					return IGNORE;
				}
			}
			return null;
		}

	}

	//--- Consumption types ---
	enum ConsumptionType {
		/**
		 * NONE means no substitution: Meat turns a null consumption type into NONE, and
		 * handleConsume does nothing for it.
		 */
		NONE("none", Material.AIR, 0), // placeholder item
		MELON("melon", Material.MELON, 0),
		BEEF_RAW("beef_raw", Material.RAW_BEEF, 0),
		CHICKEN_RAW("chicken_raw", Material.RAW_CHICKEN, 0),
		CHICKEN_COOKED("chicken", Material.COOKED_CHICKEN, 0),
		FISH_COOKED("fish", Material.COOKED_FISH, 0),
		POISONOUS_POTATO("potato_poison", Material.POISONOUS_POTATO, 0),
		APPLE("apple", Material.APPLE, 0),
		APPLE_GOLDEN("apple_golden", Material.GOLDEN_APPLE, 0),
		/**
		 * Shares GOLDEN_APPLE with APPLE_GOLDEN and differs only by data 1; handleConsume sets
		 * durability only when data is not 0.
		 */
		APPLE_NOTCH("apple_notch", Material.GOLDEN_APPLE, 1);

		final String cfg;
		final Material material;
		final short data;


		ConsumptionType(String cfg, Material material, int data) {
			this.cfg = cfg;
			this.material = material;
			this.data = (short) data;
		}


		/**
		 * Matching ignores case; null or an unmatched string gives null.
		 */
		public static ConsumptionType fromString(String cfg) {
			if (cfg != null) {
				cfg = cfg.toLowerCase(Locale.ENGLISH);
				for (ConsumptionType mt : values()) {
					if (mt.cfg.equals(cfg)) {
						return mt;
					}
				}
			}
			return null;
		}


	}

	/**
	 * A drop quantity with its relative weight; the sort order puts higher rates first, and equal
	 * rates go by smaller quantity.
	 */
	private static class QtyRate implements Comparable<QtyRate> {
		//--- CFG ---
		private static final String CFG_QR_QTY = "Qty";
		private static final String CFG_QR_RATE = "Rate";


		private final int qty;
		private final int rate;


		private QtyRate(int qty, int rate) {
			this.qty = qty;
			this.rate = rate;
		}


		@Override
		public int compareTo(QtyRate other) {
			// Example: comparing (2,2) with (1,1) gives r = 1 - 2 = -1, so (2,2) sorts first;
			// values stay small because deserialize clamps qty to 0..256 and rate to 0..10000.
			final int r = other.rate - this.rate;
			return (r == 0) ? (this.qty - other.qty) : r;
		}


		/**
		 * Produces a map such as {Qty=2, Rate=2}, the same shape deserialize accepts.
		 */
		private Map<String, Object> serialize() {
			final Map<String, Object> map = new HashMap<String, Object>(2);
			map.put(CFG_QR_QTY, this.qty);
			map.put(CFG_QR_RATE, this.rate);
			return map;
		}


		/**
		 * Returns null when either key is missing or not an Integer, which tells
		 * Animal.deserialize that the map holds other data; out-of-range values are clamped, so
		 * Qty 300 becomes 256 and Rate -5 becomes 0.
		 */
		private static QtyRate deserialize(Map<?, ?> map) {
			if (map == null) { return null; }

			// try to read Qty
			Object o = map.get(CFG_QR_QTY); // might be qty rate, might not
			if ((o == null) || !(o instanceof Integer)) { return null; } // might be qty rate, might not
			int q = (Integer) o;
			q = Math.min(256, Math.max(0, q));

			// try to read Rate
			o = map.get(CFG_QR_RATE); // might be qty rate, might not
			if ((o == null) || !(o instanceof Integer)) { return null; } // might be qty rate, might not
			int r = (Integer) o;
			r = Math.min(10000, Math.max(0, r));

			return new QtyRate(q, r);
		}

	}

	//--- Meat types ---
	enum VisibleType {
		/**
		 * Current materials (matRaw, dataRaw, matCooked, dataCooked) can change at runtime; the
		 * d-prefixed finals keep the built-in values that resetToDefault restores.
		 */
		BEEF("beef", Material.RAW_BEEF, 0, Material.COOKED_BEEF, 0),
		PORK("pork", Material.PORK, 0, Material.GRILLED_PORK, 0),
		FISH("fish", Material.RAW_FISH, 0, Material.COOKED_FISH, 0),
		CHICKEN("chicken", Material.RAW_CHICKEN, 0, Material.COOKED_CHICKEN, 0),
		/**
		 * Raw and cooked share ROTTEN_FLESH, so a cooked rotten item looks like raw flesh; only
		 * its display name tells them apart in the cooking and burning handlers.
		 */
		ROTTEN("rotten", Material.ROTTEN_FLESH, 0, Material.ROTTEN_FLESH, 0),
		// 1.7.2+ types
		SALMON("salmon", Material.RAW_FISH, 1, Material.COOKED_FISH, 1),
		/**
		 * Raw and cooked are both RAW_FISH with data 2, so cooking clownfish gives an item of the
		 * same type and only the display name changes.
		 */
		CLOWN("clownfish", Material.RAW_FISH, 2, Material.RAW_FISH, 2),;

		final String cfg;
		Material matRaw;
		Material matCooked;
		final Material dMatRaw;
		final Material dMatCooked;
		short dataRaw;
		short dataCooked;
		final short dDataRaw;
		final short dDataCooked;


		VisibleType(String cfg, Material matRaw, int dataRaw, Material matCooked, int dataCooked) {
			this.cfg = cfg;
			this.matRaw = matRaw;
			this.dMatRaw = matRaw;
			this.dataRaw = (short) dataRaw;
			this.dDataRaw = (short) dataRaw;
			this.matCooked = matCooked;
			this.dMatCooked = matCooked;
			this.dataCooked = (short) dataCooked;
			this.dDataCooked = (short) dataCooked;
		}


		/**
		 * Matching ignores case; null or an unmatched string gives null, which callers report as
		 * an unrecognized type.
		 */
		public static VisibleType fromString(String cfg) {
			if (cfg != null) {
				cfg = cfg.toLowerCase(Locale.ENGLISH);
				for (VisibleType mt : values()) {
					if (mt.cfg.equals(cfg)) {
						return mt;
					}
				}
			}
			return null;
		}


		/**
		 * Compares against the current, possibly toggled, values rather than the defaults; a null
		 * stack gives false.
		 */
		public boolean isSimilarRaw(ItemStack itemStack) {
			if ((itemStack != null) &&
				(itemStack.getType() == this.matRaw) &&
				(itemStack.getDurability() == this.dataRaw)) {
				return true;
			} else {
				return false;
			}
		}


		public boolean isSimilarCooked(ItemStack itemStack) {
			if ((itemStack != null) &&
				(itemStack.getType() == this.matCooked) &&
				(itemStack.getDurability() == this.dataCooked)) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * Returns true only when at least one field had been changed, which
		 * loadHelper_toggleFeatures uses to tell "re-enabled" apart from "enabled".
		 */
		boolean resetToDefault() {
			if ((this.matRaw != this.dMatRaw) ||
				(this.dataRaw != this.dDataRaw) ||
				(this.matCooked != this.dMatCooked) ||
				(this.dataCooked != this.dDataCooked)) {
				this.matRaw = this.dMatRaw;
				this.dataRaw = this.dDataRaw;
				this.matCooked = this.dMatCooked;
				this.dataCooked = this.dDataCooked;
				return true;
			} else {
				return false;
			}
		}


		/**
		 * Copies the other type's current materials but keeps this type's cfg name; for example
		 * ROTTEN copied from PORK makes rotten-typed meat drop as PORK and cook into GRILLED_PORK.
		 */
		void copyValuesFrom(VisibleType from) {
			this.matRaw = from.matRaw;
			this.dataRaw = from.dataRaw;
			this.matCooked = from.matCooked;
			this.dataCooked = from.dataCooked;
		}

	}

	/**
	 * Static holders changed during loading: loadHelper_runtimeify sets ROTTEN_FALLBACK and
	 * ROTTEN_VANILLA_COOKING, and loadConfig sets API_1_7_2.supported.
	 */
	static class CFG {
		static class DEFAULT {
			static final int STACK_SPLIT_SIZE = 3;
		}

		static class FAKE_ENTITY {
			static final EntityType CLOWNFISH = EntityType.FISHING_HOOK;
		}

		static class ROTTEN_FALLBACK {
			static VisibleType value = VisibleType.PORK;
		}

		static class ROTTEN_VANILLA_COOKING {
			static Choice3 value = Choice3.YES;
		}

		static class API_1_7_2 {
			/**
			 * Stays true when Version.getVersion returns null, because loadConfig only overwrites
			 * it for a known version.
			 */
			static boolean supported = true;
		}

	}

	/**
	 * Immutable per-animal data; qtyRates is null when there are no pairs, and totalRate is the
	 * sum of their rates.
	 */
	private static class Animal {
		//--- CFG ---
		private static final String CFG_AM_RAW = "NameRaw";
		private static final String CFG_AM_COOKED = "NameCooked";
		private static final String CFG_AM_RAW_TYPE = "TypeRaw";
		private static final String CFG_AM_COOKED_TYPE = "TypeCooked";


		/**
		 * consume is never null: a missing consumption type is stored as ConsumptionType.NONE.
		 */
		private static class Meat {
			private final VisibleType visible;
			private final ConsumptionType consume;
			private final String name;


			private Meat(VisibleType typeVisible, String name, ConsumptionType typeConsume) {
				this.visible = typeVisible;
				this.name = name;
				this.consume = (typeConsume == null) ? ConsumptionType.NONE : typeConsume;
			}


			public VisibleType getVisibleType() {
				return this.visible;
			}


			public ConsumptionType getConsumptionType() {
				return this.consume;
			}

		}

		/**
		 * Parallel arrays indexed by the RAW_NAME..COOK_TYPE constants in deserialize; values
		 * keeps the last string found for a key, and foundCount counts how many list entries
		 * supplied it, for the duplicate warnings.
		 */
		private static class DeserializeContainer {
			private final String[] keys;
			private final String[] values;
			private final int[] foundCount;

			private DeserializeContainer(String[] keys) {
				if (keys == null) { throw new IllegalArgumentException("keys == null"); }
				this.keys = keys;
				this.values = new String[keys.length];
				this.foundCount = new int[keys.length];
			}
		}


		/**
		 * One generator shared by every Animal, including the default instances.
		 */
		private static final Random random = new Random();
		private final ArrayList<QtyRate> qtyRates;
		private final int totalRate;
		private final Meat meatRaw;
		private final Meat meatCooked;


		/**
		 * Null pairs are skipped and the rest are sorted so heavier rates come first, which keeps
		 * the scan in getRandQty short.
		 */
		private Animal(Meat meatRaw, Meat meatCooked, QtyRate... qrs) {
			this.meatRaw = meatRaw;
			this.meatCooked = meatCooked;
			if ((qrs == null) || (qrs.length == 0)) {
				this.qtyRates = null;
				this.totalRate = 0;
			} else {
				this.qtyRates = new ArrayList<QtyRate>(qrs.length);
				int tr = 0;
				for (QtyRate qr : qrs) {
					if (qr != null) {
						tr += qr.rate;
						this.qtyRates.add(qr);
					}
				}
				Collections.sort(this.qtyRates);
				this.qtyRates.trimToSize();
				this.totalRate = tr;
			}
		}


		/**
		 * Takes the list and total as given; deserialize has already sorted the list and summed
		 * the rates.
		 */
		private Animal(ArrayList<QtyRate> qtyRates, int totalRate, Meat meatRaw, Meat meatCooked) {
			this.qtyRates = qtyRates;
			this.totalRate = totalRate;
			this.meatRaw = meatRaw;
			this.meatCooked = meatCooked;
		}


		/**
		 * needsReserialization is set whenever a default had to be filled in, so
		 * deserializeAnimals rewrites that animal's section.
		 */
		private static class DeserializationResult {
			private Animal animal;
			private boolean needsReserialization;
		}

		/**
		 * Each list element is a map that can hold a Qty/Rate pair and any of the name/type keys
		 * together; remainingElements counts the keys not yet used, and leftovers produce an info
		 * message.
		 */
		private static DeserializationResult deserialize(AnimalType type, CommandSender sender, List<Map<?, ?>> list) {
			final DeserializationResult result = new DeserializationResult();
			ArrayList<QtyRate> qtyRates = new ArrayList<QtyRate>();
			int totalRate = 0;
			final DeserializeContainer dcMeat = new DeserializeContainer(new String[] {
				CFG_AM_RAW, CFG_AM_RAW_TYPE, CFG_AM_COOKED, CFG_AM_COOKED_TYPE
			});
			final int RAW_NAME = 0;
			final int RAW_TYPE = 1;
			final int COOK_NAME = 2;
			final int COOK_TYPE = 3;
			VisibleType mTypeRaw = null;
			VisibleType mTypeCooked = null;
			ConsumptionType mConsumeRaw = null;
			ConsumptionType mConsumeCooked = null;

			if (list != null) {
				for (Map<?, ?> map : list) {
					// A null map counts as 0 keys, so every check below is skipped for it.
					int remainingElements = (map == null) ? (0) : (map.size());

					// Example: {Qty: 2, Rate: 1, NameRaw: "X"} has 3 keys; the pair uses 2,
					// NameRaw uses the last, and the loop continues without an unrecognized-data
					// message.
					if (remainingElements >= 2) { // might be qty rate, might not
						final QtyRate qr = QtyRate.deserialize(map);
						if (qr != null) {
							totalRate += qr.rate;
							qtyRates.add(qr);
							remainingElements -= 2;
							if (remainingElements == 0) { continue; }
						}
					}

					// Keys are tried in the order raw name, cooked name, raw type, cooked type,
					// and each match uses up one counted key.
					if (deserializeHelper(map, dcMeat, RAW_NAME)) {
						if (--remainingElements == 0) { continue; }
					}

					if (deserializeHelper(map, dcMeat, COOK_NAME)) {
						if (--remainingElements == 0) { continue; }
					}

					if (deserializeHelper(map, dcMeat, RAW_TYPE)) {
						final String s = dcMeat.values[RAW_TYPE];
						// An unknown type string leaves mTypeRaw null, so the default type is used
						// below and the section is rewritten, replacing the bad value.
						mTypeRaw = VisibleType.fromString(s);
						if (mTypeRaw == null) {
							warningHelper("\"" + type.toString() + "\" raw meat type \"" + s + "\" is not a recognized meat type!", sender);
						}
						if (--remainingElements == 0) { continue; }
					}

					if (deserializeHelper(map, dcMeat, COOK_TYPE)) {
						final String s = dcMeat.values[COOK_TYPE];
						mTypeCooked = VisibleType.fromString(s);
						if (mTypeCooked == null) {
							warningHelper("\"" + type.toString() + "\" cooked meat type \"" + s + "\" is not a recognized meat type!", sender);
						}
						if (--remainingElements == 0) { continue; }
					}

					if (remainingElements > 0) {
						infoHelper("\"" + type.toString() + "\" contains some unrecognized data. (Ignored)", sender);
					}
				} // end for

				Collections.sort(qtyRates); // in case it wasn't sorted in the config
			} // end list != null

			// sanity check qty/rate pairs
			if (qtyRates.size() == 0) {
				// An empty list becomes null; totalRate is then 0, so getRandQty returns 0 before
				// touching the list.
				qtyRates = null;
			} else {
				qtyRates.trimToSize();
			}

			// process names/types
			warningHelperMultiple(dcMeat.foundCount[RAW_NAME], type.toString() + "\" raw meat name", sender);
			warningHelperMultiple(dcMeat.foundCount[RAW_TYPE], type.toString() + "\" raw meat type", sender);
			warningHelperMultiple(dcMeat.foundCount[COOK_NAME], type.toString() + "\" cooked meat name", sender);
			warningHelperMultiple(dcMeat.foundCount[COOK_TYPE], type.toString() + "\" cooked meat type", sender);

			// Only animals whose default has raw meat get a raw type default; for Zombie and
			// Clownfish mTypeRaw stays null.
			if ((mTypeRaw == null) && (type.getMeatRaw() != null)) {
				result.needsReserialization = true;
				mTypeRaw = type.getMeatRaw().visible;
				infoHelper("\"" + type.toString() + "\" raw meat type not set. (Using default.)", sender);
			}

			if (mTypeCooked == null) {
				result.needsReserialization = true;
				mTypeCooked = type.getMeatCooked().visible;
				infoHelper("\"" + type.toString() + "\" cooked meat type not set. (Using default.)", sender);
			}

			// The consumption variables are never set from the config, so the consumption types
			// always come from the AnimalType default.
			if ((mConsumeRaw == null) && (type.getMeatRaw() != null)) {
				mConsumeRaw = type.getMeatRaw().consume;
			}
			if (mConsumeCooked == null) {
				mConsumeCooked = type.getMeatCooked().consume;
			}

			final Meat meatRaw;
			// When the default has no raw meat, any NameRaw or TypeRaw in the config is ignored.
			if (type.getMeatRaw() == null) {
				meatRaw = null;
			} else if (dcMeat.foundCount[RAW_NAME] == 0) {
				result.needsReserialization = true;
				infoHelper("\"" + type.toString() + "\" raw meat name not set. (Using default.)", sender);
				meatRaw = new Meat(mTypeRaw, type.getMeatRaw().name, mConsumeRaw);
			} else {
				meatRaw = new Meat(mTypeRaw, dcMeat.values[RAW_NAME], mConsumeRaw);
			}
			final Meat meatCooked;
			if (dcMeat.foundCount[COOK_NAME] == 0) {
				result.needsReserialization = true;
				infoHelper("\"" + type.toString() + "\" cooked meat name not set. (Using default.)", sender);
				meatCooked = new Meat(mTypeCooked, type.getMeatCooked().name, mConsumeCooked);
			} else {
				meatCooked = new Meat(mTypeCooked, dcMeat.values[COOK_NAME], mConsumeCooked);
			}

			// warning checks
			if (meatRaw != null) {
				// Names of length 0 or 1 count as vanilla, because getDrop and handleCookingHelper
				// apply a display name only when it is longer than one character.
				if ((meatRaw.name.length() <= 1) && (meatCooked.name.length() > 1)) {
					warningHelper("\"" + type.toString() + "\" has vanilla raw meat but custom cooked meat! (Config mistake?!)", sender);
				}
				if (meatRaw.visible != meatCooked.visible) {
					infoHelper("\"" + type.toString() + "\" raw and cooked meat type differ - will make cooking cumbersome.", sender);
				}
			}

			// create Animal
			result.animal = new Animal(qtyRates, totalRate, meatRaw, meatCooked);
			return result;
		}


		/**
		 * desc starts without its opening quote because the message adds one in front.
		 */
		private static void warningHelperMultiple(int count, String desc, CommandSender sender) {
			if (count > 1) { // specified multiple times!
				warningHelper("\"" + desc + " specified more than once (" + count + " times)!", sender);
			}
		}


		/**
		 * Only String values count, so a number under NameRaw is not used and is left counted in
		 * remainingElements.
		 */
		private static boolean deserializeHelper(Map<?, ?> map, DeserializeContainer dc, int index) {
			if ((map == null) || (dc == null) || (index < 0) || (index >= dc.keys.length)) { return false; }
			if (dc.keys[index] != null) {
				Object o = map.get(dc.keys[index]);
				if ((o != null) && (o instanceof String)) {
					dc.values[index] = (String) o;
					dc.foundCount[index]++;
					return true;
				}
			}
			return false;
		}

		/**
		 * Writes the raw map (if any), the cooked map, then one map per pair; deserialize accepts
		 * these in any order, and consumption types are not written.
		 */
		private List<Map<String, Object>> serialize() {
			final List<Map<String, Object>> s = new ArrayList<Map<String, Object>>(
				(this.qtyRates == null) ? (2) : (this.qtyRates.size() + 2));

			if (this.meatRaw != null) {
				final Map<String, Object> meatR = new HashMap<String, Object>(2);
				meatR.put(CFG_AM_RAW, this.meatRaw.name);
				meatR.put(CFG_AM_RAW_TYPE, this.meatRaw.visible.cfg);
				s.add(meatR);
			}

			final Map<String, Object> meatC = new HashMap<String, Object>(2);
			meatC.put(CFG_AM_COOKED, this.meatCooked.name);
			meatC.put(CFG_AM_COOKED_TYPE, this.meatCooked.visible.cfg);
			s.add(meatC);

			if (this.qtyRates != null) {
				for (QtyRate qr : this.qtyRates) {
					s.add(qr.serialize());
				}
			}

			return s;
		}


		/**
		 * Weighted pick: subtract each rate from a random number below totalRate until it goes
		 * negative. Horse (total 4, order (2,2),(1,1),(3,1)): draws 0 and 1 give 2 pieces, draw 2
		 * gives 1 piece, and draw 3 gives 3 pieces.
		 */
		private int getRandQty() {
			if (this.totalRate == 0) { return 0; }
			// A single pair always returns its quantity without using the generator.
			if (this.qtyRates.size() == 1) { return this.qtyRates.get(0).qty; }
			int rate = random.nextInt(this.totalRate);
			for (QtyRate qr : this.qtyRates) {
				rate -= qr.rate;
				if (rate < 0) {
					return qr.qty;
				}
			}
			return 0; // should never happen
		}
	}


	//--- variables ---
	private final Map<String, Animal> cookingMap;
	/**
	 * Filled by deserializeAnimals and ensureAnimalsExist; it is the source from which cookingMap
	 * and consumeMap are rebuilt.
	 */
	private final Map<EntityType, Animal> entityMap;
	/**
	 * Cooked display name to Animal; cookingMap maps raw display names the same way.
	 */
	private final Map<String, Animal> consumeMap;


	//--- constructor ---
	AnimalsDropMeatConfig() {
		// Only an initial capacity; the maps grow as needed.
		final int length = AnimalType.values().length - 1;
		this.cookingMap = new HashMap<String, Animal>(length);
		this.entityMap = new HashMap<EntityType, Animal>(length);
		this.consumeMap = new HashMap<String, Animal>(length * 2);
	}


	//--- shortcuts ---
	private static void warningHelper(String text, CommandSender sender) {
		// Players get coloured chat, while any other sender logs through the server logger; sender
		// must not be null.
		if (sender instanceof Player) {
			sender.sendMessage(TAG + ChatColor.RED + "Warning: " + ChatColor.RESET + text);
		} else {
			sender.getServer().getLogger().warning(TAG + text);
		}
	}

	private static void infoHelper(String text, CommandSender sender) {
		if (sender instanceof Player) {
			sender.sendMessage(TAG + ChatColor.GRAY + "Info: " + text);
		} else {
			sender.getServer().getLogger().info(TAG + text);
		}
	}

	//--- Load the config ---
	public boolean loadConfig(AnimalsDropMeat plugin, CommandSender sender, boolean trySaveAfterLoad) {
		// Returns false when the plugin is null or disabled, or when the file fails to load;
		// sender must not be null because it receives progress messages.
		if ((plugin == null) || !plugin.isEnabled()) { return false; }
		sender.sendMessage(TAG + "Loading config...");

		// load config file
		final YAMLLoader<AnimalsDropMeat> loader = new YAMLLoader<AnimalsDropMeat>(plugin, CONFIG_FILENAME);
		final YamlConfiguration config = loader.loadYaml(sender, false, null).yaml;

		// check API of the server
		final Version v = Version.getVersion(plugin.getServer());
		if (v != null) {
			// Checked before the failure branch, so the 1.7.2 toggles reflect the running server
			// even when the file fails to load.
			CFG.API_1_7_2.supported = (v.compareTo(1, 7, 2) >= 0);
		}

		// load failed...
		if (config == null) {
			// entityMap is not cleared on this path, so animals from a previous load stay and only
			// missing ones get defaults; on a first load every animal gets its default.
			this.loadHelper_toggleFeatures(sender); // don't save

			if (this.ensureAnimalsExist(null, null)) { // never save
				sender.sendMessage(TAG + ChatColor.RED + "Config failed to load! Continuing with previous values...");
			} else {
				sender.sendMessage(TAG + ChatColor.RED + "Config failed to load! Using default values...");
			}

			// The lookup maps are rebuilt on both paths, so the handlers always see names matching
			// entityMap.
			this.buildCookingMap();
			this.buildConsumptionMap();
			return false;
		}

		// load succeeded
		this.entityMap.clear();

		// start constructing config
		boolean isSaveNeeded = false;
		// The deprecated keys are handled before readValues so the migrated values are already in
		// the enum fields when the current keys are loaded.
		config.options().header(CFG_HEADER);

		// --- handle deprecated values ---
		isSaveNeeded |= this.loadHelper_handleDeprecated(sender, config);

		// --- read values ---
		isSaveNeeded |= this.loadHelper_readValues(sender, config);

		// --- must run after read values ---
		this.loadHelper_runtimeify(sender);
		// Must follow loadHelper_runtimeify, because disabling rotten cooking copies from
		// CFG.ROTTEN_FALLBACK.value, which runtimeify sets.
		this.loadHelper_toggleFeatures(sender);
		if (!CFGBools.CONSUMPTION_SUBSTITUTION.value &&
			CFGBools.ROTTEN_COOKING.value) {
			warningHelper("Rotten cooking wont work correctly if consumption substitution is disabled!", sender);
		}

		// --- deserialize animals ---
		isSaveNeeded |= this.deserializeAnimals(sender, config);

		// Runs after deserializeAnimals so only animals absent from the file get defaults, and
		// those defaults are written into the loaded config.
		if (this.ensureAnimalsExist(sender, config)) {
			sender.sendMessage(TAG + "Config loaded.");
		} else {
			sender.sendMessage(TAG + "Config loaded. (Added some missing values.)");
			isSaveNeeded = true;
		}
		// --- save and build lists ---
		if (trySaveAfterLoad && isSaveNeeded) { loader.saveYaml(sender, config, null, true, null); }

		// Built last because both maps are derived from the finished entityMap.
		this.buildCookingMap();
		this.buildConsumptionMap();

		return true;
	}

	/**
	 * Parses the loaded strings into CFG holders; an invalid string keeps the holder's previous
	 * value and leaves the text as it was read.
	 */
	private void loadHelper_runtimeify(CommandSender sender) {
		final String msgf = "%s has an invalid value - using \"%s\" instead!";

		// runtimeify RottenVanillaCooking
		final Choice3 c3 = Choice3.fromString(CFGStrings.ROTTEN_VANILLA_COOKING.value);
		if (c3 == null) {
			warningHelper(String.format(msgf, CFGStrings.ROTTEN_VANILLA_COOKING.cfg2, CFG.ROTTEN_VANILLA_COOKING.value.cfg), sender);
		} else {
			CFG.ROTTEN_VANILLA_COOKING.value = c3;
		}

		// runtimeify RottenFallback
		VisibleType vt = VisibleType.fromString(CFGStrings.ROTTEN_FALLBACK.value);
		// ROTTEN is refused as a fallback because the fallback's materials are what replace
		// ROTTEN's when rotten cooking is off.
		if ((vt == null) || (vt == VisibleType.ROTTEN)) {
			warningHelper(String.format(msgf, CFGStrings.ROTTEN_FALLBACK.cfg2, CFG.ROTTEN_FALLBACK.value.cfg), sender);
		} else {
			CFG.ROTTEN_FALLBACK.value = vt;
		}

		// runtimeify StackSplitSize
		if ((CFGInts.STACK_SPLIT_SIZE.value <= 0) || (CFGInts.STACK_SPLIT_SIZE.value > 64)) {
			warningHelper(String.format(msgf, CFGInts.STACK_SPLIT_SIZE.cfg, String.valueOf(CFG.DEFAULT.STACK_SPLIT_SIZE)), sender);
			CFGInts.STACK_SPLIT_SIZE.value = CFG.DEFAULT.STACK_SPLIT_SIZE;
		}

	}

	private boolean loadHelper_readValues(CommandSender sender, YamlConfiguration config) {
		boolean isSaveNeeded = false;
		// Each load call returns the entries missing from the file, or null when none are missing;
		// any missing entry is reported and forces a save.
		List<YAMLVariableLoader.YAMLBool> missing = YAMLVariableLoader.load(config, false, CFGBools.values());
		if (missing != null) {
			// Bool and string messages cast back to their enum to show the short cfg2 name, while
			// int messages use the full path from getName.
			for (YAMLVariableLoader.YAMLBool yb : missing) { sender.sendMessage(TAG + ((CFGBools) yb).cfg2 + ": " + yb.getBool() + " added to config..."); }
			isSaveNeeded = true;
		}
		List<YAMLVariableLoader.YAMLString> missing1 = YAMLVariableLoader.load(config, false, CFGStrings.values());
		if (missing1 != null) {
			for (YAMLVariableLoader.YAMLString ys : missing1) { sender.sendMessage(TAG + ((CFGStrings) ys).cfg2 + ": " + ys.getString() + " added to config..."); }
			isSaveNeeded = true;
		}
		List<YAMLVariableLoader.YAMLInt> missing2 = YAMLVariableLoader.load(config, false, CFGInts.values());
		if (missing2 != null) {
			for (YAMLVariableLoader.YAMLInt yi : missing2) { sender.sendMessage(TAG + yi.getName() + ": " + yi.getInt() + " added to config..."); }
			isSaveNeeded = true;
		}
		return isSaveNeeded;
	}

	/**
	 * A null result from load is taken to mean the deprecated key was present and read, so it is
	 * migrated and removed with config.set(..., null).
	 */
	private boolean loadHelper_handleDeprecated(CommandSender sender, YamlConfiguration config) {
		boolean isSaveNeeded = false;
		String deprMsgf = TAG + "Deprecated value %s: %s found in config. Updating config...";

		if (YAMLVariableLoader.load(config, true, CFGBools_deprecated.ROTTEN_VANILLA_CANCEL) == null) {
			sender.sendMessage(String.format(deprMsgf, CFGBools_deprecated.ROTTEN_VANILLA_CANCEL.cfg, String.valueOf(CFGBools_deprecated.ROTTEN_VANILLA_CANCEL.value)));
			CFGStrings.ROTTEN_VANILLA_COOKING.value = (CFGBools_deprecated.ROTTEN_VANILLA_CANCEL.value) ? (Choice3.YES.cfg) : (Choice3.IGNORE.cfg);
			config.set(CFGBools_deprecated.ROTTEN_VANILLA_CANCEL.cfg, null);
			isSaveNeeded = true;
		}

		if (YAMLVariableLoader.load(config, true, CFGBools_deprecated.FURNACE_UNSTUCK) == null) {
			sender.sendMessage(String.format(deprMsgf, CFGBools_deprecated.FURNACE_UNSTUCK.cfg, String.valueOf(CFGBools_deprecated.FURNACE_UNSTUCK.value)));
			CFGBools.FURNACE_UNSTUCK.value = CFGBools_deprecated.FURNACE_UNSTUCK.value;
			config.set(CFGBools_deprecated.FURNACE_UNSTUCK.cfg, null);
			isSaveNeeded = true;
		}
		return isSaveNeeded;
	}

	/**
	 * Before 1.7.2, SALMON and CLOWN copy FISH's materials so their meats show as plain fish; on
	 * newer servers both are restored, with CLOWN reset whenever SALMON reports a change.
	 */
	private void loadHelper_toggleFeatures(CommandSender sender) {
		if (CFG.API_1_7_2.supported) {
			if (VisibleType.SALMON.resetToDefault()) {
				VisibleType.CLOWN.resetToDefault();
				infoHelper("MC 1.7.2+ features re-enabled!", sender);
			} else {
				infoHelper("MC 1.7.2+ features enabled.", sender);
			}
		} else {
			infoHelper("Pre-1.7.2 server detected - disabling 1.7.2+ features!", sender);
			VisibleType.SALMON.copyValuesFrom(VisibleType.FISH);
			VisibleType.CLOWN.copyValuesFrom(VisibleType.FISH);
		}

		// With rotten cooking off, ROTTEN takes the fallback's materials; with PORK as fallback,
		// Spider meat then drops as PORK and cooks into GRILLED_PORK.
		if (CFGBools.ROTTEN_COOKING.value) {
			if (VisibleType.ROTTEN.resetToDefault()) {
				infoHelper("RottenCooking re-enabled! (Rotten meat-type restored)", sender);
			}
		} else {
			infoHelper("RottenCooking disabled - replacing all rotten with " + CFG.ROTTEN_FALLBACK.value.cfg, sender);
			VisibleType.ROTTEN.copyValuesFrom(CFG.ROTTEN_FALLBACK.value);
		}
	}

	//--- get a drop ---
	public List<ItemStack> getDrop(EntityType entityType, boolean isAdult, boolean isOnFire) {
		// Returns null when the entity has no Animal, when the quantity comes out 0, or for an
		// unburnt drop from an animal without raw meat; otherwise it returns stacks of at most
		// splitSize items.
		final Animal animal = this.entityMap.get(entityType);
		if (animal == null) { return null; }

		// generate qty
		int qty = animal.getRandQty();
		// Integer halving: a roll of 1 becomes 0 and gives no drop, and a roll of 3 becomes 1.
		if (!isAdult) { qty /= 2; }
		// Zombie and Clownfish have no qty rates by default, so they leave here.
		if (qty == 0) { return null; }

		// get display name
		final Animal.Meat meat;
		final Material mat;
		final short data;
		// Entities on fire drop the cooked meat, using its type's current cooked material.
		if (isOnFire) {
			meat = animal.meatCooked;
			final VisibleType vt = meat.getVisibleType();
			mat = vt.matCooked;
			data = vt.dataCooked;
		} else {
			meat = animal.meatRaw;
			// Zombie and Clownfish have no raw meat, so they drop nothing unless burning.
			if (meat == null) { return null; }
			final VisibleType vt = meat.getVisibleType();
			mat = vt.matRaw;
			data = vt.dataRaw;
		}

		// split qty into stacks
		final int splitSize = Math.min(CFGInts.STACK_SPLIT_SIZE.value, mat.getMaxStackSize());

		final ItemStack is = new ItemStack(mat, splitSize, data);

		// apply name
		if ((meat.name != null) && (meat.name.length() > 1)) {
			// A new meta comes from the item factory when the stack has none, so the name can be
			// set.
			final ItemMeta im = is.hasItemMeta() ? (is.getItemMeta()) : (Bukkit.getItemFactory().getItemMeta(mat));
			im.setDisplayName(meat.name);
			is.setItemMeta(im);
		}

		final ArrayList<ItemStack> list = new ArrayList<ItemStack>();
		// Earlier stacks are clones taken before the final setAmount, so they keep splitSize; for
		// example qty 7 with splitSize 3 gives [3, 3, 1] and qty 6 gives [3, 3].
		do {
			if (qty > splitSize) {
				list.add(is.clone());
				qty -= splitSize;
			} else {
				is.setAmount(qty);
				list.add(is);
				qty = 0;
			}
		} while (qty > 0);

		return list;
	}

	//--- Handle smelt events ---
	public void handleCooking(ItemStack sourceRaw, ItemStack resultCooked, FurnaceSmeltEvent smeltEvent) {
		// Chooses a path by source item: rotten flesh, clownfish (only on 1.7.2+), or a named
		// vanilla raw meat found by its name in cookingMap; resultCooked is changed in place, and
		// a null smeltEvent means nothing can be cancelled.
		final Material m = sourceRaw.getType();
		if (m == Material.ROTTEN_FLESH) {
			handleCookingRotten(sourceRaw, resultCooked, smeltEvent);
		} else if (CFG.API_1_7_2.supported && VisibleType.CLOWN.isSimilarRaw(sourceRaw)) {
			handleCookingClown(sourceRaw, resultCooked, smeltEvent);
		} else if (sourceRaw.hasItemMeta() &&
			((m == Material.PORK) || (m == Material.RAW_BEEF) ||
			(m == Material.RAW_CHICKEN) || (m == Material.RAW_FISH))) {
			final ItemMeta im = sourceRaw.getItemMeta();
			if (im.hasDisplayName()) {
				final Animal animal = this.cookingMap.get(im.getDisplayName());
				if (animal != null) {
					handleCookingHelper(animal, resultCooked);
				}
			}
		}
	}

	/**
	 * Sets the result to the animal's cooked type and data, then names it; a name shorter than two
	 * characters keeps the vanilla name.
	 */
	private void handleCookingHelper(Animal animal, ItemStack resultCooked) {
		final VisibleType vt = animal.meatCooked.getVisibleType();
		if (resultCooked.getType() != vt.matCooked) {
			resultCooked.setType(vt.matCooked);
		}
		if (resultCooked.getDurability() != vt.dataCooked) {
			resultCooked.setDurability(vt.dataCooked);
		}

		final String name = animal.meatCooked.name;
		if ((name != null) && (name.length() > 1)) {
			final ItemMeta im = resultCooked.hasItemMeta() ? (resultCooked.getItemMeta()) : (Bukkit.getItemFactory().getItemMeta(resultCooked.getType()));
			im.setDisplayName(name);
			resultCooked.setItemMeta(im);
		}
	}

	private void handleCookingRotten(ItemStack sourceRaw, ItemStack resultCooked, FurnaceSmeltEvent smeltEvent) {
		// A named rotten item with a known raw name cooks into that animal's meat, and a cooked
		// name cancels the smelt, because cooked and raw rotten meat share one material; unknown
		// names are left alone.
		if (CFGBools.ROTTEN_COOKING.value) {

			if (sourceRaw.hasItemMeta()) {
				final ItemMeta im = sourceRaw.getItemMeta();
				if (im.hasDisplayName()) {
					final String name = im.getDisplayName();
					final Animal animal = this.cookingMap.get(name);
					if (animal != null) {
						handleCookingHelper(animal, resultCooked);
					} else if ((smeltEvent != null) && this.consumeMap.containsKey(name)) {
						smeltEvent.setCancelled(true);
					}
				}
			} else { // doesn't have ItemMeta
				// Unnamed rotten flesh follows RottenVanillaCooking: "yes" cooks into the Zombie
				// cooked meat, "no" cancels, and "ignore" does nothing; the Zombie entry is
				// present after any loadConfig because ensureAnimalsExist adds it.
				if (CFG.ROTTEN_VANILLA_COOKING.value == Choice3.YES) {
					final Animal zombie = this.entityMap.get(EntityType.ZOMBIE);
					handleCookingHelper(zombie, resultCooked);
				} else if ((CFG.ROTTEN_VANILLA_COOKING.value == Choice3.NO) && (smeltEvent != null)) {
					smeltEvent.setCancelled(true);
				}
			}
		}
	}

	private void handleCookingClown(ItemStack sourceRaw, ItemStack resultCooked, FurnaceSmeltEvent smeltEvent) {
		// Same name handling as rotten cooking; unnamed clownfish always cooks into the Clownfish
		// animal's cooked meat.
		if (CFGBools.CLOWN_COOKING.value) {
			if (sourceRaw.hasItemMeta()) {
				final ItemMeta im = sourceRaw.getItemMeta();
				if (im.hasDisplayName()) {
					final String name = im.getDisplayName();
					final Animal animal = this.cookingMap.get(name);
					if (animal != null) {
						handleCookingHelper(animal, resultCooked);
					} else if ((smeltEvent != null) && this.consumeMap.containsKey(name)) {
						smeltEvent.setCancelled(true);
					}
				}
			} else {
				// plain clownfish cooks into the configured clownfish meat
				final Animal clownfish = this.entityMap.get(CFG.FAKE_ENTITY.CLOWNFISH);
				handleCookingHelper(clownfish, resultCooked);
			}
		}
	}

	//--- Handle consumption events ---
	public void handleConsume(final JavaPlugin plugin, PlayerItemConsumeEvent consumeEvent) {
		// Looks the item's display name up first in consumeMap (cooked), then in cookingMap (raw),
		// so a name found in both counts as cooked; for a consumption type other than NONE it
		// removes one item itself and swaps the event's item to the substitute material.
		if (consumeEvent != null && CFGBools.CONSUMPTION_SUBSTITUTION.value) {
			final ItemStack is = consumeEvent.getItem();
			if (is.hasItemMeta()) {
				final ItemMeta im = is.getItemMeta();
				if (im.hasDisplayName()) {
					final String name = im.getDisplayName();
					if (name != null) {
						boolean raw;
						Animal a = this.consumeMap.get(name);
						if (a == null) {
							a = this.cookingMap.get(name);
							if (a == null) { return; } else { raw = true; }
						} else {
							raw = false;
						}
						final ConsumptionType ct = (raw) ? (a.meatRaw.getConsumptionType()) : (a.meatCooked.getConsumptionType());
						if (ct != ConsumptionType.NONE) {
							final Player player = consumeEvent.getPlayer();

							// remove the consumed item
							if (is.getAmount() == 1) {
								player.getInventory().removeItem(is);
							} else {
								final ItemStack inHand = player.getItemInHand();
								if (inHand.isSimilar(is)) {
									inHand.setAmount(inHand.getAmount() - 1);
								} else {
									is.setAmount(1);
									player.getInventory().removeItem(is);
								}
							}

							// anti-ghost item
							// method A - update inventory on the next tick
							if (CFGBools.INVENTORY_UPDATE_A.value && (plugin != null)) {
								player.getServer().getScheduler().runTask(plugin, new Runnable() {
									@Override
									public void run() {
										if (player.isOnline()) { player.updateInventory(); }
									}
								});
							}
							// method B - update right away
							if (CFGBools.INVENTORY_UPDATE_B.value) {
								player.updateInventory();
							}
							// method C - resend the armor contents on the next tick
							if (CFGBools.INVENTORY_UPDATE_C.value) {
								// Re-setting the armor contents on the next tick is another way of
								// resending inventory state.
								player.getServer().getScheduler().runTask(plugin, new Runnable() {
									@Override
									public void run() {
										if (player.isOnline()) {
											final PlayerInventory inv = player.getInventory();
											inv.setArmorContents(inv.getArmorContents());
										}
									}
								});
							}

							// set substitute item
							is.setType(ct.material);
							if (ct.data != 0) { is.setDurability(ct.data); }
							consumeEvent.setItem(is);
						}
					}
				}
			}
		}
	}

	//--- Handle burning events ---
	public void handleBurning(JavaPlugin plugin, FurnaceBurnEvent burnEvent) {
		// The smelting stack is passed between the helpers so the furnace is read at most once; a
		// helper returns null once it recognised the item, cancelled or not, which ends the
		// checks.
		ItemStack is = null;
		// if we can modify the burn, we can skip the rest of the tests

		if (CFGBools.ROTTEN_COOKING.value) {
			is = handleBurningRotten(plugin, burnEvent, is);
			if (is == null) { return; } // modified burn, other tests unneeded
		}

		if (CFGBools.CLOWN_COOKING.value && CFG.API_1_7_2.supported) {
			is = handleBurningClown(plugin, burnEvent, is);
			if (is == null) { return; } // modified burn, other tests unneeded
		}
	}

	/**
	 * Named rotten flesh carrying a cooked name, or unnamed flesh when RottenVanillaCooking is
	 * "no", cancels the burn; FurnaceUnStuck chooses FurnaceHelper.cancelBurningNonStuck over a
	 * plain cancel.
	 */
	private ItemStack handleBurningRotten(JavaPlugin plugin, FurnaceBurnEvent burnEvent, ItemStack is) {
		// if no ItemStack, get one
		if (is == null) {
			is = FurnaceHelper.getFurnace(burnEvent).getInventory().getSmelting();
		}

		if (is.getType() == Material.ROTTEN_FLESH) {

			boolean cancel = false;
			if (is.hasItemMeta()) {
				final ItemMeta im = is.getItemMeta();
				if (im.hasDisplayName() && this.consumeMap.containsKey(im.getDisplayName())) {
					cancel = true;
				}
			} else if (CFG.ROTTEN_VANILLA_COOKING.value == Choice3.NO) {
				cancel = true;
			}

			if (cancel) {
				if (CFGBools.FURNACE_UNSTUCK.value) {
					FurnaceHelper.cancelBurningNonStuck(burnEvent, plugin);
				} else { burnEvent.setCancelled(true); }
			}

			return null;
			// indicate that burn event was modified
		} else {
			return is;
		}
	}

	/**
	 * Only named clownfish whose name is a cooked name cancels the burn; unnamed clownfish burns
	 * normally.
	 */
	private ItemStack handleBurningClown(JavaPlugin plugin, FurnaceBurnEvent burnEvent, ItemStack is) {
		// if no ItemStack, get one
		if (is == null) {
			is = FurnaceHelper.getFurnace(burnEvent).getInventory().getSmelting();
		}

		// compare
		if (VisibleType.CLOWN.isSimilarRaw(is)) {

			if (is.hasItemMeta()) {
				final ItemMeta im = is.getItemMeta();
				if (im.hasDisplayName() && this.consumeMap.containsKey(im.getDisplayName())) {
					if (CFGBools.FURNACE_UNSTUCK.value) {
						FurnaceHelper.cancelBurningNonStuck(burnEvent, plugin);
					} else { burnEvent.setCancelled(true); }
				}
			}

			return null;
			// indicate that burn event was modified
		} else {
			return is;
		}
	}


	//--- Deserialization ---
	private boolean deserializeAnimals(CommandSender sender, YamlConfiguration config) {
		// Section keys match AnimalType names ignoring case; when one name appears twice with
		// different case, only the first key found is used and the rest trigger a warning.
		if (config == null) { return false; }
		final ConfigurationSection cs = config.getConfigurationSection(CFG_ANIMALS);
		if (cs == null) { return false; }

		boolean isSaveNeeded = false;

		final Set<String> keys = cs.getKeys(false);
		for (AnimalType at : AnimalType.values()) {
			boolean animalFound = false;
			for (String key : keys) {
				if (at.toString().equalsIgnoreCase(key)) {
					if (animalFound) {
						warningHelper("\"" + at.toString() + "\" specified in config multiple times!", sender);
					} else {
						animalFound = true;

						final Animal.DeserializationResult r = Animal.deserialize(at, sender, cs.getMapList(key));

						for (EntityType entityType : at.entityTypes) {
							this.entityMap.put(entityType, r.animal);
						}

						if (r.needsReserialization) {
							// The rewritten section replaces the one read, under the key as spelt.
							config.set(CFG_ANIMALS + "." + key, r.animal.serialize());
							sender.sendMessage(TAG + at.toString() + " needed reserialization. Config updated.");
							isSaveNeeded = true;
						}
					}
				}
			}
		}

		// entityMap was cleared before this call and every AnimalType has one entity type, so its
		// size equals the number of matched animals; unknown keys or case-variant duplicates make
		// keys larger.
		if (keys.size() > this.entityMap.size()) {
			infoHelper("Animal list contains some unrecognized data. (Ignored)", sender);
		}

		return isSaveNeeded;
	}

	//--- Finish off config ---
	private boolean ensureAnimalsExist(CommandSender sender, YamlConfiguration config) {
		boolean allExisted = true;
		for (AnimalType at : AnimalType.values()) {
			if (!this.entityMap.containsKey(at.entityTypes[0])) {
				allExisted = false;
				if (sender != null) { // only report missing animals if there is a sender
					sender.sendMessage(TAG + at.toString() + " not found in config - Adding default values...");
				}
				if (config != null) { // only write defaults into a loaded config
					config.set(CFG_ANIMALS + "." + at.toString(), at.defaultAnimal.serialize());
				}
				for (EntityType entityType : at.entityTypes) {
					this.entityMap.put(entityType, at.defaultAnimal);
				}
			}
		}
		return allExisted;
	}

	/**
	 * Maps raw names longer than one character to their Animal; animals without raw meat are
	 * skipped, and when two animals share a name the one visited later in HashMap order wins.
	 */
	private void buildCookingMap() {
		this.cookingMap.clear();
		for (Animal a : this.entityMap.values()) {
			if (a.meatRaw != null) {
				final String r = a.meatRaw.name;
				if ((r != null) && (r.length() > 1)) {
					this.cookingMap.put(r, a);
				}
			}
		}
	}

	/**
	 * Same rule for cooked names, which every Animal has; the handlers use this map to recognise
	 * meat that is already cooked.
	 */
	private void buildConsumptionMap() {
		this.consumeMap.clear();
		for (Animal a : this.entityMap.values()) {
			final String c = a.meatCooked.name;
			if ((c != null) && (c.length() > 1)) {
				this.consumeMap.put(c, a);
			}
		}
	}

}
