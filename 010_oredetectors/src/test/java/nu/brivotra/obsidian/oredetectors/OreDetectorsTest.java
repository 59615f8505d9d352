/*
 * Tests that drive the plugin through a StandInServer and also reach Bukkit objects directly:
 * crafting, toggling by right click, blip rate and strength against nearby ore, switching off when
 * the detector leaves the hotbar and cursor, and unit checks of OreDetector.computeOffsets and
 * scoreToBlipData. start writes no config, so every setting keeps its default, and it joins alice,
 * so each case begins with one player. blips builds a fresh server per call, so ore placed for one
 * case never reaches another.
 */
package nu.brivotra.obsidian.oredetectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nu.brivotra.obsidian.oredetectors.OreDetector.BlipEnum;
import standin.StandInServer;

class OreDetectorsTest {
    @TempDir
    Path dir;

    private StandInServer start() throws Exception {
        StandInServer server = new StandInServer(dir.toFile());
        server.load(new File(OreDetectors.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enableAll();
        server.run("join alice");
        return server;
    }

    /** A craft line: four of the ingredient around a watch. */
    private static String craft(String ingredient) {
        String i = ingredient;
        // Like the other craft helpers, but the crafting player is always alice.
        return "craft alice -," + i + ",- " + i + ",WATCH," + i + " -," + i + ",-";
    }

    @Test
    void craftingGivesNamedDetectorsOff() throws Exception {
        StandInServer s = start();
        assertEquals("[server] alice crafted 1 x WATCH \"Redstone Detector\" [[OFF]]", s.run(craft("REDSTONE")).get(0));
        // the game's own watch recipe, the same shape, is left alone
        ShapedRecipe watch = new ShapedRecipe(new ItemStack(Material.WATCH)).shape(" g ", "grg", " g ");
        s.addRecipe(watch.setIngredient('g', Material.GOLD_INGOT).setIngredient('r', Material.REDSTONE));
        assertEquals("[server] alice crafted 1 x WATCH",
                s.run("craft alice -,GOLD_INGOT,- GOLD_INGOT,REDSTONE,GOLD_INGOT -,GOLD_INGOT,-").get(0));
    }

    @Test
    void rightClickTogglesExceptOnNoClickBlocks() throws Exception {
        StandInServer s = start();
        s.run(craft("REDSTONE"));
        assertEquals(List.of("[alice] Redstone Detector activated", "[alice] sound NOTE_STICKS 0.6 1.0 at 0.50 64.00 0.50"),
                s.run("click alice"));
        assertEquals("[server] alice slot 0 (held): 1 x WATCH \"Redstone Detector\" [[ON]]", s.run("inv alice").get(0));
        s.run("setblock 2 64 0 CHEST");
        // Clicking a chest gives no output: the detector is neither toggled nor sounded.
        assertEquals(List.of(), s.run("click alice 2 64 0"));
        // Clicking the block below the chest does toggle, here switching off.
        assertEquals(List.of("[alice] Redstone Detector deactivated", "[alice] sound NOTE_STICKS 0.5 0.8 at 0.50 64.00 0.50"),
                s.run("click alice 2 63 0"));
        assertEquals("[server] alice slot 0 (held): 1 x WATCH \"Redstone Detector\" [[OFF]]", s.run("inv alice").get(0));
    }

    /** After switching on an Iron Detector with iron ore at the places given: 200 ticks' blips. */
    private List<String> blips(String... ores) throws Exception {
        StandInServer s = start();
        s.run(craft("IRON_ORE"));
        for (String at : ores) {
            s.run("setblock " + at + " IRON_ORE");
        }
        s.run("click alice");
        List<String> out = s.run("tick 200");
        // Worked: each blip yields a text line and a sound line, so out.size() / 2 is the number
        // of blips in 200 ticks; out.get(0) and out.get(1) are the first blip and its sound.
        return List.of(out.size() / 2 + " x " + out.get(0), out.get(1));
    }

    @Test
    void blipsFasterAndHigherNearMoreOre() throws Exception {
        // With no ore the score is 0 and only 2 blips come in 200 ticks.
        assertEquals(List.of("2 x [alice] Iron Detector-Blip: 0.000", "[alice] sound NOTE_BASS_DRUM 0.38 0.5 at 0.50 64.00 0.50"),
                blips());
        // ore on the player's axes is counted once
        assertEquals(List.of("2 x [alice] Iron Detector-Blip: 0.025", "[alice] sound NOTE_BASS_DRUM 0.5 0.7 at 0.50 64.00 0.50"),
                blips("4 64 0"));
        // Three ores raise the score to 0.116 and give 3 blips, with a louder, higher sound.
        assertEquals(List.of("3 x [alice] Iron Detector-Blip: 0.116", "[alice] sound NOTE_BASS_DRUM 0.55 0.9 at 0.50 64.00 0.50"),
                blips("0 64 3", "2 64 0", "1 66 1"));
        // Ore in the player's own block gives a score of 1.000, 4 blips and the full 1.0 / 2.0
        // sound.
        assertEquals(List.of("4 x [alice] Iron Detector-Blip: 1.000", "[alice] sound NOTE_BASS_DRUM 1.0 2.0 at 0.50 64.00 0.50"),
                blips("0 64 0"));
    }

    @Test
    void stopsOutOfHotbarAndCursorOrOnQuit() throws Exception {
        StandInServer s = start();
        s.run(craft("IRON_ORE"));
        s.run("click alice");
        Player alice = s.player("alice");
        PlayerInventory inv = alice.getInventory();
        // Moved onto the cursor through the inventory API, without a click; on the cursor it must
        // keep blipping.
        alice.setItemOnCursor(inv.getItem(0));
        inv.setItem(0, null);
        assertTrue(s.run("tick 60").contains("[alice] Iron Detector-Blip: 0.000"));
        // Now in slot 20, outside the hotbar, with nothing on the cursor, so it must switch off
        // within the next 100 ticks.
        inv.setItem(20, alice.getItemOnCursor());
        alice.setItemOnCursor(null);
        assertEquals(List.of("[alice] Iron Detector deactivated", "[alice] sound NOTE_STICKS 0.5 0.8 at 0.50 64.00 0.50"),
                s.run("tick 100"));
        assertEquals(List.of("[server] alice slot 20: 1 x WATCH \"Iron Detector\" [[OFF]]"), s.run("inv alice"));

        inv.setItem(0, inv.getItem(20));
        s.run("click alice");
        // On quit the only line is the server's notice that the player left, and no blips follow
        // in the next 200 ticks.
        assertEquals(List.of("[server] alice left"), s.run("quit alice"));
        assertEquals(List.of(), s.run("tick 200"));
    }

    @Test
    void offsetsGrownFromASmallerRadiusHoldEveryShell() {
        // offsets is a static cache shared by every caller, so it is reset here to make both
        // computations start empty.
        OreDetector.offsets = new ArrayList<>();
        OreDetector.computeOffsets(7);
        List<Integer> atOnce = OreDetector.offsets.stream().map(List::size).toList();
        OreDetector.offsets = new ArrayList<>();
        OreDetector.computeOffsets(5);
        // Growing from 5 to 7 keeps shells 0 to 5 and adds 6 and 7; each shell must then hold as
        // many offsets as when 7 is computed at once.
        OreDetector.computeOffsets(7);
        assertEquals(atOnce, OreDetector.offsets.stream().map(List::size).toList());
    }

    @Test
    void scoreToBlipMapping() {
        float[] scores = { 0, 0.03f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.75f, 2 };
        for (int i = 0; i < scores.length; i++) {
            // Worked: scores 0 to 0.7 map to BlipEnum values 0 to 8, and both 0.75 and 2 map to
            // value 9, so any score from 0.75 up shares the top blip.
            assertEquals(BlipEnum.values()[Math.min(i, 9)], OreDetector.scoreToBlipData(scores[i]), "score " + scores[i]);
        }
    }
}
