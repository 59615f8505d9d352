/*
 * Runs a per-player ore detector that scans the blocks around the player and reports the result as
 * repeating chat lines and note sounds. Activation flips the item's lore to on, registers the
 * detector in the static player map and starts two chains of scheduled tasks. The first is a
 * main-thread blip task that checks the item is still held, plays a sound chosen from the latest
 * score and reschedules itself with that sound's delay; the second reads the player's block on the
 * main thread and then computes the score on an async thread. Scores come from shared shells of
 * offsets around the block, built per radius and mirrored into all eight octants.
 */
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

class OreDetector
{
	// ...Static
	protected enum BlipEnum
	{
		/**
		 * Levels run from no signal to full signal: higher levels play at a higher pitch and
		 * repeat sooner, and ACTIVATE's delay times the first blip after switching on.
		 */
		BLIP_00(Sound.NOTE_BASS_DRUM, 0.5F, 0.380F, 99),
		BLIP_01(Sound.NOTE_BASS_DRUM, 0.7F, 0.500F, 80),
		BLIP_02(Sound.NOTE_BASS_DRUM, 0.9F, 0.550F, 73),
		BLIP_03(Sound.NOTE_BASS_DRUM, 1.1F, 0.600F, 67),
		BLIP_04(Sound.NOTE_BASS_DRUM, 1.3F, 0.640F, 62),
		BLIP_05(Sound.NOTE_BASS_DRUM, 1.5F, 0.680F, 57),
		BLIP_06(Sound.NOTE_BASS_DRUM, 1.7F, 0.720F, 53),
		BLIP_07(Sound.NOTE_BASS_DRUM, 1.9F, 0.760F, 49),
		BLIP_08(Sound.NOTE_BASS_DRUM, 2.0F, 0.850F, 46),
		BLIP_99(Sound.NOTE_BASS_DRUM, 2.0F, 1.000F, 44),
		ACTIVATE(Sound.NOTE_STICKS, 1.0F, 0.600F, 50),
		DEACTIVATE(Sound.NOTE_STICKS, 0.8F, 0.500F, 100);

		final Sound sound;
		final float pitch, vol;
		/**
		 * Delay is a count of server ticks, as passed to BukkitScheduler.runTaskLater.
		 */
		final long delay;

		BlipEnum (final Sound sound, final float pitch, final float vol, final long delay)
		{
			this.sound= sound;
			this.pitch= pitch;
			this.vol= vol;
			this.delay= delay;
		}
	}

	/**
	 * Score at which the signal counts as full; scoreToBlipData divides by it and caps the ratio
	 * at 1.
	 */
	protected static float sCORE_MAX = 0.75F;

	final static class ByteOffset
	{
		/**
		 * Bytes are enough because computeOffsets only produces coordinates from 0 to RADIUS_MAX.
		 */
		final byte x,y,z;

		ByteOffset (final byte x, final byte y, final byte z)
		{
			this.x= x;
			this.y= y;
			this.z= z;
		}

		ByteOffset (final int x, final int y, final int z)
		{
			this.x = (byte)x;
			this.y = (byte)y;
			this.z = (byte)z;
		}
	}

	/**
	 * Element r holds the first-octant offsets whose distance truncates to r; a grown list is only
	 * assigned once complete, so a reader sees either the old or the new full list.
	 */
	protected static volatile List<List<ByteOffset>> offsets = new ArrayList<>(); // is sized to max needed.

	/**
	 * Maps each player to their running detector; it is changed from event handlers and
	 * main-thread scheduled tasks.
	 */
	protected static final Map<Player,OreDetector> detectors = new HashMap<>();

	protected static final int RADIUS_MAX = 16;

	protected final String name;
	protected final Material detectorMat, material; // detectorMat is never minecraft:air, always something specific
	protected final int radius;
	protected final OreDetectors plugin;



