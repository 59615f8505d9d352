/*
 * End-to-end tests that drive the plugin through a StandInServer with text commands (join, craft,
 * click, tick, inv, perm, and others) and check the transcript lines each command returns. start
 * optionally writes a config.yml under plugins/OreDetectors in the temporary directory, then loads
 * the plugin from the location its classes came from and enables it. run concatenates the output
 * of several commands in order. The cases cover first-start files and edited language strings,
 * permissions, toggling and stack splitting, blip strength against blipScale, switching off on
 * various events, repair of language files and config defaults. Language strings live in statics
 * shared across tests, so a test that edits them puts them back.
 */
package nu.brivotra.obsidian.oredetectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class OreDetectorsTest {
    /**
     * JUnit gives each test a fresh directory, so files written by one test never reach another;
     * only static state carries over.
     */
    @TempDir
    Path dir;

    private StandInServer start(String config) throws Exception {
        Path data = dir.resolve("plugins/OreDetectors");
        // With null nothing is written and the directory is not created, so the plugin starts as
        // on a first start.
        if (config != null) {
            Files.createDirectories(data);
            Files.writeString(data.resolve("config.yml"), config);
        }
        StandInServer server = new StandInServer(dir.toFile());
        // The plugin is loaded from the code source of OreDetectors, a classes folder or a jar,
        // turned into a File via its URI.
        server.load(new File(OreDetectors.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enableAll();
        return server;
    }

    /**
     * A command with no output adds nothing, so the list can be checked with contains regardless
     * of position.
     */
    private static List<String> run(StandInServer s, String... lines) {
        List<String> out = new ArrayList<String>();
        for (String line : lines) {
            out.addAll(s.run(line));
        }
        return out;
    }

    /** A craft line: four of the ingredient around a watch. */
    private static String craft(String player, String i) {
        // Worked: craft("alice", "IRON_ORE") gives "craft alice -,IRON_ORE,-
        // IRON_ORE,WATCH,IRON_ORE -,IRON_ORE,-", three space-separated rows of three
        // comma-separated cells, with the watch in the centre.
        return "craft " + player + " -," + i + ",- " + i + ",WATCH," + i + " -," + i + ",-";
    }

    @Test
    void firstStartWritesFilesAndEditedStringsAreUsed() throws Exception {
        Path data = dir.resolve("plugins/OreDetectors");
        // A start with no files present must write both language files and config.yml.
        start(null).stop();
        for (String f : new String[] { "lang.plugin.yml", "lang.ingame.yml", "config.yml" }) {
            assertTrue(Files.exists(data.resolve(f)), f);
        }
        Path ingame = data.resolve("lang.ingame.yml");
        // Replaces the quoted active-lore string, so the next start must read the edited file
        // rather than its built-in text.
        Files.writeString(ingame, Files.readString(ingame).replace("'[ON]'", "'<AN>'"));
        StandInServer s = start(null);
        s.run("join alice");
        run(s, craft("alice", "IRON_ORE"), "click alice");
        // One click switches the held detector on, so its lore shows the edited string.
        assertEquals("[server] alice slot 0 (held): 1 x WATCH \"Iron Detector\" [<AN>]", s.run("inv alice").get(0));
        s.stop();
        // the strings are held in statics shared by the tests: set [ON] back
        Files.writeString(ingame, Files.readString(ingame).replace("'<AN>'", "'[ON]'"));
        // This restart rereads the restored file, putting [ON] back into the shared statics before
        // later tests run.
        start(null).stop();
    }

    @Test
    void craftingAndUseNeedAPermissionOrOneForAllDetectors() throws Exception {
        // Both defaults are false, so only explicitly granted nodes allow crafting or use.
        StandInServer s = start("permissionDefault:\n  craft: false\n  use: false\n");
        // bob's second node matches none of the registered permissions, so it must grant nothing:
        // he may craft iron only.
        run(s, "join alice", "join bob", "perm alice oredetectors.detector.*.use", "perm bob oredetectors.detector.iron.craft",
                "perm bob oredetectors.detector.*.kraft");
        // Granting a parent reports its description, built from the language strings.
        assertEquals(List.of("[server] alice granted oredetectors.detector.*.craft: Allows crafting of ALL ore-detectors!"),
                s.run("perm alice oredetectors.detector.*.craft"));
        // alice holds only the two parent nodes, yet she can craft and use a diamond detector,
        // because the parents list each detector's node as a child.
        assertEquals("[server] alice crafted 1 x WATCH \"Diamond Detector\" [[OFF]]", s.run(craft("alice", "DIAMOND")).get(0));
        assertEquals("[alice] Diamond Detector activated", s.run("click alice").get(0));
        assertEquals("[server] bob crafted 1 x WATCH \"Iron Detector\" [[OFF]]", s.run(craft("bob", "IRON_ORE")).get(0));
        // Without the diamond craft node the grid yields nothing.
        assertEquals(List.of("[server] bob crafted nothing"), s.run(craft("bob", "DIAMOND")));
        // bob has no use node, so a click gives the denial text instead of switching on.
        assertTrue(s.run("click bob").get(0).startsWith("[bob] The strange metal device in your hand"));
    }

    @Test
    void rightClickTogglesDeniesAndSplits() throws Exception {
        // Craft keeps its default of true; use defaults to op, so alice (joined as op) may use
        // detectors and bob may not.
        StandInServer s = start("permissionDefault:\n  use: op\n");
        // alice's two gold detectors stack into one held stack of two, which the next click must
        // split.
        run(s, "join alice op", "join bob", craft("alice", "GOLD_ORE"), craft("alice", "GOLD_ORE"), craft("bob", "GOLD_ORE"));
        // Clicking a stack of two splits one off: a message and sound for the split, then the held
        // one is switched on with its own sound.
        assertEquals(List.of(
                "[alice] Activating all those devices at once would be a great waste! You pick out one and put the others back in your pocket.",
                "[alice] sound BAT_TAKEOFF 0.16 1.72 at 0.50 64.00 0.50",
                "[alice] Gold Detector activated",
                "[alice] sound NOTE_STICKS 0.6 1.0 at 0.50 64.00 0.50"), s.run("click alice"));
        // The split-off detector lands in slot 1, still off.
        assertEquals(List.of("[server] alice slot 0 (held): 1 x WATCH \"Gold Detector\" [[ON]]",
                "[server] alice slot 1: 1 x WATCH \"Gold Detector\" [[OFF]]"), s.run("inv alice"));
        // The second click switches off, with a quieter, lower-pitched sound than switching on.
        assertEquals(List.of("[alice] Gold Detector deactivated", "[alice] sound NOTE_STICKS 0.5 0.8 at 0.50 64.00 0.50"),
                s.run("click alice"));
        List<String> denied = s.run("click bob");
        assertTrue(denied.get(0).startsWith("[bob] The strange metal device in your hand"), denied.get(0));
        // A denial is a message followed by an ANVIL_USE sound.
        assertEquals("[bob] sound ANVIL_USE 0.19 2.0 at 0.50 64.00 0.50", denied.get(1));
        // a full inventory leaves no room to split a stack off
        run(s, "tp alice 0 64 0", craft("alice", "GOLD_ORE"), "give alice STONE 2176");
        assertEquals("[alice] Your hands and pockets are too full to handle this device. There simply isn't enough room!",
                s.run("click alice").get(0));
    }

    @Test
    void blipsByOreNearnessScaledByBlipScale() throws Exception {
        // Runs once with the default blipScale of 0.75 and once with 100.
        for (String config : new String[] { null, "advanced:\n  blipScale: 100\n" }) {
            StandInServer s = start(config);
            // 1 for the player's own block, 1 / ((2 + 1) * 5 * 1.125) for the one in shell 2
            run(s, "join alice", "setblock 0 64 0 DIAMOND_ORE", "setblock 2 65 1 DIAMOND_ORE", craft("alice", "DIAMOND"), "click alice");
            // 50 ticks are enough for at least one blip; only the first blip and its sound are
            // checked.
            List<String> out = s.run("tick 50");
            // Worked: 1 + 1 / 16.875 = 1.0593, printed as 1.059; the block at 2 65 1 is offset (2,
            // 1, 1) from the player, and sqrt(6) ≈ 2.45 puts it in shell 2. The printed score is
            // the same for both scales.
            assertEquals("[alice] Diamond Detector-Blip: 1.059", out.get(0));
            // With the default scale, 1.059 is past 0.75 and gives the loudest, highest sound;
            // against 100 the same score is small and gives the quiet 0.5 / 0.7 sound.
            assertEquals(config == null ? "[alice] sound NOTE_BASS_DRUM 1.0 2.0 at 0.50 64.00 0.50"
                    : "[alice] sound NOTE_BASS_DRUM 0.5 0.7 at 0.50 64.00 0.50", out.get(1));
            s.stop();
        }
    }

    @Test
    void switchesOffWhenTheTokenLeavesOrThePlayerGoes() throws Exception {
        StandInServer s = start(null);
        // Four players, each with an iron detector, because quitting, dying and stopping use up
        // one player each.
        for (String p : new String[] { "alice", "bob", "carol", "dave" }) {
            run(s, "join " + p, craft(p, "IRON_ORE"));
        }
        String off = "[alice] Iron Detector deactivated";
        // by a click: picked up from the hotbar (raw slot 36) and put down in slot 20
        assertTrue(run(s, "click alice", "invclick alice PICKUP_ALL 36", "invclick alice PLACE_ALL 20").contains(off));
        // by a drag onto slot 12
        run(s, "invclick alice PICKUP_ALL 20", "invclick alice PLACE_ALL 36");
        assertTrue(run(s, "click alice", "invclick alice PICKUP_ALL 36", "drag alice 12").contains(off));
        // After the drag the detector sits in slot 12 and is already off.
        assertTrue(s.run("inv alice").contains("[server] alice slot 12: 1 x WATCH \"Iron Detector\" [[OFF]]"));
        // Back to raw slot 36, the held slot 0, so the next click can switch it on again.
        run(s, "invclick alice PICKUP_ALL 12", "invclick alice PLACE_ALL 36");
        // Changing to another world switches the detector off.
        assertTrue(run(s, "click alice", "tp alice 0 64 0 nether").contains(off));
        assertTrue(run(s, "click alice", "bed alice").contains(off));
        // Dropping gives an item that is already off, but sends the player no deactivated message.
        List<String> dropped = run(s, "click alice", "drop alice");
        assertTrue(dropped.contains("[server] alice dropped 1 x WATCH \"Iron Detector\" [[OFF]]"));
        assertFalse(dropped.contains(off));
        assertTrue(run(s, "click bob", "die bob").contains("[bob] Iron Detector deactivated"));
        assertTrue(run(s, "click carol", "quit carol").contains("[carol] Iron Detector deactivated"));
        // Stopping the server switches off a detector that is still on.
        assertTrue(run(s, "click dave", "stop").contains("[dave] Iron Detector deactivated"));
    }

    @Test
    void stringLoaderFillsMissingEntriesAndReportsBadFiles() throws Exception {
        Path data = dir.resolve("plugins/OreDetectors");
        Files.createDirectories(data);
        // The ingame file has one known key and one unknown key; the plugin file has an unclosed
        // flow sequence, so it is not valid YAML.
        Files.writeString(data.resolve("lang.ingame.yml"), "item.lore.On: '[ON]'\nbogus: x\n");
        Files.writeString(data.resolve("lang.plugin.yml"), "plugin.oredetect.Finished: [unclosed\n");
        List<String> out = start(null).getTranscript();
        // Missing entries are reported one by one, and then counted.
        assertTrue(out.contains("[console] [OreD] Entry \"item.lore.Off\" is missing from lang.ingame.yml"));
        assertTrue(out.contains("[console] [OreD] lang.ingame.yml contains 1 unrecognized or malformed entries!"));
        assertTrue(out.contains("[console] [OreD] 7 missing fields added to lang.ingame.yml"));
        // An invalid file is skipped, not rewritten.
        assertTrue(out.contains("[console] [OreD] lang.plugin.yml is not a valid YAML-file. Loading skipped..."));
        assertTrue(Files.readString(data.resolve("lang.ingame.yml")).contains("item.lore.Off: '[OFF]'"));
        // a file with faults is left as it is, beside a template of the strings in use
        assertTrue(Files.readString(data.resolve("lang.ingame.template.yml")).startsWith("# OreDetectors Ingame Language File"));
        assertTrue(Files.readString(data.resolve("lang.plugin.template.yml")).contains("plugin.oredetect.Finished: '...Finished.'"));
    }

    @Test
    void configDefaultsAreWrittenAndSetValuesKept() throws Exception {
        // an unknown colour name keeps that colour's default
        assertTrue(start("debug:\n  asyncTicks: true\ncolor:\n  denyUse: REDD\n").getTranscript()
                .contains("[console] [OreD] 9 missing fields added to config.yml"));
        String config = Files.readString(dir.resolve("plugins/OreDetectors/config.yml"));
        // "denyUse: true" is the sound.denyUse boolean, not the colour. craft and use are quoted
        // because their default is the string "true".
        for (String line : new String[] { "craft: 'true'", "use: 'true'", "asyncTicks: true", "denyUse: true",
                "minAsyncTicks: 15", "blipScale: 0.75", "stackSplitSuccess: GOLD" }) {
            assertTrue(config.contains(line), line);
        }
        StandInServer s = start(null);
        // The second start finds every key, so nothing is added or reported.
        assertFalse(s.getTranscript().toString().contains("added to config.yml"));
        run(s, "join alice", craft("alice", "IRON_ORE"));
        // With debug.asyncTicks set to true, a click also prints the async delay line.
        assertTrue(run(s, "click alice").contains("[alice] DEBUG: OD async delay: 0ns (0ms 0ticks)"));
    }
}
