package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitScheduler;

class OreDetector {

	/**
	 * Each entry holds the sound with its pitch and volume, plus the delay in server ticks before
	 * the next blip. Weaker signals wait longer: BLIP_00 waits 99 ticks and BLIP_99 waits 44.
	 */
	protected enum BlipEnum {
		BLIP_00(Sound.NOTE_BASS_DRUM, 0.5F, 0.38F, 99L), //
		BLIP_01(Sound.NOTE_BASS_DRUM, 0.7F, 0.5F, 80L), //
		BLIP_02(Sound.NOTE_BASS_DRUM, 0.9F, 0.55F, 73L), //
		BLIP_03(Sound.NOTE_BASS_DRUM, 1.1F, 0.6F, 67L), //
		BLIP_04(Sound.NOTE_BASS_DRUM, 1.3F, 0.64F, 62L), //
		BLIP_05(Sound.NOTE_BASS_DRUM, 1.5F, 0.68F, 57L), //
		BLIP_06(Sound.NOTE_BASS_DRUM, 1.7F, 0.72F, 53L), //
		BLIP_07(Sound.NOTE_BASS_DRUM, 1.9F, 0.76F, 49L), //
		BLIP_08(Sound.NOTE_BASS_DRUM, 2.0F, 0.85F, 46L), //
		BLIP_99(Sound.NOTE_BASS_DRUM, 2.0F, 1.0F, 44L), //
		ACTIVATE(Sound.NOTE_STICKS, 1.0F, 0.6F, 50L), //
		DEACTIVATE(Sound.NOTE_STICKS, 0.8F, 0.5F, 100L); //

		BlipEnum(final Sound sound, final float pitch, final float vol, final long delay) {
			this.sound = sound;
			this.pitch = pitch;
			this.vol = vol;
			this.delay = delay;
		}

		final Sound sound;
		final float pitch;
		final float vol;
		final long delay;
	}

	/** Score at or above which the strongest blip is emitted. */
	protected static float sCORE_MAX = 0.75F;

	/**
	 * Byte fields are enough because offsets never exceed the clamped radius of 16.
	 */
	static final class ByteOffset {
		ByteOffset(final byte x, final byte y, final byte z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		ByteOffset(final int x, final int y, final int z) {
			this.x = (byte) x;
			this.y = (byte) y;
			this.z = (byte) z;
		}

		final byte x;
		final byte y;
		final byte z;
	}

	/**
	 * Index r holds the non-negative (x, y, z) offsets whose distance, truncated to an int, is r.
	 * Only one octant is stored; the scoring loop mirrors each offset into all eight.
	 */
	protected static volatile List<List<ByteOffset>> offsets = new ArrayList<>();

	/**
	 * Only grows the table: a radius below the current size returns at once, and existing shell
	 * lists are reused rather than rebuilt.
	 */
	protected static synchronized void computeOffsets(final int radius0) {
		// Clamped first, so the offsets always fit in a byte and the table holds at most 17
		// shells.
		final int radius = ensureValidRadius(radius0);
		final int rMin = offsets.size();
		if (radius < rMin) {
			return; // Already have enough.
		}

		// A new outer list is built locally and published only at the end, so a reader never sees
		// a table that is half extended.
		final List<List<ByteOffset>> offsets = new ArrayList<>(radius + 1);

		for (int i = 0; i < rMin; i++) {
			offsets.add(OreDetector.offsets.get(i));
		}
		for (int i = rMin; i <= radius; i++) {
			offsets.add(new ArrayList<ByteOffset>());
		}

		// yOpt and zOpt narrow the search. Once z passes the radius at some y, larger y values
		// need no larger z. When even z = 0 is out of range, no larger y can be in range either.
		int yOpt = radius;
		for (byte x = 0; x <= radius; x++) {
			int zOpt = radius;
			for (int y = 0; y <= yOpt; y++) {
				for (int z = (x + y < rMin ? rMin - (x + y) : 0); z <= zOpt; z++) {
					final int r = (int) Math.sqrt(x * x + y * y + z * z);
					if (r < rMin || r == 0) {
						// Shells below rMin exist already; the centre is scored on its own.
						continue;
					}

					if (r <= radius) {
						offsets.get(r).add(new ByteOffset(x, y, z));
						continue;
					}

					// Every larger z at this x and y is farther away still, so the z loop stops
					// here and its bound shrinks for later y values.
					zOpt = z - 1;
					break;
				}
				if (zOpt < 0) {
					yOpt = y - 1;
					break;
				}
			}
		}

		// The new table replaces the old one only once it is complete.
		OreDetector.offsets = offsets;
	}

