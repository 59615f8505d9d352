/*
 * Tracks one active ore detector per player and drives a repeating two-stage scan for it. The
 * detector item is switched on and off by rewriting its lore. While it is on, a main-thread cycle
 * blips at the player with a delay chosen from the current score, then reschedules itself. Ahead
 * of the next blip, it also schedules a handoff that reads the player's block and starts a
 * background task, which scores nearby blocks of the detector's material. The threads share the
 * score, the block and the busy flags through volatile fields, and the static map ties each player
 * to the detector registered at activation.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

class OreDetector {
	/**
	 * Does nothing when the player has no tracked detector.
	 */
	public static void deactivateOnPlayer(Player player) {
		OreDetector od = detectors.get(player);
		if (od != null) {
			od.deactivateDetector();
		}
	}
	public static OreDetector getODFromPlayer(Player player) {
		return detectors.get(player);
	}
	/**
	 * The final clear also drops entries for a detector whose player field was already null, which
	 * its own removal by player would miss.
	 */
	public static void deactivateAllDetectors() {
		// Iterate over a copy, as deactivating removes the detector from the map
		for (OreDetector od : new ArrayList<OreDetector>(detectors.values())) {
			od.deactivateDetector();
		}
		detectors.clear();
	}
	/**
	 * The counter starts at Long.MIN_VALUE, so both terms share the same base; after 5,000,000 ns
	 * have been added, (MIN+5000000)/1000000 minus MIN/1000000 gives -9223372036849 -
	 * (-9223372036854) = 5 ms.
	 */
	public static long getTotalAsyncTimeMilliSeconds() {
		return (totalAsyncTimeNano/(1000*1000)) - Long.MIN_VALUE/(1000*1000);
	}
	/**
	 * Subtracting the starting value as a long gives the number of increments, so three runs give
	 * MIN+3 - MIN = 3.
	 */
	public static long getTotalAsyncTasksRun() {
		return (totalAsyncTasks) - (long) Integer.MIN_VALUE;
	}

	/**
	 * Both totals start at their type's minimum, so they count across the type's whole range; read
	 * them only through the getters above.
	 */
	protected static long totalAsyncTimeNano = Long.MIN_VALUE;
	protected static int totalAsyncTasks = Integer.MIN_VALUE;

	/**
	 * Maps each player to the detector activated for them with tracking, one per player, because a
	 * new tracked activation deactivates the previous detector.
	 */
	protected static final Map<Player, OreDetector> detectors = new HashMap<Player, OreDetector>();

	/**
	 * Clamped in the constructor and used as the highest ring index searched.
	 */
	protected final int radius;
	protected final OreDetectors plugin;
	protected final OreDetectorTemplate template;
	protected final Material material;
	/**
	 * Adds 1 when the center block matches, then for each ring r from 0 to radius adds its match
	 * count divided by (r+1)*radius*1.125, so nearer ore weighs more. For example, radius 4 with 3
	 * matches in ring 1 adds 3/(2*4*1.125) = 3/9, about 0.33. It is called from the background
	 * task.
	 */
	protected static float computeDetectionScore(OreDetector detector, Block block)
	{
		final Material material = detector.material;
		final int radius = detector.radius;

		float score = (block.getType() == material) ? 1 : 0;
		World w = block.getWorld();

		final int x0 = block.getX();
		final int y0 = block.getY();
		final int z0 = block.getZ();

		// The ring offset table is grown on demand so that an entry exists for every index up to
		// radius.
		if(radius >= ByteOffset.offsets.size())
			ByteOffset.computeOffsets(radius);

		for(int r = 0; r <= radius; ++r)
		{
			int matches = 0;
			for(ByteOffset offset : ByteOffset.offsets.get(r))
			{
				// Each stored offset stands for its eight mirrored positions around the center
				byte x = offset.x;
				byte y = offset.y;
				byte z = offset.z;
				// Offsets with a zero coordinate have mirrors that coincide, so those mirrors are
				// skipped and a block on an axis plane is counted once.
				if(w.getBlockAt(x0 + x, y0 + y, z0 + z).getType() == material)
					++matches;
				if(z != 0 && w.getBlockAt(x0 + x, y0 + y, z0 - z).getType() == material)
					++matches;
				if(y != 0 && w.getBlockAt(x0 + x, y0 - y, z0 + z).getType() == material)
					++matches;
				if(y != 0 && z != 0 && w.getBlockAt(x0 + x, y0 - y, z0 - z).getType() == material)
					++matches;
				if(x != 0 && w.getBlockAt(x0 - x, y0 + y, z0 + z).getType() == material)
					++matches;
				if(x != 0 && z != 0 && w.getBlockAt(x0 - x, y0 + y, z0 - z).getType() == material)
					++matches;
				if(x != 0 && y != 0 && w.getBlockAt(x0 - x, y0 - y, z0 + z).getType() == material)
					++matches;
				if(x != 0 && y != 0 && z != 0 && w.getBlockAt(x0 - x, y0 - y, z0 - z).getType() == material)
					++matches;
			}//end: foreach ByteOffset
			float denominator = (r + 1) * radius * 1.125f;
			if(matches > 0)	// with radius 0 the denominator is 0
				score += matches / denominator;
		}//end: for r in [0..r]
		return score;
	}

	/**
	 * The item must be of the detector material and have a display name and lore. With a detector
	 * given, only the display name is compared with that detector's template name. With no
	 * detector, assume accepts any such item; otherwise the first lore line must be the on or the
	 * off text.
	 */
	protected static boolean isDetectorItem(OreDetector detector, ItemStack stack, boolean assume)
	{
		if(stack == null || stack.getType() != OreDetectorTemplate.DETECTOR_MATERIAL)
			return false;
		else if(stack.hasItemMeta()) {
			ItemMeta im = stack.getItemMeta();
			if(im.hasDisplayName() && im.hasLore()) {
				if(detector != null)
					return detector.template.name.equals(im.getDisplayName());
				else if(assume)
					return true;
				List<String> lore = im.getLore();
				if(lore.size() != 0) {
					String lore0 = lore.get(0);
					return (OD_Language.Strings.Ingame.on.getStr().equals(lore0) || OD_Language.Strings.Ingame.off.getStr().equals(lore0));
				}
			}
		}
		return false;
	}
	/**
	 * With assumeDetector the item only has to be a detector item; otherwise it must currently be
	 * on. Returns whether the lore was set to off.
	 */
	protected static boolean deactivateItem(OreDetector detector, ItemStack stack, boolean assumeDetector)
	{
		if(assumeDetector) {
			if(!isDetectorItem(detector, stack, false))
				return false;
		} else
			if(!isDetectorItemOn(detector, stack))
				return false;
		deactivateItemUnchecked(stack);
		return true;
	}
	/**
	 * Replaces the whole lore with the off text; the meta has to be written back for the change to
	 * reach the stack.
	 */
	protected static void deactivateItemUnchecked(ItemStack stack)
	{
		ItemMeta im = stack.getItemMeta();
		im.setLore(OD_Language.Strings.Ingame.off.list);
		stack.setItemMeta(im);
	}
	/**
	 * Mirrors deactivateItem: without assumeDetector the item must currently be off.
	 */
	protected static boolean activateItem(OreDetector detector, ItemStack stack, boolean assumeDetector)
	{
		if(assumeDetector) {
			if(!isDetectorItem(detector, stack, false))
				return false;
		} else
			if(!isDetectorItemOff(detector, stack))
				return false;
		activateItemUnchecked(stack);
		return true;
	}
	protected static void activateItemUnchecked(ItemStack stack)
	{
		ItemMeta im = stack.getItemMeta();
		im.setLore(OD_Language.Strings.Ingame.on.list);
		stack.setItemMeta(im);
	}
	/**
	 * With a null detector, assume makes any named item of the detector material that has lore
	 * pass the first check, so only the first lore line decides.
	 */
	protected static boolean isDetectorItemOn(OreDetector detector, ItemStack stack)
	{
		if(isDetectorItem(detector, stack, true)) {
			ItemMeta im = stack.getItemMeta();
			List<String> lore = im.getLore();
			if(lore.size() != 0) return OD_Language.Strings.Ingame.on.getStr().equals(lore.get(0));
		}
		return false;
	}
	protected static boolean isDetectorItemOff(OreDetector detector, ItemStack stack)
	{
		if(isDetectorItem(detector, stack, true)) {
			ItemMeta im = stack.getItemMeta();
			List<String> lore = im.getLore();
			if(lore.size() != 0) return OD_Language.Strings.Ingame.off.getStr().equals(lore.get(0));
		}
		return false;
	}

	/**
	 * Main-thread cycle; task holds the next scheduled run so that deactivation can cancel it.
	 */
	protected class DetectorSyncTask implements Runnable
	{
		protected BukkitTask task = null;
		public void run()
		{
			// Keeps the task queued for the next cycle, or null when this cycle ended the
			// detector.
			task = runDetectorMain();
		}
		public void start()
		{
			// Cancelling first keeps a restart from leaving two cycles running.
			cancelRunningTask();
			task = queueSyncAndAsyncTasks(BlipEnum.ACTIVATE.delay);
		}
		public void cancelRunningTask()
		{
			// The field is cleared before the cancel, through a local copy, so a later call finds
			// null and does nothing.
			BukkitTask task = this.task;
			if(task != null) {
				this.task = null;
				task.cancel();
			}
		}
	}
	protected class DetectorSync2AsyncTask implements Runnable
	{
		public void run()
		{
			runSync2Async();
		}
	};
	protected class DetectorAsyncTask implements Runnable
	{
		public void run()
		{
			synchronized(OreDetector.class) { ++totalAsyncTasks; }	// runs on several worker threads
			runScoreUpdateAsync();
		}
	}
	protected class InventoryUpdater implements Runnable
	{
		public void run()
		{
			runUpdateInventory();
		}
	}
	/**
	 * One instance of each runnable per detector, reused for every scheduling.
	 */
	protected final DetectorSyncTask syncTask = new DetectorSyncTask();
	protected final DetectorSync2AsyncTask sync2asyncTask = new DetectorSync2AsyncTask();
	protected final DetectorAsyncTask asyncTask = new DetectorAsyncTask();
	protected final InventoryUpdater invUpdTask = new InventoryUpdater();

	/**
	 * Written by the background task and read on the main thread.
	 */
	protected volatile float score = 0.0f;
	protected volatile Player player = null;
	protected long asyncStart = 0;
	protected volatile long asyncEnd = 0;
	/**
	 * Smoothed estimate, in ticks, of how long one background scoring run takes; it sets how early
	 * the handoff is scheduled.
	 */
	protected long prevAsyncTaskTicks = 10;
	/**
	 * Set on the main thread for the background task to read.
	 */
	protected volatile Block block = null;
	/**
	 * Cleared when a handoff is queued and set again when a background run starts or finds no
	 * player, so the next handoff waits for the previous one.
	 */
	protected volatile boolean asyncQueueable = true;
	/**
	 * True while computeDetectionScore runs; a background run that finds it set returns at once.
	 */
	protected volatile boolean asyncBusy = false;

	protected OreDetector(OreDetectors plugin, OreDetectorTemplate template) {
		if(plugin == null)
			throw new IllegalArgumentException("plugin==null");
		else if(template == null)
			throw new IllegalArgumentException("template==null");
		this.plugin = plugin;

		this.template = template;
		this.material = template.detectionMaterial;

		// ensureValidRadius may change the range, and the warning logs both values when it does.
		this.radius = ByteOffset.ensureValidRadius(template.detectionRange);
		if(template.detectionRange != this.radius)
			plugin.getLogger().log(Level.WARNING,
					new StringBuilder("Tried to create an OreDetector with illegal range! "
							+ "Detector still created but range was clamped from ").append(template.detectionRange)
								.append(" to ").append(radius).toString());
	}

	public String getName()
	{
		return this.template.getName();
	}

	/**
	 * The refresh itself is scheduled onto the main thread, so this may be called from elsewhere.
	 */
	public void updateInventory()
	{
		Player player = this.player;	//single read
		if(player != null)
			player.getServer().getScheduler().runTask(plugin, this.invUpdTask);
	}
	public boolean activateDetector(Player player, ItemStack detectorStack)
	{
		return activateDetector(player, detectorStack, true);
	}
	/**
	 * True when a switched-on item was found and turned off, in a hotbar slot 0-8 or on the cursor
	 * (-1); false for -2, when none was found.
	 */
	public boolean deactivateDetector()
	{
		if(this.deactivateDetector(true) != -2)	// >= -1
			return true;	// Found Detector item and deactivated it
		return false;	// Found null
	}

	/**
	 * activateItem with assumeDetector needs only the display name to match this template, and it
	 * switches the lore on. A replaced detector is deactivated untracked, since a tracked removal
	 * would delete the map entry just stored for this one.
	 */
	protected boolean activateDetector(Player player, ItemStack detectorStack, boolean tracked)
	{
		if(player == null || !player.isOnline())
			return false;
		if(!activateItem(this, detectorStack, true))
			return false;

		this.player = player;
		if(tracked) {
			OreDetector oldDetector = detectors.put(player, this);
			if(oldDetector != null && oldDetector != this)
				oldDetector.deactivateDetector(false);
		}
		// Keeps a stale score from setting the first blip.
		this.score = 0f;
		emitSignalActivation(player);
		syncTask.start();
		return true;
	}
	/**
	 * Returns the hotbar slot of the item switched off, ON_CURSOR for the cursor, or -2 when no
	 * switched-on item was found.
	 */
	protected int deactivateDetector(boolean tracked)
	{
		syncTask.cancelRunningTask();

		// The search reads this.player, so it has to run before that field is cleared below.
		HotbarSearchResult hsr = getDetectorFromHotbarOrCursor(true);
		if(hsr != null) {
			deactivateItemUnchecked(hsr.stack);
			emitSignalDeactivation(player);
		}

		if(tracked)
			detectors.remove(player);
		player = null;
		// A background run still pending then reads a null block and skips scoring.
		block = null;
		return (hsr!=null) ? hsr.slot : -2;
	}

	protected void emitSignalScore(BlipEnum blipData)
	{
		Player player = this.player;	//single read
		// Local copies keep the check and the message on one value while the background task may
		// be writing.
		float score = this.score;
		if(player != null && player.isOnline()) {
			player.sendMessage(ChatColor.GRAY + String.format(OD_Language.Strings.Ingame.blip.getStr(),
					this.template.name, score));
			player.playSound(player.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}
	protected void emitSignalActivation(Player player) {
		if(player != null && player.isOnline()) {
			player.sendMessage( ChatColor.GOLD + this.template.name + OD_Language.Strings.Ingame.activated.getStr());

			BlipEnum blipData = BlipEnum.ACTIVATE;
			player.playSound(player.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}
	protected void emitSignalDeactivation(Player player) {
		if(player != null && player.isOnline()) {
			player.sendMessage( ChatColor.GOLD + this.template.name + OD_Language.Strings.Ingame.deactivated.getStr());

			BlipEnum blipData = BlipEnum.DEACTIVATE;
			player.playSound(player.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}

	// slot is the hotbar index, or ON_CURSOR for the item held on the cursor
	protected final class HotbarSearchResult {
		public static final int ON_CURSOR = -1;
		final ItemStack stack;
		final int slot;
		public HotbarSearchResult(ItemStack stack, int slot) {
			this.stack = stack;
			this.slot = slot;
		}
	}
	/**
	 * Searches the hotbar, then the cursor, for this detector's item.
	 * @param active whether to look for a switched-on or a switched-off item
	 * @return the found item and its slot, or null if none was found
	 */
	protected HotbarSearchResult getDetectorFromHotbarOrCursor(boolean active)
	{
		Player player = this.player;
		if(player == null || !player.isOnline())
			return null;

		PlayerInventory inv = player.getInventory();
		// Slots 0 to 8 are the hotbar; the first match wins, and the cursor is checked only if no
		// slot matches.
		for(int i = 0; i <= 8; ++i)
		{
			ItemStack stack = inv.getItem(i);
			if(isDetectorItem(stack, active))
				return new HotbarSearchResult(stack, i);
		}
		ItemStack stack = player.getItemOnCursor();
		if(isDetectorItem(stack, active))
			return new HotbarSearchResult(stack, HotbarSearchResult.ON_CURSOR);

		return null;
	}
	protected boolean isDetectorItem(ItemStack stack, boolean active)
	{
		if(active)
			return isDetectorItemOn(this, stack);
		else
			return isDetectorItemOff(this, stack);
	}

	/**
	 * Queues the next main-thread cycle after syncDelay ticks and, when allowed, the handoff to
	 * the background search. Returns the queued cycle, or null after deactivating when the player
	 * is gone.
	 */
	protected BukkitTask queueSyncAndAsyncTasks(long syncDelay)
	{
		Player player = this.player;
		if(player == null || !player.isOnline())
		{
			deactivateDetector();
			return null;
		}
		
		BukkitScheduler sched = player.getServer().getScheduler();
		BukkitTask task = sched.runTaskLater(plugin, syncTask, syncDelay);

		if(asyncQueueable) {
			asyncQueueable = false;
			long asyncTaskNano = Math.max(0, asyncEnd - asyncStart);	// 0 while a run is still going
			totalAsyncTimeNano += asyncTaskNano;
			long asyncTaskMilli = asyncTaskNano / (1000*1000);
			// One tick is 1000/20 = 50 ms, so 120 ms gives 2 ticks.
			long asyncTaskTicks = asyncTaskMilli / (1000/20);

			if(OD_Config.Bools.DEBUG_ASYNCTICKS.getBool())
				player.sendMessage(new StringBuilder("DEBUG: OD async delay: ")
						.append(asyncTaskNano).append("ns (")
							.append(asyncTaskMilli).append("ms ")
							.append(asyncTaskTicks).append("ticks)").toString());

			// Decrease the estimate slowly, increase it at once
			if(prevAsyncTaskTicks > asyncTaskTicks)
				prevAsyncTaskTicks = (prevAsyncTaskTicks + prevAsyncTaskTicks + asyncTaskTicks) / 3;
			else
				prevAsyncTaskTicks = asyncTaskTicks;

			long minAsyncTicks = OD_Config.Longs.ADVANCED_MINASYNCTICKS.getLong();

			// Start the async search early enough to finish before the next sync task
			long asyncDelay = Math.min(syncDelay - minAsyncTicks, syncDelay - prevAsyncTaskTicks);

			sched.runTaskLater(plugin, sync2asyncTask, asyncDelay);
		}

		return task;
	}
	
	/**
	 * Ends the detector when no switched-on detector item is on the hotbar or cursor. Otherwise it
	 * blips using the last background score, and that score also picks the next delay.
	 */
	protected BukkitTask runDetectorMain()
	{
		HotbarSearchResult hsr = getDetectorFromHotbarOrCursor(true);

		if(hsr == null) {
			// Took the Detector item off the hotbar
			deactivateDetector();
			return null;
		}

		BlipEnum blipData = BlipEnum.scoreToBlipData( this.score );
		emitSignalScore(blipData);
		return queueSyncAndAsyncTasks(blipData.delay);
	}

	/**
	 * Runs on the main thread so the player's location is read there; the block is then handed to
	 * the background task.
	 */
	protected void runSync2Async()
	{
		Player player = this.player;
		if(player == null || !player.isOnline())
		{
			asyncQueueable = true;
			return;
		}

		// The player's block is read on the main thread for the async search
		this.block = player.getLocation().getBlock();
		BukkitScheduler scheduler = player.getServer().getScheduler();
		// A run still in progress keeps its start time, so the measured duration covers that run.
		if(!asyncBusy)
			asyncStart = System.nanoTime();
		scheduler.runTaskAsynchronously(plugin, asyncTask);
	}
	/**
	 * (computeDetectionScore to populate this.score)
	 */
	protected void runScoreUpdateAsync() {
		final Block block = this.block;

		if(asyncBusy) {
			asyncQueueable = true;
			return;
		}
		asyncBusy = true;
		// Queueing is reopened before scoring, so the next cycle can schedule another handoff
		// while this one computes.
		asyncQueueable = true;

		if(block == null) {
			asyncBusy = false;
			return;
		}

		score = computeDetectionScore(this, block);
		// Until this is written, asyncEnd minus asyncStart is negative and is clamped to 0 by
		// queueSyncAndAsyncTasks.
		asyncEnd = System.nanoTime();
		asyncBusy = false;
	}
	/**
	 * Rechecks the player, who may have gone offline since updateInventory scheduled this.
	 */
	protected void runUpdateInventory() {
		Player player = this.player;	//single read
		if(player != null && player.isOnline())
			player.updateInventory();
	}
}
