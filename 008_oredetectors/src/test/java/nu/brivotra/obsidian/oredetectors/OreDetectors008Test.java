/*
 * Runs the oredetectors plugin with a config.yml written just before each start. The tests cover
 * permission defaults for crafting and use, blip scaling with async debug output, and the events
 * that switch a detector off. start(config) writes the given text to
 * plugins/OreDetectors/config.yml and then loads and enables the plugin, so each test picks its
 * own settings. run() joins the output of several lines into one list.
 */
package nu.brivotra.obsidian.oredetectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs 008's jar (the tests run after it is made, with it in place of the class folders). */
class OreDetectors008Test {
    @TempDir
    Path dir;

    private StandInServer start(String config) throws Exception {
        Path data = dir.resolve("plugins/OreDetectors");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), config);
        File jar = new File(OreDetectors.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The test fails at once if the classes were loaded from anything but that jar.
        assertEquals("008_oredetectors.jar", jar.getName());
        StandInServer server = new StandInServer(dir.toFile());
        server.load(jar);
        server.enableAll();
        return server;
    }

    private static List<String> run(StandInServer s, String... lines) {
        List<String> out = new ArrayList<String>();
        for (String line : lines) {
            out.addAll(s.run(line));
        }
        return out;
    }

    private static String craft(String player, String i) {
        return "craft " + player + " -," + i + ",- " + i + ",WATCH," + i + " -," + i + ",-";
    }

    @Test
    void craftingNeedsAViewerWhoMayCraft() throws Exception {
        // With craft limited to ops by default, non-op bob crafts nothing.
        StandInServer s = start("permissionDefault:\n  craft: op\n");
        run(s, "join alice op", "join bob");
        assertEquals("[server] alice crafted 1 x WATCH \"Iron Detector\" [[OFF]]", s.run(craft("alice", "IRON_ORE")).get(0));
        assertEquals(List.of("[server] bob crafted nothing"), s.run(craft("bob", "IRON_ORE")));
    }

    @Test
    void rightClickTogglesWholeStackAndDenies() throws Exception {
        StandInServer s = start("permissionDefault:\n  use: op\n");
        // alice crafts twice, so her held slot holds a stack of 2 detectors.
        run(s, "join alice op", "join bob", craft("alice", "GOLD_ORE"), craft("alice", "GOLD_ORE"), craft("bob", "GOLD_ORE"));
        // 008's OreDetector switches the whole stack on; 009's would split one off
        assertEquals(List.of("[alice] Gold Detector activated", "[alice] sound NOTE_STICKS 0.6 1.0 at 0.50 64.00 0.50"),
                s.run("click alice"));
        // Both detectors in the stack are shown ON after one click.
        assertEquals(List.of("[server] alice slot 0 (held): 2 x WATCH \"Gold Detector\" [[ON]]"), s.run("inv alice"));
        assertEquals("[alice] Gold Detector deactivated", s.run("click alice").get(0));
        List<String> denied = s.run("click bob");
        // Use is limited to ops, so non-op bob gets a denial text and an anvil sound instead of a
        // toggle.
        assertTrue(denied.get(0).startsWith("[bob] The strange metal device in your hand"), denied.get(0));
        assertEquals("[bob] sound ANVIL_USE 0.19 2.0 at 0.50 64.00 0.50", denied.get(1));
    }

    @Test
    void blipsScaledWithAsyncDelayMessage() throws Exception {
        // blipScale 100 divides the score before it picks a sound level, and asyncTicks turns on
        // the async-delay debug line.
        StandInServer s = start("advanced:\n  blipScale: 100\ndebug:\n  asyncTicks: true\n");
        run(s, "join alice", "setblock 0 64 0 DIAMOND_ORE", "setblock 2 65 1 DIAMOND_ORE", craft("alice", "DIAMOND"));
        assertTrue(s.run("click alice").contains("[alice] DEBUG: OD async delay: 0ns (0ms 0ticks)"));
        List<String> out = s.run("tick 50");
        // 1 for the player's own block, 1 / ((2 + 1) * 5 * 1.125) for the one in shell 2
        assertEquals("[alice] Diamond Detector-Blip: 1.059", out.get(0));
        assertEquals("[alice] sound NOTE_BASS_DRUM 0.5 0.7 at 0.50 64.00 0.50", out.get(1));
    }

    @Test
    void switchesOffOnWorldChangeDeathQuitBedAndDropSetsOff() throws Exception {
        // An empty config leaves every setting at its default.
        StandInServer s = start("");
        for (String p : new String[] { "alice", "bob", "carol" }) {
            run(s, "join " + p, craft(p, "IRON_ORE"));
        }
        String off = "[alice] Iron Detector deactivated";
        // Teleporting to another world, getting into a bed, dropping the item, dying and quitting
        // each switch the detector off; the dropped item itself shows OFF.
        assertTrue(run(s, "click alice", "tp alice 0 64 0 nether").contains(off));
        assertTrue(run(s, "click alice", "bed alice").contains(off));
        assertTrue(run(s, "click alice", "drop alice").contains("[server] alice dropped 1 x WATCH \"Iron Detector\" [[OFF]]"));
        assertTrue(run(s, "click bob", "die bob").contains("[bob] Iron Detector deactivated"));
        assertTrue(run(s, "click carol", "quit carol").contains("[carol] Iron Detector deactivated"));
    }
}