	/**
	 * Called from the async task. The block under the player scores 1 when it is the target
	 * material. Each match in shell r adds 1 / ((r + 1) * radius * 1.125), so farther matches
	 * count for less. With radius 8, a match at r = 1 adds 1/18 and one at r = 7 adds 1/72.
	 */
	protected static float computeDetectionScore(final OreDetector detector, final Block block) {
		final Material material = detector.material;
		final int radius = detector.radius;
		float score = block.getType() == material ? 1 : 0;

		final World w = block.getWorld();
		final int x0 = block.getX();
		final int y0 = block.getY();
		final int z0 = block.getZ();

		// computeOffsets is synchronized because this method runs off the main thread.
		if (radius >= offsets.size()) {
			computeOffsets(radius);
		}

		for (int r = 0; r <= radius; r++) {
			int matches = 0;

			for (final ByteOffset offset : offsets.get(r)) {
				final int x = offset.x;
				final int y = offset.y;
				final int z = offset.z;

				// Check all eight mirrored octants; a zero coordinate mirrors onto the same block,
				// which is counted once
				if (w.getBlockAt(x0 + x, y0 + y, z0 + z).getType() == material) {
					matches++;
				}
				if (z != 0 && w.getBlockAt(x0 + x, y0 + y, z0 - z).getType() == material) {
					matches++;
				}
				if (y != 0 && w.getBlockAt(x0 + x, y0 - y, z0 + z).getType() == material) {
					matches++;
				}
				if (y != 0 && z != 0 && w.getBlockAt(x0 + x, y0 - y, z0 - z).getType() == material) {
					matches++;
				}
				if (x != 0 && w.getBlockAt(x0 - x, y0 + y, z0 + z).getType() == material) {
					matches++;
				}
				if (x != 0 && z != 0 && w.getBlockAt(x0 - x, y0 + y, z0 - z).getType() == material) {
					matches++;
				}
				if (x != 0 && y != 0 && w.getBlockAt(x0 - x, y0 - y, z0 + z).getType() == material) {
					matches++;
				}
				if (x != 0 && y != 0 && z != 0 && w.getBlockAt(x0 - x, y0 - y, z0 - z).getType() == material) {
					matches++;
				}
			}

			final float denominator = (r + 1) * radius * 1.125F;
			if (matches > 0) { // with radius 0 the denominator is 0
				score += matches / denominator;
			}
		}

		return score;
	}

	/** Ensure the radius for a detector falls within acceptable Min/Max. */
	protected static int ensureValidRadius(int radius) {
		// Keeps the radius within 0..16, the same bound as RADIUS_MAX.
		if (radius > RADIUS_MAX) {
			radius = RADIUS_MAX;
		} else if (radius < 0) {
			radius = 0;
		}
		return radius;
	}

	/**
	 * One active detector per player. Entries are added on activation and removed on deactivation.
	 */
	protected static final Map<Player, OreDetector> detectors = new HashMap<>();

	/**
	 * Translate a score to a corresponding BlipEnum.
	 */
	protected static BlipEnum scoreToBlipData(final float score) {
		// p runs from 0 to 1 for non-negative scores. For example, a score of 0.3 gives p = 0.4,
		// which is BLIP_04. Any score at or above sCORE_MAX gives p = 1, which is BLIP_99.
		final float p = score < sCORE_MAX ? score / sCORE_MAX : 1f;
		if (p < 0.42f) {
			if (p < 0.19f) {
				if (p < 0.09f) {
					// Only an exact zero, meaning no match at all, gives the slowest blip.
					if (p == 0f) {
						return BlipEnum.BLIP_00;
					} else {
						return BlipEnum.BLIP_01;
					}
				} else {
					return BlipEnum.BLIP_02;
				}
			} else {
				if (p < 0.3f) {
					return BlipEnum.BLIP_03;
				} else {
					return BlipEnum.BLIP_04;
				}
			}
		} else {
			if (p < 0.69f) {
				if (p < 0.55f) {
					return BlipEnum.BLIP_05;
				} else {
					return BlipEnum.BLIP_06;
				}
			} else {
				if (p < 0.84f) {
					return BlipEnum.BLIP_07;
				} else {
					if (p == 1f) {
						return BlipEnum.BLIP_99;
					} else {
						return BlipEnum.BLIP_08;
					}
				}
			}
		}
	}