	protected static synchronized void
	computeOffsets(int radius)
	{
		// Clamping first keeps every coordinate within a byte and bounds the work at RADIUS_MAX.
		radius= ensureValidRadius(radius);

		// offsets.get(n)[] is all at a specific distance from (0,0,0).

		final int rMin = offsets.size();
		if (radius < rMin)
			return;

		// A fresh outer list reuses the shells already computed, so the published list is never
		// seen half filled.
		final List<List<ByteOffset>> offsets = new ArrayList<>(radius+1);
		for (int i=0;i<rMin;i++)
			offsets.add(OreDetector.offsets.get(i));
		for (int i=rMin;i<=radius;i++)
			offsets.add(new ArrayList<ByteOffset>());

		// yOpt and zOpt shrink as the sweep meets points past the radius: once (x,y,z) is outside,
		// a larger z for that (x,y) is too, and a larger y or x only moves further out.
		int yOpt = radius;
		for (byte x=0; x<=radius; x++)
		{
			int zOpt = radius;
			// The z start skips points already known to be inside the old radius, since the
			// distance never exceeds x+y+z; with rMin 3 and x+y equal to 1, z starts at 2.
			yloop: for (int y=0; y<=yOpt; y++)
			{
				// x,y,z start at 0, ie, first octant only. The other 7 octants are mirrored when scoring.
				zloop: for (int z = ((x + y<rMin) ? (rMin-(x + y)) : 0);; z++)
				{
					if (z > zOpt)
						break;
					// Truncation picks the shell: (1,1,1), at about 1.73, lands in shell 1, while
					// (2,0,0) lands in shell 2.
					int r = (int)(Math.sqrt(x*x + y*y + z*z));
					if (r < rMin || r == 0) // positions within the original (smaller) radius are already computed; the centre is scored on its own.
						continue zloop;
					if (r <= radius) // exclude positions outside defined radius
						offsets.get(r).add(new ByteOffset(x, (byte)y, (byte)z));
					else
					{
						zOpt= z-1;
						// When z of 0 is already out of range, every larger y at this x is out
						// too, and the lowered yOpt carries over to the larger x values.
						if (zOpt < 0)
						{
							yOpt= y-1;
							break yloop;
						}
					}
				}
			}
		}

		// Publishing through the volatile field makes the new shells visible to the async scan
		// thread.
		OreDetector.offsets= offsets;
	}

	/**
	 * Called from the async scan. The block itself adds 1 on a match, and each shell r adds its
	 * match count divided by (r+1)*radius*1.125; with radius 8, one match in shell 1 adds 1/18,
	 * about 0.056, and one in shell 8 adds 1/81.
	 */
	protected static float
	computeDetectionScore(final OreDetector detector, final Block block)
	{
		final Material material = detector.material;
		final int radius= detector.radius;
		float score=0;

		if (block.getType()==material)
			score++;

		final World w = block.getWorld();
		final int x0 = block.getX(), y0 = block.getY(), z0 = block.getZ();

		// Grows the shared shells on demand when this detector's radius needs more than has been
		// built.
		if (radius >= offsets.size())
			computeOffsets(radius);

		for (int r=0;r<=radius;r++)
		{
			int found=0;
			for (final ByteOffset offset : offsets.get(r))
			{
				final int x = offset.x, y = offset.y, z= offset.z;
				// test all 8 octants; a zero coordinate mirrors onto the same block, counted once.
				if (w.getBlockAt(x0+x,y0+y,z0+z).getType()==material) found++;
				if (z!=0 && w.getBlockAt(x0+x,y0+y,z0-z).getType()==material) found++;
				if (y!=0 && w.getBlockAt(x0+x,y0-y,z0+z).getType()==material) found++;
				if (y!=0 && z!=0 && w.getBlockAt(x0+x,y0-y,z0-z).getType()==material) found++;

				if (x!=0 && w.getBlockAt(x0-x,y0+y,z0+z).getType()==material) found++;
				if (x!=0 && z!=0 && w.getBlockAt(x0-x,y0+y,z0-z).getType()==material) found++;
				if (x!=0 && y!=0 && w.getBlockAt(x0-x,y0-y,z0+z).getType()==material) found++;
				if (x!=0 && y!=0 && z!=0 && w.getBlockAt(x0-x,y0-y,z0-z).getType()==material) found++;
			}

			// Matches further away weigh less.
			final float divisor = (r+1)*radius*1.125F;

			if (found > 0) // with radius 0 the divisor is 0
				score = score + found/divisor;
		}

		return score;
	}

