/*
 * Describes one kind of ore detector: its display name, crafting recipe, the single material it
 * detects, its search range and its craft and use permissions. Crafted items are the detector
 * material carrying this name, and they start with the off lore. toggleOnPlayer switches held
 * items on and off through OreDetector and its per-player map. computeDetectionScore, called from
 * OreDetector's async run, counts matching blocks shell by shell around a block, weighting nearer
 * shells more.
 */
package nu.brivotra.obsidian.oredetectors;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.brivotra.obsidian.aztb.bukkit.recipes.v2_0.RecipeHelper;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public class OreDetectorTemplate
{
	public static final Material DETECTOR_MATERIAL = Material.WATCH;
	
	/**
	 * Permission nodes join these parts around a name, so pName iron gives
	 * oredetectors.detector.iron.craft, and the star forms cover every detector.
	 */
	protected static final String permissionDetector = "oredetectors.detector.";
	protected static final String permissionCraft = ".craft";
	protected static final String permissionUse = ".use";
	
	protected static final String pCraftAll = permissionDetector+"*"+permissionCraft;
	protected static final String pUseAll = permissionDetector+"*"+permissionUse;
	
	public static String getCraftAllPermission()
	{ return OreDetectorTemplate.pCraftAll; }
	
	public static String getUseAllPermission()
	{ return OreDetectorTemplate.pUseAll; }
	
	/**
	 * The result is one named detector item; the shape puts the detector material in the centre
	 * and recipeMaterial on the four edge-middle cells of the grid.
	 */
	protected static ShapedRecipe createDetectorRecipe( final MaterialData recipeMaterial, final String detectorName )
	{
		final ItemStack is = new ItemStack(DETECTOR_MATERIAL);
		// A fresh ItemStack may have no meta, so the item factory supplies one for the material.
		final ItemMeta im = (is.hasItemMeta() ? is.getItemMeta() : Bukkit.getItemFactory().getItemMeta(DETECTOR_MATERIAL));
		im.setDisplayName(detectorName);
		is.setItemMeta(im);
		final ShapedRecipe recipe = new ShapedRecipe(is);
		recipe.shape(" b ", "bab", " b ");
		recipe.setIngredient('a', DETECTOR_MATERIAL);
		recipe.setIngredient('b', recipeMaterial);
		return recipe;
	}
	
	protected final String name;
	protected final MaterialData recipeMaterial;
	protected final Material detectionMaterial;
	protected final int detectionRange;
	protected final ShapedRecipe recipe;
	protected Permission pCraft;
	protected Permission pUse;
	
	protected OreDetectorTemplate( final Logger logger, final String name, final MaterialData recipeMaterial, final Material detectionMaterial,
			final int detectionRange, final String pName, final PermissionDefault pDefC, final PermissionDefault pDefU )
	{
		this.name = name;
		this.recipeMaterial = recipeMaterial;
		this.detectionMaterial = detectionMaterial;
		// The range goes through ByteOffset.ensureValidRadius, and a warning is logged whenever
		// that changed it.
		this.detectionRange = ByteOffset.ensureValidRadius(detectionRange);
		this.recipe = createDetectorRecipe(recipeMaterial,name);
		if( detectionRange != this.detectionRange )
			logger.log(Level.WARNING,"Tried to create an OreDetectorTemplate with illegal range! ODT created but range was clamped from "+detectionRange+" to "+this.detectionRange);
		
		final String pcd = OD_Language.Strings.Plugin.OreDetect.pdCraft.getStr();
		final String pud = OD_Language.Strings.Plugin.OreDetect.pdUse.getStr();
		
		// Each description is the localized prefix followed by the detector name.
		pCraft = new Permission( permissionDetector+pName+permissionCraft, pcd+name, pDefC );
		pUse = new Permission( permissionDetector+pName+permissionUse, pud+name, pDefU );
	}
	protected OreDetector createDetector( final OreDetectors plugin )
	{ return new OreDetector( plugin, this ); }
	
	/**
	 * Names the stack and sets the off lore in place, returning the same stack.
	 */
	protected ItemStack setItemMeta( final ItemStack is )
	{
		final ItemMeta im = (is.hasItemMeta() ? is.getItemMeta() : Bukkit.getItemFactory().getItemMeta(is.getType()));
		im.setDisplayName(name);
		im.setLore(OD_Language.Strings.Ingame.off.list);
		is.setItemMeta(im);
		return is;
	}
	
	public String getName() { return name; }
	
	public Recipe getRecipe() { return recipe; }
	
	/**
	 * With no tracked detector a new one starts. For the same template the active item is switched
	 * off, and if it sat in another slot than the held one the held stack is activated instead:
	 * active in slot 2 while holding slot 5 moves it to slot 5, while toggling the held active
	 * item just turns it off. A different template starts a new detector, which replaces and stops
	 * the old one.
	 */
	public void toggleOnPlayer( final OreDetectors plugin, final Player player, final ItemStack hands )
	{
		OreDetector od = OreDetector.getODFromPlayer(player);
		if( od == null ) {
			od = createDetector(plugin);
			od.activateDetector(player,hands);
			return;
		}
		if( od.template == this ) {
			// removeFromTracking is false so the map entry stays and the reactivation below can
			// reuse it without tracking again.
			final int oldSlot = od.deactivateDetector(false);
			final int handSlot = player.getInventory().getHeldItemSlot();
			if( oldSlot != handSlot )
				od.activateDetector(player,hands,false);
		} else {
			od = createDetector(plugin);
			od.activateDetector(player,hands);
		}
		od.updateInventory();
	}
	
	public ItemStack tryCrafting( final RecipeHelper recipeHelper, final ShapedRecipe tempRecipe )
	{
		// Only an ingredient match gives a result: the crafted stack with name and off lore;
		// otherwise null.
		if( recipeHelper.ingredientsMatchS( tempRecipe, recipe ) )
			return setItemMeta(tempRecipe.getResult());
		return null;
	}
	
	/**
	 * A null viewer list is allowed; otherwise one viewer holding the craft permission is enough.
	 */
	public boolean canCraft( final List<HumanEntity> viewerList )
	{
		if( viewerList == null ) return true;
		for( final HumanEntity viewer : viewerList ) {
			if( viewer.hasPermission(pCraft) ) return true;
		}
		return false;
	}
	
	public boolean canUse( final Player player )
	{ return player.hasPermission(pUse); }
	
	public void feedback_NoPermission( final Player player )
	{
		player.sendMessage(OD_Config.ChatColors.DENY_USE.getChatColor() + OD_Language.Strings.Ingame.denyUse.getStr());
		if( OD_Config.Bools.DENY_USE_SOUND_ENABLED.getBool() )
			player.playSound(player.getLocation(), Sound.ANVIL_USE, 0.19f, 2.0f);
	}
	
	public void feedback_AutoSplitFail( final Player player )
	{
		player.sendMessage(OD_Config.ChatColors.STACK_SPLIT_FAIL.getChatColor() + OD_Language.Strings.Ingame.splitFail.getStr());
		if( OD_Config.Bools.SPLIT_FAIL_SOUND_ENABLED.getBool() )
			player.playSound(player.getLocation(), Sound.CHICKEN_EGG_POP, 0.16f, 2.0f);
	}
	
	public void feedback_AutoSplitSuccess( final Player player )
	{
		player.sendMessage(OD_Config.ChatColors.STACK_SPLIT_SUCCEESS.getChatColor() + OD_Language.Strings.Ingame.splitSuccess.getStr());
		if( OD_Config.Bools.SPLIT_SUCCESS_SOUND_ENABLED.getBool() )
			player.playSound(player.getLocation(), Sound.BAT_TAKEOFF, 0.16f, 1.72f);
	}

	public float computeDetectionScore(final Block b) {
		int radius = this.detectionRange;
		// The centre block alone counts a full 1.0.
		float score = isDetectionMaterial(b.getType()) ? 1.0f : 0.0f;
		World w = b.getWorld();
		final int x0 = b.getX();
		final int y0 = b.getY();
		final int z0 = b.getZ();
		
		// Prepares ByteOffset.offsets for this radius; the loop below reads one list per shell r
		// from 0 to radius.
		ByteOffset.computeOffsets(radius);
		
		for (int r = 0; r <= radius; r++) {
			int matches = 0;
			// Each offset is mirrored into all eight octants. A zero component mirrors onto the
			// same block, which is probed once.
			for (ByteOffset offset : ByteOffset.offsets.get(r)) {
				// Offset (1,0,2) probes four blocks, x and z each with both signs, as the y
				// mirrors are skipped.
				int x, y, z;
				x = offset.x;
				y = offset.y;
				z = offset.z;
				if (this.isDetectionMaterial(w.getBlockAt(x0+x, y0+y, z0+z)
						.getType())) {
					matches++;
				}
				if (z != 0 && this.isDetectionMaterial(w.getBlockAt(x0+x, y0+y, z0-z)
						.getType())) {
					matches++;
				}
				if (y != 0 && this.isDetectionMaterial(w.getBlockAt(x0+x, y0-y, z0+z)
						.getType())) {
					matches++;
				}
				if (y != 0 && z != 0 && this.isDetectionMaterial(w.getBlockAt(x0+x, y0-y, z0-z)
						.getType())) {
					matches++;
				}
				if (x != 0 && this.isDetectionMaterial(w.getBlockAt(x0-x, y0+y, z0+z)
						.getType())) {
					matches++;
				}
				if (x != 0 && z != 0 && this.isDetectionMaterial(w.getBlockAt(x0-x, y0+y, z0-z)
						.getType())) {
					matches++;
				}
				if (x != 0 && y != 0 && this.isDetectionMaterial(w.getBlockAt(x0-x, y0-y, z0+z)
						.getType())) {
					matches++;
				}
				if (x != 0 && y != 0 && z != 0 && this.isDetectionMaterial(w.getBlockAt(x0-x, y0-y, z0-z)
						.getType())) {
					matches++;
				}
			}
			// Nearer shells weigh more. With radius 8, matches on shell 1 are divided by 18 and on
			// shell 3 by 36.
			float denominator = (float) (r + 1) * (float) radius * 1.125f;
			if (matches > 0) { // with radius 0 the denominator is 0
				score += matches / denominator;
			}
		}
		return score;
	}

	/**
	 * Only the material is compared, so any block of that material counts whatever its data value.
	 */
	public boolean isDetectionMaterial(Material material) {
		if (material == this.detectionMaterial) {
			return true;
		} else {
			return false;
		}
	}
}