	/** Checks if an ItemStack is an Ore Detector (indep of state/activation). */
	protected static boolean isDetectorItem(final OreDetector detector, final ItemStack stack) {
		// Only the item type and display name are checked, so the result holds whether the
		// detector is on or off.
		if ((detector != null) && (stack != null)) {
			if (stack.getType() == detector.detectorMat && stack.hasItemMeta()) {
				final ItemMeta im = stack.getItemMeta();
				if (im.hasDisplayName() && detector.name.equals(im.getDisplayName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Setup meta-data for deactivating Ore Detector. */
	protected static boolean deactivateStack(final OreDetector detector, final ItemStack stack) {
		if (isDetectorStackOn(detector, stack)) {
			final ItemMeta im = stack.getItemMeta();
			im.setLore(OreDetectors.Strings.offList);
			stack.setItemMeta(im);
			return true;
		} else {
			return false;
		}
	}

	/** Setup meta-data for activating Ore Detector. */
	protected static boolean activateStack(final OreDetector detector, final ItemStack stack) {
		if (isDetectorStackOff(detector, stack)) {
			final ItemMeta im = stack.getItemMeta();
			im.setLore(OreDetectors.Strings.onList);
			stack.setItemMeta(im);
			return true;
		} else {
			return false;
		}
	}

	/** Checks if ItemStack is a Detector in the Activated state. */
	protected static boolean isDetectorStackOn(final OreDetector detector, final ItemStack stack) {
		// The first lore line alone decides the state. Missing or empty lore counts as neither on
		// nor off.
		if (isDetectorItem(detector, stack)) {
			final ItemMeta im = stack.getItemMeta();
			if (im.hasLore()) {
				final List<String> lore = im.getLore();
				if (lore.size() != 0) {
					return OreDetectors.Strings.on.equals(lore.get(0));
				}
			}
		}
		return false;
	}

	/** Checks if ItemStack is a Detector in the Deactivated state. */
	protected static boolean isDetectorStackOff(final OreDetector detector, final ItemStack stack) {
		if (isDetectorItem(detector, stack)) {
			final ItemMeta im = stack.getItemMeta();
			if (im.hasLore()) {
				final List<String> lore = im.getLore();
				if (lore.size() != 0) {
					return OreDetectors.Strings.off.equals(lore.get(0));
				}
			}
		}
		return false;
	}

	/** Defines the synchronous detector task (main thread). */
	protected class DetectorSyncTask implements Runnable {
		@Override
		public void run() {
			runDetectorMain();
		}
	}

	/** Defines the sync task that hands off to the async score update. */
	protected class DetectorSync2AsyncTask implements Runnable {
		@Override
		public void run() {
			runSync2Async();
		}
	}

	/** Defines the async detector task (computes the score). */
	protected class DetectorAsyncTask implements Runnable {
		@Override
		public void run() {
			runScoreUpdateAsync();
		}
	}

	/** Bukkit Runnable for main thread (synchronous Ore Detector). */
	protected final DetectorSyncTask syncTask = new DetectorSyncTask();

	/** Bukkit Runnable that records the player's block and queues the async task. */
	protected final DetectorSync2AsyncTask sync2asyncTask = new DetectorSync2AsyncTask();

	/** Bukkit Runnable for async threads (score computation). */
	protected final DetectorAsyncTask asyncTask = new DetectorAsyncTask();

	/** Max detection range radius. */
	protected static final int RADIUS_MAX = 16;

	/** The ItemStack of an OreDetector. */
	protected ItemStack detectorStack = null;
	/** The most recently computed detection score. */
	protected volatile float score = 0;
	/** Read-only: the player who last activated the detector. */
	protected volatile Player player = null;
	/** Read-only: block at which the next score is computed. */
	protected volatile Block block = null;
	/** Whether a new async score update may be queued. */
	protected volatile boolean asyncQueueable = true;
	/** Whether an async score update is currently running. */
	protected volatile boolean asyncBusy = false;

	/** The detection type, can be Diamond, Iron, Gold, Emerald, Etc. */
	protected final Material material;

	/** Max radius. */
	protected final int radius;

	/** Standardized name of the Ore Detector (by material). */
	protected final String name;

	/** Stored material for detectorStack. */
	protected final Material detectorMat;

	protected final OreDetectors plugin;

	/**
	 * Initialize an OreDetector.
	 *
	 * @param detectorMaterial
	 *            Stored material for detectorStack.
	 * @param detectorName
	 *            Standardized name of the Ore Detector (by material).
	 * @param detectionMaterial
	 *            The material the detector is searching for.
	 * @param detectionRange
	 *            The max radius for the initialized OreDetector.
	 */
	protected OreDetector(final OreDetectors plugin, final Material detectorMaterial, final String detectorName, final Material detectionMaterial,
			final int detectionRange) {
		if (plugin == null) {
			throw new IllegalArgumentException("plugin==null");
		}
		if (detectorName == null) {
			throw new IllegalArgumentException("detectorName==null");
		}
		if (detectorMaterial == null) {
			throw new IllegalArgumentException("detectorMaterial==null");
		}
		if (detectionMaterial == null) {
			throw new IllegalArgumentException("detectionMaterial==null");
		}

		this.plugin = plugin;

		name = detectorName;
		detectorMat = detectorMaterial;
		material = detectionMaterial;
		radius = ensureValidRadius(detectionRange);
	}

	/**
	 * Activate this Ore Detector.
	 *
	 * Will update item lore and send alert.
	 */
	public boolean activateDetector(final Player player, final ItemStack detectorStack) {
		if (player != null && player.isOnline()) {
			if (activateStack(this, detectorStack)) {
				this.player = player;
				this.detectorStack = detectorStack;
				// Registering this detector returns any detector the player had before. That one
				// is shut down without removing the map entry, because the entry now points here.
				// When it is this one, already running for the player, its tasks go on.
				final OreDetector oldDetector = detectors.put(player, this);
				if (oldDetector != null && oldDetector != this) {
					oldDetector.deactivateDetectorInternal(false);
				}
				// Resets the score so the first blip after activation does not reuse an old
				// reading.
				score = 0;
				emitSignalActivation();
				if (oldDetector != this) {
					queueSyncAndAsyncTasks(BlipEnum.ACTIVATE.delay);
				}
				return true;
			}
		}
		return false;
	}

	/** Deactivates the Ore Detector. */
	public void deactivateDetector() {
		deactivateDetectorInternal(true);
	}

	/** Deactivates the Detector, optionally removing the player's map entry. */
	protected void deactivateDetectorInternal(final boolean removeMapEntry) {
		// The deactivation signal is sent only when the stack actually changed from on to off.
		if (deactivateStack(this, detectorStack)) {
			emitSignalDeactivation();
		}
		if (removeMapEntry) {
			detectors.remove(player);
		}
		// Clearing the player makes any task still queued for this detector stop doing work.
		player = null;
		block = null;
		detectorStack = null;
	}

	/**
	 * Activate/deactivate the Ore Detector.
	 *
	 * Applies the state directly to the explicitly-passed detector stack.
	 */
	public void toggleDetector(final Player player, final ItemStack detectorStack) {
		// Activation fails when the stack is already on, among other cases. The player and stack
		// are set first so deactivation targets the stack that was passed in and removes this
		// player's map entry.
		if (!activateDetector(player, detectorStack)) {
			// detector could not be turned on: turn detector off
			this.player = player;
			this.detectorStack = detectorStack;
			deactivateDetector();
		}
	}

	/**
	 * Sends info about the detector's score to the player.
	 */
	protected void emitSignalScore(final BlipEnum blipData) {
		final Player player = this.player;
		final float score = this.score;
		if (player != null && player.isOnline()) {
			player.sendMessage(ChatColor.GRAY + String.format("%s-Blip: %.3f", name, score));
			player.playSound(player.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}

	/** Alerts the player that the Detector was activated. */
	protected void emitSignalActivation() {
		final Player player = this.player;
		if (player != null && player.isOnline()) {
			player.sendMessage(ChatColor.GOLD + name + " activated");
			final BlipEnum blipData = BlipEnum.ACTIVATE;
			player.playSound(player.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}

	/** Alerts the player that the Detector was deactivated. */
	protected void emitSignalDeactivation() {
		final Player player = this.player;
		if (player != null && player.isOnline()) {
			player.sendMessage(ChatColor.GOLD + name + " deactivated");
			final BlipEnum blipData = BlipEnum.DEACTIVATE;
			player.playSound(player.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}

	/**
	 * Obtain the detector stack for the active player. Returns null if player is not online.
	 */
	protected ItemStack getDetectorFromHotbarOrCursor() {
		final Player player = this.player;
		if (player != null && player.isOnline()) {
			final PlayerInventory inv = player.getInventory();
			// Slots 0 through 8 are the hotbar. The first switched-on detector found with a
			// matching name wins.
			for (int i = 0; i <= 8; i++) {
				final ItemStack stack = inv.getItem(i);
				if (isDetectorStackOn(this, stack)) {
					return stack;
				}
			}

			// Fallback for the item held on the cursor
			final ItemStack stack = player.getItemOnCursor();
			if (isDetectorStackOn(this, stack)) {
				return stack;
			}
		}
		return null;
	}

	/**
	 * Queue task scheduled for the main thread. Generally, do not call from an async thread.
	 */
	protected void queueSyncAndAsyncTasks(final long syncDelay) {
		// Reads the volatile field once into a local so the null check and its later uses see the
		// same player.
		final Player player = this.player;
		if (player != null && player.isOnline()) {
			final BukkitScheduler sched = player.getServer().getScheduler();
			sched.runTaskLater(plugin, syncTask, syncDelay);
			// Keeps at most one score update in flight. runScoreUpdateAsync sets this back to
			// true, or runSync2Async once the player is gone.
			if (asyncQueueable) {
				asyncQueueable = false;
				// For example, after ACTIVATE (50 ticks) the hand-off runs at tick 35, and after
				// BLIP_99 (44 ticks) it runs at tick 29.
				final long asyncDelay = syncDelay - 15L; // start the score update ahead of the next blip
				sched.runTaskLater(plugin, sync2asyncTask, asyncDelay);
			}
		} else {
			// An offline or missing player stops the detector rather than queuing more tasks.
			deactivateDetector();
		}
	}

	/**
	 * Non-static Bukkit run-method for the detector task.
	 */
	protected void runDetectorMain() {
		// hot-bar
		final ItemStack detectorStack = getDetectorFromHotbarOrCursor();
		// The detector is shut off once it is no longer on in the hotbar or on the cursor.
		if (detectorStack == null) {
			deactivateDetector();
		} else {
			// Update the detector stack here as it costs nothing on the main thread.
			this.detectorStack = detectorStack;

			// Uses the last score the async task produced. Each blip schedules the next one, with
			// its delay set by the blip strength.
			final BlipEnum blipData = scoreToBlipData(score);
			emitSignalScore(blipData); // player/score
			queueSyncAndAsyncTasks(blipData.delay);
		}
	}

	/**
	 * Runs on the main thread: records the block at the player's position, then queues the async
	 * score update.
	 */
	protected void runSync2Async() {
		final Player player = this.player;
		if (player != null && player.isOnline()) {
			// Do sync-safe operations as needed.
			block = player.getLocation().getBlock();
			// Important: run a second task to handle the async
			final BukkitScheduler sched = player.getServer().getScheduler();
			sched.runTaskAsynchronously(plugin, asyncTask);
		} else {
			// deactivated meanwhile: the next activation may queue a score update again
			asyncQueueable = true;
		}
	}

	/** Non-static Bukkit run-method for the async detection task. */
	protected void runScoreUpdateAsync() {
		final Block block = this.block;
		// If an update is already running this one does nothing, but still allows the next update
		// to be queued.
		if (asyncBusy) {
			asyncQueueable = true;
		} else {
			asyncBusy = true;
			asyncQueueable = true;
			// The block is null after deactivation, in which case the previous score is kept.
			if (block != null) {
				score = computeDetectionScore(this, block);
			}
			asyncBusy = false;
		}
	}

}
