/*
 * Adds configured meat drops to dying entities and changes furnace and eating behaviour for named
 * meat, delegating every decision to an AnimalsDropMeatConfig. onEnable loads that config first,
 * then adds furnace recipes for rotten flesh and clownfish when their options are on, and only
 * then registers the listener. Each handler passes its event to the config and leaves events that
 * are already cancelled untouched.
 */
package nu.brivotra.obsidian.AnimalsDropMeat;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class AnimalsDropMeat extends JavaPlugin implements Listener {

	private AnimalsDropMeatConfig config;


	@Override
	public void onEnable() {
		// The config is loaded before the cooking flags below are read, because those flags are
		// filled in by loadConfig.
		this.config = new AnimalsDropMeatConfig();
		this.config.loadConfig(this, getServer().getConsoleSender(), true);

		// Vanilla cannot smelt rotten flesh or clownfish; these recipes let the furnace fire its
		// events for them, and handleCooking gives the result its name.
		if (AnimalsDropMeatConfig.CFGBools.ROTTEN_COOKING.value) {
			// The recipe's output is the same item, with 0 experience.
			getServer().addRecipe(new FurnaceRecipe(new ItemStack(Material.ROTTEN_FLESH), Material.ROTTEN_FLESH, 0));
		}
		if (AnimalsDropMeatConfig.CFGBools.CLOWN_COOKING.value && AnimalsDropMeatConfig.CFG.API_1_7_2.supported) {
			getServer().addRecipe(new FurnaceRecipe(new ItemStack(Material.RAW_FISH, 1, (short) 2), Material.RAW_FISH, 2));
		}

		getServer().getPluginManager().registerEvents(this, this);
	}


	@EventHandler(ignoreCancelled = true)
	public void onEntityDeath(final EntityDeathEvent event) {
		final LivingEntity entity = event.getEntity();
		// Entities that cannot age count as adults, so only a baby ageable gets the baby drop.
		final boolean isAdult = !(entity instanceof Ageable) || ((Ageable) entity).isAdult();
		// A burning entity asks for the cooked drop; null means nothing is configured for this
		// type.
		final List<ItemStack> drops = this.config.getDrop(event.getEntityType(), isAdult, entity.getFireTicks() > 0);
		if (drops != null) {
			event.getDrops().addAll(drops);
		}
	}


	@EventHandler(ignoreCancelled = true)
	public void onFurnaceSmelt(final FurnaceSmeltEvent event) {
		final ItemStack result = event.getResult();
		this.config.handleCooking(event.getSource(), result, event);
		// handleCooking changes the result item passed to it, and writing it back here makes the
		// furnace use the changed item.
		event.setResult(result);
	}


	@EventHandler(ignoreCancelled = true)
	public void onFurnaceBurn(final FurnaceBurnEvent event) {
		this.config.handleBurning(this, event);
	}


	@EventHandler(ignoreCancelled = true)
	public void onPlayerItemConsume(final PlayerItemConsumeEvent event) {
		this.config.handleConsume(this, event);
	}

}