	/**
	 * Clamps into 0..RADIUS_MAX, so for example 20 becomes 16 and -3 becomes 0.
	 */
	protected static int
	ensureValidRadius(int radius)
	{
		if (radius > RADIUS_MAX)
			radius = RADIUS_MAX;
		else if (radius < 0)
			radius = 0;
		return radius;
	}

	/**
	 * Scales the score by sCORE_MAX, capped at 1, and maps it to a level. A score of 0.3 gives p
	 * of 0.4, which lies between 0.30 and 0.42 and yields BLIP_04; any score of 0.75 or more gives
	 * BLIP_99, and a score of exactly zero gives BLIP_00.
	 */
	protected static BlipEnum
	scoreToBlipData(final float score)
	{
		float p = (score < sCORE_MAX) ? (score / sCORE_MAX) : 1;

		if (p < 0.42F)
		{
			if (p < 0.19F)
			{
				if (p < 0.09F)
				{
					if (p==0)
						return BlipEnum.BLIP_00;
					return BlipEnum.BLIP_01;
				}
				return BlipEnum.BLIP_02;
			}
			if (p < 0.30F)
				return BlipEnum.BLIP_03;
			return BlipEnum.BLIP_04;
		}

		if (p < 0.69F)
		{
			if (p < 0.55F)
				return BlipEnum.BLIP_05;
			return BlipEnum.BLIP_06;
		}
		if (p < 0.84F)
			return BlipEnum.BLIP_07;
		if (p == 1)
			return BlipEnum.BLIP_99;
		return BlipEnum.BLIP_08;
	}



	// ...Instance
	protected class DetectorSyncTask	implements Runnable { @Override public void run() { runDetectorMain(); }}
	protected class DetectorSync2AsyncTask	implements Runnable { @Override public void run() { runSync2Async(); }}
	protected class DetectorAsyncTask	implements Runnable { @Override public void run() { runScoreUpdateAsync(); }}

	/**
	 * Each detector reuses these three Runnable instances every time it schedules, one per step of
	 * its cycle.
	 */
	protected final DetectorSyncTask syncTask= new DetectorSyncTask();
	protected final DetectorSync2AsyncTask sync2asyncTask= new DetectorSync2AsyncTask();
	protected final DetectorAsyncTask asyncTask = new DetectorAsyncTask();
	/**
	 * Last known switched-on stack, refreshed by runDetectorMain; deactivation flips this stack's
	 * lore to off.
	 */
	protected ItemStack detectorStack= null;

	/**
	 * Written by the async scan and read by the main-thread blip task, hence volatile.
	 */
	protected volatile float score= 0;
	protected volatile Player player= null;
	protected volatile Block block =null;
	/**
	 * Cleared when a scan is queued and set again once it runs or finds the player gone, so
	 * queueSyncAndAsyncTasks does not stack up pending scans.
	 */
	protected volatile boolean asyncQueueable= true;
	/**
	 * Set while computeDetectionScore runs, so an overlapping async run skips the scan instead of
	 * running a second one.
	 */
	protected volatile boolean asyncBusy = false;




	/**
	 * Null arguments are rejected, while an out-of-range detection range is clamped.
	 */
	protected
	OreDetector (final OreDetectors plugin, final Material detectorMaterial, final String detectorName, final Material detectionMaterial, int detectionRange)
	{
		if (plugin==null) throw new IllegalArgumentException("plugin==null");
		if (detectorName==null) throw new IllegalArgumentException("detectorName==null");
		if (detectorMaterial==null) throw new IllegalArgumentException("detectorMaterial==null");
		if (detectionMaterial==null) throw new IllegalArgumentException("detectionMaterial==null");

		this.plugin = plugin;
		this.name= detectorName;
		this.detectorMat= detectorMaterial;
		this.material= detectionMaterial;
		this.radius = ensureValidRadius(detectionRange);
	}



