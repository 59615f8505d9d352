/*
 * Tracks one running ore detector per player and drives its blip loop. An item counts as a
 * detector when its material, display name and first lore line match, and that lore line holds the
 * on or off state that every item operation here rewrites. Activation marks the held stack on,
 * registers the detector in the shared static map and starts a main-thread task that reschedules
 * itself after each blip. Each loop step may queue a sync-to-async step, which samples the
 * player's block on the main thread and hands it to an async score update; that score picks the
 * next blip's delay. Deactivation cancels the loop, marks the item off and drops the map entry.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.brivotra.obsidian.aztb.bukkit.inventory.v1_1.InventoryHelper;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

class OreDetector
{
	/**
	 * Both counters start at their type's minimum and the getters subtract that start, so 3
	 * increments of totalAsyncTasks read back as 3 from getTotalAsyncTasksRun.
	 */
	protected static long totalAsyncTimeNano = Long.MIN_VALUE;
	protected static int totalAsyncTasks = Integer.MIN_VALUE;
	
	public static long getTotalAsyncTimeMilliSeconds()
	{
		// Each term is divided by a million before the subtraction, giving whole milliseconds: a
		// total 2,500,000 ns above the start yields 2.
		return (totalAsyncTimeNano / 1000000L) - (Long.MIN_VALUE / 1000000L);
	}
	
	public static long getTotalAsyncTasksRun()
	{
		return (long)totalAsyncTasks - ((long)Integer.MIN_VALUE);
	}
	
	/**
	 * Maps each player to the detector currently running for them; activating with tracking
	 * replaces the previous entry.
	 */
	protected static final Map<Player,OreDetector> detectors;
	static
	{
		detectors = new HashMap<Player,OreDetector>();
	}
	
	public static void deactivateDetector( final Player p )
	{
		final OreDetector od = OreDetector.detectors.get(p);
		if( od != null )
			od.deactivateDetector();
	}
	
	/**
	 * Returns true only when the player has a tracked detector and hands is that detector's item
	 * with its lore set to on; the stack passed in is the one switched off.
	 */
	public static boolean deactivateDetector( final Player p, final ItemStack hands, final boolean updateInventory )
	{
		final OreDetector od = OreDetector.detectors.get(p);
		if( od != null && OreDetector.isDetectorItemOn(od, hands) ) {
			// updateInventory reads the player field, so it has to run before
			// deactivateDetectorInternal clears it.
			if( updateInventory )
				od.updateInventory();
			od.deactivateDetectorInternal(true,hands);
			return true;
		}
		return false;
	}
	
	public static OreDetector getODFromPlayer( final Player p )
	{ return OreDetector.detectors.get(p); }
	
	public static void deactivateAllDetectors()
	{
		// The values are copied first because each deactivateDetector call removes its own entry
		// from the map being iterated.
		for( final OreDetector od : new ArrayList<OreDetector>(OreDetector.detectors.values()) )
			od.deactivateDetector();
		OreDetector.detectors.clear();
	}
	
	/**
	 * With a detector given, the display name must equal its template name. Without one,
	 * check=true accepts any named detector-material item with lore, and check=false also requires
	 * the first lore line to be the on or off string.
	 */
	protected static boolean isDetectorItem( final OreDetector d, final ItemStack is, final boolean check )
	{
		if( ( is == null ) || ( is.getType() != OreDetectorTemplate.DETECTOR_MATERIAL ) ) return false;
		if( !is.hasItemMeta() ) return false;
		final ItemMeta im = is.getItemMeta();
		if( !im.hasDisplayName() || !im.hasLore() ) return false;
		if( d != null ) return d.template.name.equals(im.getDisplayName());
		if( check ) return true;
		final List<String> lore = im.getLore();
		if( lore.size() == 0 ) return false;
		final String s = lore.get(0);
		if( OD_Language.Strings.Ingame.on.getStr().equals(s) || OD_Language.Strings.Ingame.off.getStr().equals(s) ) return true;
		return false;
	}
	
	/**
	 * check=true accepts a detector item in either state, otherwise it must be on; the lore is
	 * then set to off and true returned.
	 */
	protected static boolean deactivateItem( final OreDetector d, final ItemStack is, final boolean check )
	{
		if( check ) {
			if( !OreDetector.isDetectorItem(d,is,false) ) return false;
		} else if( !OreDetector.isDetectorItemOn(d,is) ) return false;
		OreDetector.deactivateItemUnchecked(is);
		return true;
	}
	
	/**
	 * Same test as deactivateItem but for the off state; it changes nothing, so callers mark the
	 * stack on themselves.
	 */
	protected static boolean canActivateItem( final OreDetector d, final ItemStack is, final boolean check )
	{
		if( check ) {
			if( !OreDetector.isDetectorItem(d,is,false) ) return false;
		} else if( !OreDetector.isDetectorItemOff(d,is) ) return false;
		return true;
	}
	
	/**
	 * Replaces the whole lore with the on lines; the stack must already have item meta.
	 */
	protected static void activateItemUnchecked( final ItemStack is )
	{
		final ItemMeta im = is.getItemMeta();
		im.setLore(OD_Language.Strings.Ingame.on.list);
		is.setItemMeta(im);
	}
	
	protected static void deactivateItemUnchecked( final ItemStack is )
	{
		final ItemMeta im = is.getItemMeta();
		im.setLore(OD_Language.Strings.Ingame.off.list);
		is.setItemMeta(im);
	}
	
	/**
	 * Only the first lore line decides the state, including when no detector is given.
	 */
	protected static boolean isDetectorItemOn( final OreDetector od, final ItemStack is )
	{
		if( OreDetector.isDetectorItem(od,is,true) ) {
			final ItemMeta im = is.getItemMeta();
			final List<String> lore = im.getLore();
			if( lore.size() != 0 )
				return OD_Language.Strings.Ingame.on.getStr().equals(lore.get(0));
		}
		return false;
	}
	
	protected static boolean isDetectorItemOff( final OreDetector od, final ItemStack is )
	{
		if( OreDetector.isDetectorItem(od,is,true) ) {
			final ItemMeta im = is.getItemMeta();
			final List<String> lore = im.getLore();
			if( lore.size() != 0 )
				return OD_Language.Strings.Ingame.off.getStr().equals(lore.get(0));
		}
		return false;
	}
	
	/* Main tasks:
	 * The sync task reschedules itself in a constant loop and, when allowed,
	 * queues the sync-to-async task, which starts the async score update.
	 */
	protected class DetectorSyncTask implements Runnable
	{
		protected BukkitTask task = null;
		
		/**
		 * Storing the returned task keeps cancelRunningTask pointed at the next scheduled run; a
		 * null return ends the loop.
		 */
		@Override
		public void run()
		{ task = OreDetector.this.runDetectorMain(); }
		
		/**
		 * The first run waits the activation blip's delay, and cancelling first means a restart
		 * does not leave a second loop running.
		 */
		public void start() {
			cancelRunningTask();
			task = queueSyncAndAsyncTasks(BlipEnum.ACTIVATE.delay);
		}
		
		public void cancelRunningTask() {
			if( task != null ) {
				// The field is cleared before cancel so it never refers to a cancelled task.
				final BukkitTask runningTask = task;
				task = null;
				runningTask.cancel();
			}
		}
	}
	
	protected class DetectorSync2AsyncTask implements Runnable
	{
		@Override
		public void run()
		{ OreDetector.this.runSync2Async(); }
	}
	
	protected class DetectorAsyncTask implements Runnable
	{
		@Override
		public void run()
		{
			synchronized( OreDetector.class ) { totalAsyncTasks++; } // runs on several worker threads
			OreDetector.this.runScoreUpdateAsync();
		}
	}
	
	protected final DetectorSyncTask syncTask = new DetectorSyncTask();
	protected final DetectorSync2AsyncTask sync2asyncTask = new DetectorSync2AsyncTask();
	protected final DetectorAsyncTask asyncTask = new DetectorAsyncTask();
	/**
	 * score and block pass between the main thread and async workers: block is set in
	 * runSync2Async, score in runScoreUpdateAsync.
	 */
	protected volatile float score = 0.0f;
	protected volatile Player player = null;
	protected long asyncStart = 0;
	protected volatile long asyncEnd = 0;
	/**
	 * Smoothed duration of recent async runs in ticks, starting at 10; it decides how early the
	 * async step is queued before the next blip.
	 */
	protected long prevAsyncTaskTicks = 10;
	protected volatile Block block = null;
	
	/**
	 * asyncQueueable is false while a sync-to-async step is pending and becomes true again when
	 * the async run starts or the player is gone, so a detector has at most one such chain queued.
	 * asyncBusy turns overlapping async runs into no-ops.
	 */
	protected volatile boolean asyncQueueable = true;
	protected volatile boolean asyncBusy = false;
	
	protected final OreDetectors plugin;
	protected final OreDetectorTemplate template;
	
	/**
	 * Both arguments are required; null throws IllegalArgumentException.
	 */
	protected OreDetector( final OreDetectors plugin, final OreDetectorTemplate template )
	{
		if( plugin == null )
			throw new IllegalArgumentException("plugin==null");
		if( template == null )
			throw new IllegalArgumentException("template==null");
		this.plugin = plugin;
		this.template = template;
	}
	
	public String getName()
	{ return template.getName(); }
	
	/**
	 * player is read once so the null test and the call use the same value.
	 */
	public void updateInventory()
	{ Player p = player; if( p != null ) InventoryHelper.updatePlayerInventory(plugin,p); }
	
	public boolean activateDetector( final Player player, final ItemStack is )
	{ return activateDetector(player,is,true); }
	
	/**
	 * True when an active detector item was found and switched off, whether in the quickbar or on
	 * the cursor.
	 */
	public boolean deactivateDetector()
	{ return ( deactivateDetector(true) != QuickbarSearchResult.NOT_FOUND ); }
	
	/**
	 * slot holds a quickbar index 0 to 8 or ON_CURSOR; NOT_FOUND is only returned as a plain int
	 * by deactivateDetector.
	 */
	public final class QuickbarSearchResult
	{
		public static final int ON_CURSOR = -1;
		public static final int NOT_FOUND = -2;
		final ItemStack stack;
		final int slot;
		
		public QuickbarSearchResult( final ItemStack stack, final int slot )
		{
			this.stack = stack;
			this.slot = slot;
		}
	}
	
	/**
	 * check=true lets a detector item in either state be activated. With a stack of 3, one item
	 * stays in hand marked on and a clone of 2 goes into the inventory; with no empty slot the
	 * stack is left as is and false returned.
	 */
	public boolean activateDetector( final Player p, final ItemStack handsStack, final boolean addToTracking )
	{
		if( p != null && p.isOnline() && OreDetector.canActivateItem(this,handsStack,true) ) {
			final int size = handsStack.getAmount();
			if( size > 1 ) {
				final PlayerInventory pInv = p.getInventory();
				final int emptySlot = pInv.firstEmpty();
				// firstEmpty returns -1 for a full inventory, so the split-off part only goes in
				// when a free slot exists.
				if( emptySlot >= 0 ) {
					final ItemStack splitStack = handsStack.clone();
					splitStack.setAmount(size-1);
					handsStack.setAmount(1);
					OreDetector.activateItemUnchecked(handsStack);
					pInv.addItem(splitStack);
					template.feedback_AutoSplitSuccess(p);
				} else {
					template.feedback_AutoSplitFail(p);
					return false;
				}
			} else
				OreDetector.activateItemUnchecked(handsStack);
			player = p;
			if( addToTracking ) {
				// The previous detector is stopped with removeFromTracking false, because its map
				// entry now already belongs to this one.
				final OreDetector oldDetector = OreDetector.detectors.put(p,this);
				if( oldDetector != null && oldDetector != this )
					oldDetector.deactivateDetector(false);
			}
			// The reset keeps the first blip from reusing a score from an earlier activation of
			// this object.
			score = 0.0f;
			emitSignalActivation(p);
			syncTask.start();
			return true;
		} else return false;
	}
	
	/**
	 * @return the quickbar slot the detector was found in, -1 if it was on the cursor, or -2 if it was not found
	 */
	public int deactivateDetector( final boolean removeFromTracking )
	{
		// With no active item found the loop and tracking are still cleared, but no deactivation
		// message is sent.
		final QuickbarSearchResult hsr = getItemFromQuickbarOrCursor(true);
		if( hsr == null ) {
			deactivateDetectorInternal(removeFromTracking,null);
			return QuickbarSearchResult.NOT_FOUND;
		} else {
			deactivateDetectorInternal(removeFromTracking,hsr.stack);
			return hsr.slot;
		}
	}
	
	protected void deactivateDetectorInternal( final boolean removeFromTracking, final ItemStack stack )
	{
		// Cancelling first stops the loop; a sync-to-async step already queued then finds player
		// null and only resets asyncQueueable.
		syncTask.cancelRunningTask();
		if( stack != null ) {
			OreDetector.deactivateItemUnchecked(stack);
			emitSignalDeactivation(player);
		}
		// The map entry is removed while player still holds its key.
		if( removeFromTracking )
			detectors.remove(player);
		player = null;
		block = null;
	}
	
	protected void emitSignalScore( final BlipEnum blipData )
	{
		// Both volatile fields are read once so the message and sound use one player and one
		// score.
		final Player p = player;
		final float score = this.score;
		if( p != null && p.isOnline() ) {
			p.sendMessage(ChatColor.GRAY + String.format(OD_Language.Strings.Ingame.blip.getStr(), template.name, score ));
			p.playSound(p.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}
	
	protected void emitSignalActivation( final Player p )
	{
		if( p != null && p.isOnline() ) {
			p.sendMessage(ChatColor.GOLD + template.name + OD_Language.Strings.Ingame.activated.getStr());
			final BlipEnum blipData = BlipEnum.ACTIVATE;
			p.playSound(p.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}
	
	protected void emitSignalDeactivation( final Player p )
	{
		if( p != null && p.isOnline() ) {
			p.sendMessage(ChatColor.GOLD + template.name + OD_Language.Strings.Ingame.deactivated.getStr());
			final BlipEnum blipData = BlipEnum.DEACTIVATE;
			p.playSound(p.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
		}
	}
	
	/**
	 * Scans quickbar slots 0 to 8 in order and then the cursor; the first stack of this detector
	 * in the wanted state wins. Returns null when the player is gone or nothing matches.
	 */
	protected QuickbarSearchResult getItemFromQuickbarOrCursor( final boolean checkActive )
	{
		final Player p = player;
		if( p != null && p.isOnline() ) {
			final PlayerInventory inv = p.getInventory();
			ItemStack stack;
			for( int i=0; i<=8; i++ ) {
				stack = inv.getItem(i);
				if( isDetectorItem(stack,checkActive) ) return new QuickbarSearchResult(stack,i);
			}
			stack = p.getItemOnCursor();
			if( isDetectorItem(stack,checkActive) ) return new QuickbarSearchResult(stack,QuickbarSearchResult.ON_CURSOR);
		}
		return null;
	}
	
	protected boolean isDetectorItem( final ItemStack stack, final boolean checkActive )
	{
		return ( checkActive ? OreDetector.isDetectorItemOn( this, stack ) : OreDetector.isDetectorItemOff( this, stack ) );
	}
	
	/**
	 * Schedules the next loop run after syncDelay ticks and returns it. With no async step pending
	 * it also queues one at syncDelay minus the larger of the configured minimum and the smoothed
	 * run time: delay 20, minimum 2, smoothed 5 gives 15, leaving 5 ticks for the score.
	 */
	protected BukkitTask queueSyncAndAsyncTasks( final long syncDelay )
	{
		final Player p = player;
		if( p != null && p.isOnline() ) {
			final BukkitScheduler sched = p.getServer().getScheduler();
			final BukkitTask task = sched.runTaskLater(plugin, syncTask, syncDelay);
			
			if( asyncQueueable ) {
				asyncQueueable = false;
				
				// Duration of the last finished async run. Ticks assume 50ms each, so 120ms gives
				// 2 ticks. A run still going has started after the last end: 0 then.
				final long asyncTaskNano = Math.max( 0L, asyncEnd-asyncStart );
				totalAsyncTimeNano += asyncTaskNano;
				final long asyncTaskMilli = asyncTaskNano/1000000L;
				final long asyncTaskTicks = asyncTaskMilli/50L;
				if( OD_Config.Bools.DEBUG_ASYNCTICKS.getBool() )
					p.sendMessage("DEBUG: OD async delay: "+asyncTaskNano+"ns ("+asyncTaskMilli+"ms "+asyncTaskTicks+"ticks)");
				
				// Longer runs are adopted at once, shorter ones pull the value down only a third
				// of the way: from 9 ticks, a run of 0 gives (9+9+0)/3 = 6.
				if( prevAsyncTaskTicks > asyncTaskTicks )
					prevAsyncTaskTicks = (prevAsyncTaskTicks+prevAsyncTaskTicks+asyncTaskTicks)/3L;
				else
					prevAsyncTaskTicks = asyncTaskTicks;
				final long minAsyncTicks = OD_Config.Longs.ADVANCED_MINASYNCTICKS.getLong();
				final long asyncDelay = Math.min( syncDelay-minAsyncTicks, syncDelay-prevAsyncTaskTicks );
				sched.runTaskLater(plugin, sync2asyncTask, asyncDelay);
			}
			return task;
		} else
			deactivateDetector();
		// An offline or missing player stops the detector; the null return ends the loop in
		// DetectorSyncTask.run.
		return null;
	}
	
	/**
	 * One loop step: stop if no active detector item is in the quickbar or on the cursor,
	 * otherwise blip for the latest score and schedule the next step with that blip's delay.
	 */
	protected BukkitTask runDetectorMain()
	{
		final QuickbarSearchResult hsr = getItemFromQuickbarOrCursor(true);
		if( hsr == null ) {
			deactivateDetector();
			return null;
		}
		final BlipEnum blipData = BlipEnum.scoreToBlipData(score);
		emitSignalScore(blipData);
		return queueSyncAndAsyncTasks(blipData.delay);
	}
	
	protected void runSync2Async()
	{
		final Player p = player;
		if( p != null && p.isOnline() ) {
			// The block under the player is taken here on the main thread; the async run only
			// reads this field.
			block = p.getLocation().getBlock();
			final BukkitScheduler sched = p.getServer().getScheduler();
			// While an earlier run is still busy its start time is kept, so the next measurement
			// belongs to the run still going.
			if( !asyncBusy )
				asyncStart = System.nanoTime();
			sched.runTaskAsynchronously( plugin, asyncTask );
		} else
			asyncQueueable = true;
	}
	
	protected void runScoreUpdateAsync()
	{
		final Block block = this.block;
		// A run that finds another in progress skips the work but still lets a new async step be
		// queued.
		if( asyncBusy ) {
			asyncQueueable = true;
			return;
		}
		asyncBusy = true;
		asyncQueueable = true;
		// asyncEnd only moves after a real computation, so the measured duration always ends at a
		// finished score update.
		if( block != null ) {
			score = template.computeDetectionScore(block);
			asyncEnd = System.nanoTime();
		}
		asyncBusy = false;
	}
}
