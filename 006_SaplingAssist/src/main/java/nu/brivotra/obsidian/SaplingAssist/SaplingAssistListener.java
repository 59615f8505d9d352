package nu.brivotra.obsidian.SaplingAssist;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

// The main work of the plugin is in the inner implementation of this event listener.
public class SaplingAssistListener implements Listener
{
	/**
	 * Metadata key shared by onBlockPlace and onBlockBreak; logs carrying it are never replanted.
	 */
	public final String METAKEY_PLAYERPLACED = "playerPlaced";			// Indicates block was placed by a player
	
	// -------------------------------------------------------------------
	// -------------------------------------------------------------------
	
	private final SaplingAssist m_plugin;
	private final SaplingReplanter m_replanter;
	
	// -------------------------------------------------------------------
	
	public SaplingAssistListener(SaplingAssist saInstance, SaplingReplanter sr)
	{
		m_plugin = saInstance;
		m_replanter = sr;
	}
	
	// -------------------------------------------------------------------
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event)
	{
		// Gather information on the broken block
		Block block = event.getBlock();
		
		// Only logs not marked by onBlockPlace are considered, so logs a player built with do not
		// yield saplings.
		if (block.getType() == Material.LOG && !block.hasMetadata(METAKEY_PLAYERPLACED))
		{
			// A log not placed by a player was destroyed, so check if a sapling should be replanted
			
			// Does it have dirt below it?
			Location logLocation = block.getLocation();
			// Cloned so lowering Y does not move logLocation, which is still passed to the
			// replanter.
			Location groundLocation = logLocation.clone();
			groundLocation.setY(groundLocation.getY() - 1);
			Material gMat = groundLocation.getBlock().getType();
			if (gMat == Material.DIRT || gMat == Material.GRASS)
			{
				// First, who is the player that destroyed the block?
				Player player = event.getPlayer();
				String pName = player.getName();
				String wName = groundLocation.getWorld().getName();
				
				// Check if the player is allowing this plugin to do anything to them
				if (m_plugin.getSettingAssist(pName, wName, player.getGameMode()).m_data)
				{
					// Determine if we have a chance to actually replant
					int chance = m_plugin.getSettingNumber(pName, wName, player.getGameMode(), SaplingAssist.CEnum.CHANCE).m_data;
					
					// nextInt(100) yields 0-99, so the chance is a percentage
					if (chance == 100 || chance > new Random().nextInt(100))
					{
						// Then get the sapling to plant and when
						byte data = block.getData();
						SaplingAssist.SettingReply<Integer> reply = m_plugin.getSettingNumber(pName, wName, player.getGameMode(), SaplingAssist.CEnum.DELAY);
						// 20 ticks per second, so a delay setting of 3 becomes 60 ticks.
						long delay = reply.m_data * 20L;	// Converts seconds to ticks
						
						// And schedule it...
						m_replanter.ScheduleReplant(data, logLocation, delay);	// Things are actually done inside here!
					}
				}
			}
		}
		else if (block.getType() == Material.SAPLING)
		{
			// A protected sapling cannot be broken.
			// But if the protection has expired, we need to clear it in case the sapling grows again.
			
			MetadataValue mDatum = getProtectionDataHelper(block);
			if (mDatum != null)
			{
				// The value is the System.nanoTime() stored by ReplantTask.Replant, so it is only
				// comparable with nanoTime from the same running JVM.
				long plantTime = mDatum.asLong();
				final long ONE_SECOND_NANO = 1000000000;
				final long PROTECTION_TIME_NANO = 30 * ONE_SECOND_NANO;
				
				long nano = System.nanoTime();
				// Subtracting before comparing keeps the check correct even if nanoTime wraps; for
				// example 10 s after planting gives 10e9 < 30e9, so still protected.
				if (nano - plantTime < PROTECTION_TIME_NANO)
				{
					// The sapling is still protected so cancel this block break event
					event.setCancelled(true);
					
					// But also inform the player that they should stop and give them feedback
					Player player = event.getPlayer();
					player.sendMessage(SaplingAssist.s_BREAK_DENIED);
					Location location = block.getLocation();
					// Sound is played at the sapling's location rather than at the player's.
					player.playSound(location, m_plugin.m_sndBreakDenied, m_plugin.m_volBreakDenied, m_plugin.m_pitBreakDenied);
				}
				else
				{
					// The protection has expired, so clear the metadata
					block.removeMetadata(m_replanter.METAKEY_PROTECTION, m_plugin);
				}
			}
		}
	}
	
	// -------------------------------------------------------------------
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event)
	{
		Block block = event.getBlock();
		if (block.getType() == Material.LOG)
		{
			// Simply mark all player placed logs to not replant them later
			block.setMetadata(METAKEY_PLAYERPLACED, new FixedMetadataValue(m_plugin, true));
		}
	}
	
	// -------------------------------------------------------------------
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStructureGrowEvent(StructureGrowEvent event)
	{
		// A tree has grown from a sapling, so remove the protection metadata
		Block block = event.getLocation().getBlock();	// Asks for the base block of the tree
		// The grow event location is the sapling's block, where Replant stored the protection
		// metadata.
		block.removeMetadata(m_replanter.METAKEY_PROTECTION, m_plugin);
	}

	// -------------------------------------------------------------------
	// -----------------------  Internal Helpers  ------------------------
	// -------------------------------------------------------------------
	
	private MetadataValue getProtectionDataHelper(Block block)
	{
		// Tries to find a protection metadata from this plugin
		
		if (block == null)
			return null;
		
		// Get all metadata
		List<MetadataValue> dlist = block.getMetadata(m_replanter.METAKEY_PROTECTION);
		
		// Count check
		if (dlist != null && dlist.size() != 0)
		{
			// Check for the right owning plugin
			if (dlist.size() == 1)
			{
				// With a single entry, only a value owned by this plugin counts; other plugins may
				// attach data under the same key name.
				MetadataValue mv = dlist.get(0);
				if (mv.getOwningPlugin() == m_plugin)
					return mv;
				else
					return null;
			}
			else
			{
				// Search from the end of the list
				for (int i = dlist.size() - 1; i >= 0; i--)
				{
					// Scanning from the end returns the last entry this plugin added when several
					// plugins share the key.
					MetadataValue mv = dlist.get(i);
					if (mv.getOwningPlugin() == m_plugin)
						return mv;
				}
				return null;
			}
		}
		else
			return null;
	}
}