	/**
	 * Fails unless the stack is a matching detector currently showing the off lore; on success any
	 * other detector this player held is switched off without dropping the new map entry, and
	 * this one, if it was running already, keeps its tasks.
	 */
	public boolean
	activateDetector (final Player player, final ItemStack detectorStack)
	{
		if (player==null || (!player.isOnline()) || !activateStack(this,detectorStack))
			return false;
		this.player= player;
		this.detectorStack= detectorStack;
		final OreDetector oldDetector= detectors.put(player,this);
		if (oldDetector != null && oldDetector != this)
			oldDetector.deactivateDetectorInternal(false); // treat mapped OD as though 'this' OD invoked deactivateDetector; do not remove map entry. 'this' replaced it.
		// Clearing the score makes the first blip after switching on read zero unless the scan,
		// scheduled 15 ticks before it, has already finished.
		score= 0;
		emitSignalActivation();
		if (oldDetector != this) // already running for this player: its tasks go on
			queueSyncAndAsyncTasks(BlipEnum.ACTIVATE.delay);
		return true;
	}



	public void
	deactivateDetector()
	{
		deactivateDetectorInternal(true);
	}



	protected void
	deactivateDetectorInternal(final boolean removeMapEntry)
	{
		// The signal comes before player is cleared because emitSignalDeactivation reads
		// this.player, and the map entry must be removed while player still holds the key.
		if (deactivateStack(this,detectorStack))
			emitSignalDeactivation();
		if (removeMapEntry)
			detectors.remove(player);
		player=null;
		block=null;
		detectorStack= null;
	}



	public void
	toggleDetector(final Player player, final ItemStack detectorStack)
	{
		// A false result, for example because the lore already reads on, leads to deactivation
		// instead; player and stack are set first so deactivateDetector flips that stack and
		// removes this player's map entry.
		if (!activateDetector(player,detectorStack))
		{
			this.player= player;
			this.detectorStack= detectorStack;
			deactivateDetector();
		}
	}



