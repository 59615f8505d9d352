package nu.brivotra.obsidian.SaplingAssist;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.metadata.FixedMetadataValue;

public class SaplingReplanter
{
	/**
	 * Holds a System.nanoTime() value set when a sapling is replanted; read by the listener to
	 * time the protection window.
	 */
	public final String METAKEY_PROTECTION = "protTimestamp";		// Indicates time used to calculate if still in protection

	// -------------------------------------------------------------------
	// -------------------------------------------------------------------
	
	private final SaplingAssist m_plugin;

	// Starts the periodic cleanup of the replant queue
	public SaplingReplanter(SaplingAssist saInstance)
	{
		m_plugin = saInstance;
		SchedulePeriodicCleanup();
	}
	
	// -------------------------------------------------------------------
	// ----------------- Replanting Task Implementation ------------------
	// -------------------------------------------------------------------
	
	private List<ReplantTask> m_queuedReplants = new ArrayList<ReplantTask>();
	/**
	 * Kept so OnPluginDisable can cancel the repeating cleanup.
	 */
	private int m_cleanTaskId;		// ID of the repeating timed cleanup task
	
	/**
	 * Runs once on the main thread after the delay; it acts only while it is still in
	 * m_queuedReplants, so RunAllScheduledNow or the cleanup can make a later scheduled run do
	 * nothing.
	 */
	public class ReplantTask implements Runnable
	{
		public final SaplingReplanter m_replanter;
		public final byte m_data;
		public final Location m_location;
		public int m_taskId;
	
		public ReplantTask(SaplingReplanter sr, byte data, Location location)
		{
			m_replanter = sr;
			m_data = data;
			m_location = location;
		}
	
		public void run()
		{
			Replant();
		}
	
		public boolean Replant()
		{
			// Only replant if this task is still in the queue
			if (m_replanter.RemoveTask(this))
			{
				World w = m_location.getWorld();
				if (w != null)
				{
					// Check if the block is there to be replanted
					Block b = w.getBlockAt(m_location);
					if (b != null && b.isEmpty())
					{
						// Now check if the block is going to support growth
						m_location.setY(m_location.getY() - 1);	// Directly modifies the m_location
						Material subMaterial = w.getBlockAt(m_location).getType();
						if (subMaterial == Material.DIRT || subMaterial == Material.GRASS)
						{
							// And then we do the replanting! Yay!!
							b.setType(Material.SAPLING);
							// The log's data byte is applied unchanged to the sapling, so the
							// sapling takes the broken log's data value.
							b.setData(m_data, false);
							// The timestamp starts the break protection checked by the listener's
							// onBlockBreak.
							b.setMetadata(METAKEY_PROTECTION, new FixedMetadataValue(m_plugin, System.nanoTime()));	// Protect this new sapling
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	// -------------------------------------------------------------------
	
	private boolean RemoveTask(ReplantTask rt)
	{
		// Returns false if the task was already removed, which is how a repeated or stale run is
		// ignored.
		return m_queuedReplants.remove(rt);
	}

	// -------------------------------------------------------------------
	
	private void AddTask(ReplantTask rt)
	{
		m_queuedReplants.add(rt);
	}

	// -------------------------------------------------------------------
	
	public int ScheduleReplant(byte data, Location location, long delay)
	{
		// Create it
		ReplantTask rt = new ReplantTask(this, data, location);
		
		// Schedule it and store the task ID into it
		rt.m_taskId = m_plugin.getServer().getScheduler().scheduleSyncDelayedTask(m_plugin, rt, delay);
		
		// Then store it in the queue
		AddTask(rt);
		
		return rt.m_taskId;
	}
	
	// -------------------------------------------------------------------
	
	public int RunAllScheduledNow()
	{
		int replanted = 0;
		int size = m_queuedReplants.size();
		
		while (size > 0)
		{
			// Replant removes the task from the queue on its own, so the list normally shrinks
			// here.
			if (m_queuedReplants.get(0).Replant())
				replanted++;
			
			// If Replant did not shrink the list, remove the first task here so the loop ends
			int previousSize = size;
			size = m_queuedReplants.size();
			// Replant removed nothing, so the first entry is dropped by hand to guarantee
			// progress.
			if (size == previousSize)
			{
				// Need to manually remove the element before looping
				m_queuedReplants.remove(0);
				size--;
			}
		}
		return replanted;
	}

	// -------------------------------------------------------------------
	
	public int CheckAndCleanSchedule()
	{
		// Removes queued replants whose scheduler tasks are neither queued nor running
		
		int c = 0;
		for (int i = 0; i < m_queuedReplants.size(); )
		{
			int taskId = m_queuedReplants.get(i).m_taskId;
			// A task that is neither queued nor running has either finished or been cancelled
			// elsewhere, so its entry can never replant and would otherwise stay in the list.
			if (!m_plugin.getServer().getScheduler().isQueued(taskId) && !m_plugin.getServer().getScheduler().isCurrentlyRunning(taskId))
			{
				m_queuedReplants.remove(i);
				c++;
			}
			else
			{
				i++;
			}
		}
		return c;
	}

	// -------------------------------------------------------------------
	
	private void SchedulePeriodicCleanup()
	{
		// Creates a scheduled task to run the internal cleaner, first after 6000 ticks and then every 18000 ticks
		Runnable repeatingCleanup = new Runnable()
		{
			public void run()
			{
				CheckAndCleanSchedule();
			}
		};
		
	    // Store the task ID of the cleanup task
		m_cleanTaskId = m_plugin.getServer().getScheduler().scheduleSyncRepeatingTask(m_plugin, repeatingCleanup, 6000L, 18000L);
	}
	
	// -------------------------------------------------------------------
	
	public void OnPluginDisable()
	{
		// Cancels the repeating cleanup task
		m_plugin.getServer().getScheduler().cancelTask(m_cleanTaskId);
	}
}