	protected void
	emitSignalScore (final BlipEnum blipData)
	{
		final Player player = this.player;
		final float score = this.score;
		if (player == null || (!player.isOnline()))
			return;

		// The chat line shows the raw score to three decimals, so a score of 0.3 ends in -Blip:
		// 0.300.
		player.sendMessage(ChatColor.GRAY+String.format("%s-Blip: %.3f", this.name, score));
		player.playSound(player.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
	}



	protected void
	emitSignalActivation()
	{
		final Player player = this.player;
		if (player == null || (!player.isOnline()))
			return;

		player.sendMessage(ChatColor.GOLD+this.name+" activated");
		final BlipEnum blipData = BlipEnum.ACTIVATE;
		player.playSound(player.getLocation(), blipData.sound, blipData.vol, blipData.pitch);
	}



	protected void
	emitSignalDeactivation()
	{
		final Player player = this.player;
		if (player == null || (!player.isOnline()))
			return;

		player.sendMessage(ChatColor.GOLD+this.name+" deactivated");
		final BlipEnum blipData = BlipEnum.DEACTIVATE;
		player.playSound(player.getLocation(),blipData.sound,blipData.vol,blipData.pitch);
	}



	protected ItemStack
	getDetectorFromHotbarOrCursor ()
	{
		final Player player = this.player;
		if (player == null || (!player.isOnline()))
			return null;
			
		final PlayerInventory inv = player.getInventory();
		// inv slots and matching # keys: [0 .. 8] <-> [1 .. 9]
		for (int i=0; i<=8; i++)
		{
			final ItemStack stack = inv.getItem(i);
			if (isDetectorStackOn(this,stack))
				return stack;
		}

		// The cursor is checked only after the nine hotbar slots, so a switched-on copy in the
		// hotbar takes precedence.
		final ItemStack stack = player.getItemOnCursor();
		if (isDetectorStackOn(this,stack))
			return stack;
		return null;
	}



	protected void
	queueSyncAndAsyncTasks(final long syncDelay)
	{
		final Player player = this.player;
		if (player != null && player.isOnline())
		{
			final BukkitScheduler sched = player.getServer().getScheduler();
			sched.runTaskLater(plugin, syncTask, syncDelay);
			if (asyncQueueable)
			{
				asyncQueueable= false;
				// The scan starts 15 ticks before the next blip so its score can be ready when the
				// blip plays; with BLIP_04's 62-tick delay, it starts after 47 ticks.
				final long asyncDelay = syncDelay- 15L;
				sched.runTaskLater(plugin, sync2asyncTask, asyncDelay);
			}
		}
		else
		{
			// An offline or cleared player ends the cycle here, because only this method
			// reschedules the tasks.
			deactivateDetector();
		}
	}



	protected void
	runDetectorMain()
	{
		// The detector stays on only while a switched-on item of its name is in the hotbar or on
		// the cursor; otherwise it switches off.
		final ItemStack detectorStack = getDetectorFromHotbarOrCursor();
		if (detectorStack==null)
			deactivateDetector();
		else
		{
			this.detectorStack= detectorStack; // now *detectorStack is the last known stack containing this OD. Similar to last-known player.

			// Uses whatever score the last finished scan left; the level's delay then sets the
			// next cycle, so BLIP_99 repeats after 44 ticks and BLIP_00 after 99.
			final BlipEnum blipData= scoreToBlipData(score);
			emitSignalScore(blipData);

			queueSyncAndAsyncTasks(blipData.delay);
		}
	}



	protected void
	runSync2Async()
	{
		final Player player = this.player;
		if (player != null && player.isOnline())
		{
			// This task is scheduled with runTaskLater, so it reads the player's block on the main
			// thread and hands it to the async task through the volatile block field.
			block = player.getLocation().getBlock();
			final BukkitScheduler sched = player.getServer().getScheduler();
			sched.runTaskAsynchronously(plugin, asyncTask);
		}
		else
			asyncQueueable= true; // deactivated meanwhile: the next activation may queue a scan again
	}



	protected void
	runScoreUpdateAsync()
	{
		final Block block = this.block;
		// If an earlier scan is still running, this run only re-enables queueing and leaves the
		// score to that scan.
		if (asyncBusy)
			asyncQueueable= true;
		else
		{
			asyncBusy= true;
			asyncQueueable= true; // we are now queueable until our result is processed.
			// block is null when the detector was deactivated between the handoff and this run,
			// and the old score is then kept.
			if (block != null)
				score = computeDetectionScore(this, block);
			asyncBusy = false;
		}
	}



	/**
	 * Matches on item type and exact display name only; the lore is left to isDetectorStackOn and
	 * isDetectorStackOff.
	 */
	protected static boolean
	isDetectorItem (final OreDetector detector, final ItemStack stack)
	{
		if (detector == null || stack == null || stack.getType() != detector.detectorMat || (!stack.hasItemMeta()))
			return false;
		final ItemMeta im = stack.getItemMeta();
		if (im.hasDisplayName() && detector.name.equals(im.getDisplayName()))
			return true;
		return false;
	}



	protected static boolean
	deactivateStack(final OreDetector detector, final ItemStack stack)
	{
		if (isDetectorStackOn(detector, stack))
		{
			final ItemMeta im = stack.getItemMeta();
			im.setLore(OreDetectorTemplate.Strings.offList);
			stack.setItemMeta(im);
			return true;
		}
		return false;
	}



	/**
	 * Succeeds only from the off state and replaces the whole lore with the single on line; the
	 * edited meta is written back with setItemMeta so the stack reflects it.
	 */
	protected static boolean
	activateStack(final OreDetector detector, final ItemStack stack)
	{
		if (isDetectorStackOff(detector, stack))
		{
			final ItemMeta im = stack.getItemMeta();
			im.setLore(OreDetectorTemplate.Strings.onList);
			stack.setItemMeta(im);
			return true;
		}
		return false;
	}



	/**
	 * The state comes from the first lore line only. A stack with no lore, empty lore or any other
	 * first line counts as neither on nor off, so it can be neither activated nor deactivated.
	 */
	protected static boolean
	isDetectorStackOn(final OreDetector detector, final ItemStack stack)
	{
		if (isDetectorItem(detector, stack))
		{
			final ItemMeta im = stack.getItemMeta();
			if (im.hasLore())
			{
				final List<String> lore = im.getLore();
				if (lore.size() != 0)
					return OreDetectorTemplate.Strings.on.equals(lore.get(0))?true:false;
			}
		}
		return false;
	}



	protected static boolean
	isDetectorStackOff(final OreDetector detector, final ItemStack stack)
	{
		if (isDetectorItem(detector, stack))
		{
			final ItemMeta im = stack.getItemMeta();
			if (im.hasLore())
			{
				final List<String> lore = im.getLore();
				if (lore.size() != 0)
					return OreDetectorTemplate.Strings.off.equals(lore.get(0))?true:false;
			}
		}
		return false;
	}



}
