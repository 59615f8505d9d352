/*
 * Exercises the SaplingAssist plugin through a StandInServer. Breaking a natural log on dirt or
 * grass replants a sapling after a delay, and that sapling is protected for a while. The /sapass
 * commands change settings per world, per player and per game mode, stored in sapling.yml, while
 * plugin settings live in config.yml. Config-changing commands (backup, restore, save, reload,
 * validate, autoclean, undo) only run after /sapass confirm within 15 seconds. Files written
 * before start() act as existing configuration, and files read after stop() show what the plugin
 * saved on shutdown.
 */
package nu.brivotra.obsidian.SaplingAssist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class SaplingAssistTest {
    /**
     * Prefix of every plugin message printed to the console.
     */
    private static final String TAG = "[console] [SaplingAssist] ";

    @TempDir
    Path dir;

    private StandInServer start() throws Exception {
        StandInServer server = new StandInServer(dir.toFile());
        server.load(new File(SaplingAssist.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enableAll();
        return server;
    }

    /** Runs the lines; returns all they printed, one line each. */
    private static String run(StandInServer server, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Each printed line is followed by a newline, so an empty result means the lines
            // printed nothing.
            for (String printed : server.run(line)) {
                out.append(printed).append('\n');
            }
        }
        return out.toString();
    }

    private Path file(String name) {
        return dir.resolve("plugins/SaplingAssist/" + name);
    }

    private YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(file(name).toFile());
    }

    private static String block(StandInServer server, int x) {
        // Only the first printed line is kept; the block query answers with one line, "block TYPE
        // at x y z world".
        return server.run("block " + x + " 64 0").get(0);
    }

    /** A natural LOG:data at x 64 0 on the given ground, broken by alice. */
    private static void breakLog(StandInServer server, int x, String ground, String log) {
        // The ground goes at y 63 and the log at y 64 through setblock rather than a player
        // placement, so the log counts as natural when alice breaks it.
        run(server, "setblock " + x + " 63 0 " + ground, "setblock " + x + " 64 0 " + log, "break alice " + x + " 64 0");
    }

    @Test
    void brokenNaturalLogOnDirtOrGrassIsReplantedAfterTheDelay() throws Exception {
        StandInServer server = start();
        run(server, "join alice");
        breakLog(server, 1, "DIRT", "LOG:2");
        // A log on stone checks that only dirt or grass ground gets a sapling.
        breakLog(server, 3, "STONE", "LOG");
        run(server, "tick 11");   // 19 ticks after the first break; Delay 1 s = 20 ticks
        assertEquals("[server] block AIR at 1 64 0 world", block(server, 1));
        run(server, "tick 5");
        // Once past the 20-tick delay, the sapling keeps the log's data value (LOG:2 becomes
        // SAPLING:2), while the spot on stone stays air.
        assertEquals("[server] block SAPLING:2 at 1 64 0 world", block(server, 1));
        assertEquals("[server] block AIR at 3 64 0 world", block(server, 3));

        // Chance 0 at the moment of the break stops the replant. A break with chance 100 but
        // replanting switched off is also skipped, so both are checked when the log breaks.
        run(server, "sapass chance 0");
        breakLog(server, 4, "DIRT", "LOG");
        run(server, "sapass chance 100", "sapass off");
        breakLog(server, 5, "DIRT", "LOG");
        run(server, "tick 40");
        assertEquals("[server] block AIR at 4 64 0 world", block(server, 4));
        assertEquals("[server] block AIR at 5 64 0 world", block(server, 5));
    }

    @Test
    void replantedSaplingIsProtected() throws Exception {
        StandInServer server = start();
        run(server, "join alice");
        breakLog(server, 1, "DIRT", "LOG:1");
        run(server, "tick 20");
        // The break of a protected sapling is cancelled with a message and a click sound at the
        // block's position.
        assertEquals(List.of("[alice] [SaplingAssist] This block is still under temporary protection.",
                "[alice] sound WOOD_CLICK 2.0 1.2 at 1.00 64.00 0.00"), server.run("break alice 1 64 0"));
        assertEquals("[server] block SAPLING:1 at 1 64 0 world", block(server, 1));
        // The protection runs on System.nanoTime: planted 31 s ago, the break goes through.
        Block sapling = server.world("world").getBlockAt(1, 64, 0);
        MetadataValue planted = sapling.getMetadata("protTimestamp").get(0);
        // The stamp is rewritten as a FixedMetadataValue with the same owning plugin, rather than
        // waiting in real time.
        sapling.setMetadata("protTimestamp", new FixedMetadataValue(planted.getOwningPlugin(), planted.asLong() - 31_000_000_000L));
        assertEquals("", run(server, "break alice 1 64 0"));
        assertEquals("[server] block AIR at 1 64 0 world", block(server, 1));
    }

    @Test
    void logPlacedByPlayerIsNotReplanted() throws Exception {
        StandInServer server = start();
        // A log placed by a player is not replanted when broken, even after 40 ticks.
        run(server, "join alice", "setblock 1 63 0 DIRT", "place alice 1 64 0 LOG", "break alice 1 64 0", "tick 40");
        assertEquals("[server] block AIR at 1 64 0 world", block(server, 1));
    }

    @Test
    void growingRemovesTheProtection() throws Exception {
        StandInServer server = start();
        run(server, "join alice");
        breakLog(server, 1, "DIRT", "LOG:3");
        // After growing the sapling, a new sapling set at the same spot breaks with no message, so
        // growth clears the protection stored for that location.
        run(server, "tick 20", "grow 1 64 0");
        // a sapling at the same spot again is no longer protected
        assertEquals("", run(server, "setblock 1 64 0 SAPLING", "break alice 1 64 0"));
        assertEquals("[server] block AIR at 1 64 0 world", block(server, 1));
    }

    @Test
    void settingCommandsWriteReadAndCheckPermissionsAndRanges() throws Exception {
        StandInServer server = start();
        run(server, "join alice", "join bob op");
        // Without p:, w: or m:, a command targets the sender, the sender's world and Survival
        // mode.
        assertEquals("[alice] [SaplingAssist] Turned replant mode: OFF for Survival Mode in world world\n",
                run(server, "as alice sapass off"));
        assertEquals("[alice] [SaplingAssist] Delay changed to 5 in world world for Creative Mode\n",
                run(server, "as alice sapass delay 5 m:creative w:world"));
        // An out-of-range value prints the allowed range and then the usage. Chance runs 0 to 100,
        // and delay 1 to 300 with the default MaxDelay.
        assertTrue(run(server, "as alice sapass chance 101").startsWith("[alice] [SaplingAssist] Second argument is out of range! (0 - 100)\n[alice] /sapass on|off"));
        assertTrue(run(server, "as alice sapass delay 301").startsWith("[alice] [SaplingAssist] Second argument is out of range! (1 - 300)"));
        // Without these permissions alice can neither view another player's settings nor change
        // them for all players (p:*).
        assertEquals("[alice] You dont have permission saplingassist.other.show.simple\n", run(server, "as alice sapass show p:bob"));
        assertEquals("[alice] You dont have permission saplingassist.world.change.assist\n", run(server, "as alice sapass on p:*"));
        // When an op changes another player's setting, the sender gets a confirmation and the
        // target is told who made the change.
        assertEquals("[bob] [SaplingAssist] Chance changed to 40 for alice in world world for Survival Mode\n"
                + "[alice] [SaplingAssist] Chance changed to 40 by bob in world world for Survival Mode\n",
                run(server, "as bob sapass chance 40 p:alice"));
        assertEquals("[alice] [SaplingAssist] alice (in world) Delay: 1 Chance: 40 State: OFF for Survival Mode\n",
                run(server, "as alice sapass show"));
        assertEquals(TAG + "World does not exist! Ignoring command...\n", run(server, "sapass show w:nether"));
        server.stop();

        // Saved paths follow world.player.Mode.Key, e.g. world.alice.Survival.Chance = 40.
        YamlConfiguration saved = yaml("sapling.yml");
        assertEquals(false, saved.get("world.alice.Survival.Assist"));
        assertEquals(40, saved.get("world.alice.Survival.Chance"));
        assertEquals(5, saved.get("world.alice.Creative.Delay"));
    }

    @Test
    void settingLookupFallsBackFromWorldPlayerToServerWide() throws Exception {
        StandInServer server = start();
        String show = "sapass showexact p:alice w:world m:s";
        // Each step below sets a more specific level and sees it win: world.alice beats world.*,
        // which beats *.alice, which beats *.*.
        assertTrue(run(server, show).contains(">Delay  1 [*.*.Survival.Delay]"));
        run(server, "sapass delay 3 p:alice w:* m:s");
        assertTrue(run(server, show).contains(">Delay  3 [*.alice.Survival.Delay]"));
        run(server, "sapass delay 4 p:* w:world m:s");
        assertTrue(run(server, show).contains(">Delay  4 [world.*.Survival.Delay]"));
        run(server, "sapass delay 5 p:alice w:world m:s");
        assertTrue(run(server, show).contains(">Delay  5 [world.alice.Survival.Delay]"));
        server.stop();

        // PlayerDefaultOverridesWorldDefault puts *.alice before world.*
        Files.writeString(file("config.yml"), "PlayerDefaultOverridesWorldDefault: true\nMaxDelay: 80\n");
        // The file sets world.* Delay 4, *.alice Delay 3 and *.* Survival Assist false, while
        // config.yml caps delay at 80.
        Files.writeString(file("sapling.yml"), "world:\n  '*':\n    Survival:\n      Delay: 4\n"
                + "'*':\n  alice:\n    Survival:\n      Delay: 3\n  '*':\n    Survival:\n      Assist: false\n");
        server = start();
        // With the override on, *.alice (3) now wins over world.* (4).
        assertTrue(run(server, show).contains(">Delay  3 [*.alice.Survival.Delay]"));
        // after the first tick's merge, the file's values are only defaults of the running configs
        run(server, "tick");
        assertTrue(run(server, show).contains(">State  OFF [*.*.Survival.Assist]"));
        // The range check uses MaxDelay 80 from config.yml instead of the default 300.
        assertTrue(run(server, "sapass delay 90").startsWith(TAG + "Second argument is out of range! (1 - 80)"));
    }

    @Test
    void modeListsParse() throws Exception {
        StandInServer server = start();
        run(server, "tick");
        // m: takes modes separated by "|", given as a first letter or a full name in any case;
        // "ss" is neither, so it is rejected.
        assertEquals(TAG + "* (in *) Delay: 1 Chance: 100 State: ON for Survival Mode\n"
                + TAG + "* (in *) Delay: 1 Chance: 100 State: ON for Creative Mode\n", run(server, "sapass show w:* m:c|s"));
        assertEquals(TAG + "* (in *) Delay: 1 Chance: 100 State: ON for Creative Mode\n"
                + TAG + "* (in *) Delay: 1 Chance: 100 State: ON for Adventure Mode\n",
                run(server, "sapass show w:* m:Creative|adventure"));
        assertTrue(run(server, "sapass show w:* m:ss").startsWith(TAG + "Invalid mode argument! (Cant interpret \"m:ss\")"));
    }

    @Test
    void configCommandsRunOnlyOnConfirm() throws Exception {
        StandInServer server = start();
        String show = "sapass show w:* m:s";
        // Delay 9 is only held in memory; backup writes no file until it is confirmed.
        run(server, "tick", "sapass delay 9");
        assertTrue(run(server, "sapass backup").contains("You have 15sec to confirm this command with /sapass confirm"));
        assertFalse(Files.exists(file("sapling.bak.yml")));
        run(server, "sapass confirm");
        // The backup holds the in-memory settings in sapling.bak.yml and the plugin settings in
        // config.bak.yml, where MaxDelay is the default 300.
        assertEquals(9, yaml("sapling.bak.yml").get("*.*.Survival.Delay"));
        assertEquals(100, yaml("sapling.bak.yml").get("*.*.Survival.Chance"));
        assertEquals(300, yaml("config.bak.yml").get("MaxDelay"));

        // restore brings back the backed-up delay 9, and loadundo2 undoes that restore, returning
        // to 4.
        run(server, "sapass delay 4", "sapass restore", "sapass confirm");
        assertTrue(run(server, show).contains("Delay: 9"));
        run(server, "sapass loadundo2", "sapass confirm");
        assertTrue(run(server, show).contains("Delay: 4"));

        // save keeps the old sapling.yml as sapling.prev.yml (still delay 1) and writes the
        // current delay 4; config.prev.yml is written as well.
        run(server, "sapass save", "sapass confirm");
        assertEquals(1, yaml("sapling.prev.yml").get("*.*.Survival.Delay"));
        assertEquals(4, yaml("sapling.yml").get("*.*.Survival.Delay"));
        assertTrue(Files.exists(file("config.prev.yml")));

        // Both files are edited on disk while the server runs: reload1 picks up config.yml
        // (MaxDelay 50 plus the unknown key Foo), reload2 picks up sapling.yml.
        Files.writeString(file("config.yml"), "MaxDelay: 50\nFoo: 1\n");
        Files.writeString(file("sapling.yml"), "'*':\n  '*':\n    Survival:\n      Delay: 7\n");
        assertTrue(run(server, "sapass reload1", "sapass confirm").contains(TAG + "plugin config reloaded!"));
        assertTrue(run(server, "sapass delay 60").startsWith(TAG + "Second argument is out of range! (1 - 50)"));
        assertTrue(run(server, "sapass reload2", "sapass confirm").contains(TAG + "sapling config reloaded!"));
        assertTrue(run(server, show).contains("Delay: 7"));

        // validate only reports the unknown key, autoclean deletes it, and a second validate then
        // passes.
        assertTrue(run(server, "sapass validate", "sapass confirm").contains(TAG + "Warning: setting \"Foo\" is invalid.\n"));
        assertTrue(run(server, "sapass autoclean", "sapass confirm").contains(TAG + "Warning: setting \"Foo\" is invalid. (Deleting...)"));
        assertTrue(run(server, "sapass validate", "sapass confirm").contains("plugin-config...\n" + TAG + "Config validated successfully!"));

        // loadundo1 undoes the autoclean, once
        assertTrue(run(server, "sapass loadundo1", "sapass confirm").contains(TAG + "Warning: setting \"Foo\" is invalid.\n"));
        // The first printed line, from the loadundo1 request, is dropped; the rest must be exactly
        // the nothing-to-undo message.
        assertEquals(TAG + "Not able to undo anything right now...\n", run(server, "sapass loadundo1", "sapass confirm").split("\n", 2)[1]);
        server.stop();

        // With MergeOnSave off, sapling.yml is validated on the first tick and autoclean cleans it
        Files.writeString(file("config.yml"), "MergeOnSave: false\n");
        Files.writeString(file("sapling.yml"), "nether:\n  '*':\n    Survival:\n      Delay: 5\n");
        server = start();
        // The first tick warns about the world nether, which the server does not have.
        assertTrue(run(server, "tick").contains(TAG + "Warning: world \"nether\" in config doesn't exist on server!\n"));
        run(server, "sapass autoclean", "sapass confirm");
        // After autoclean has removed the nether section, the sapling config validates.
        assertTrue(run(server, "sapass validate", "sapass confirm").endsWith("sapling-config...\n" + TAG + "Config validated successfully!\n"));
    }

    @Test
    void reloadWithExtraSafeLoadingAndNoUndoFileTakesTheFile() throws Exception {
        Files.createDirectories(file("sapling.undo.yml")); // the undo file cannot be written
        Files.writeString(file("config.yml"), "UseExtraSafeLoading: true\n");
        StandInServer server = start();
        run(server, "tick", "sapass delay 5");
        Files.writeString(file("sapling.yml"), "'*':\n  '*':\n    Survival:\n      Delay: 7\n");
        // The reload still applies delay 7 and reports no failure, although the undo file cannot
        // be written.
        String out = run(server, "sapass reload2", "sapass confirm", "sapass show w:* m:s");
        assertFalse(out.contains("appears to have failed"), out);
        assertTrue(out.contains("Delay: 7"), out);
    }

    @Test
    void pendingConfirmExpiresAfter15Seconds() throws Exception {
        StandInServer server = start();
        // A confirm 297 ticks after its request still runs, while a request left 298 ticks is
        // canceled, so the window closes near 15 s at 20 ticks per second.
        run(server, "tick", "sapass backup", "tick 297");
        assertTrue(run(server, "sapass confirm").contains("Config saved to sapling.bak.yml"));
        run(server, "sapass backup");
        assertEquals(TAG + "(Previous confirm command canceled...)\n", run(server, "tick 298"));
        assertEquals(TAG + "Nothing to confirm right now.\n", run(server, "sapass confirm"));
    }

    @Test
    void autosaveAndPendingReplantsOnStop() throws Exception {
        StandInServer server = start();
        run(server, "join alice");
        // The sapling is still waiting out its delay when the server stops; shutdown plants every
        // delayed sapling at once.
        breakLog(server, 1, "DIRT", "LOG");
        run(server, "sapass delay 5");
        // With autosave off, stop writes the in-memory settings to sapling.auto.yml, leaves
        // sapling.yml at 1 and writes no config.auto.yml.
        assertEquals(TAG + "Autosave is OFF\n", run(server, "sapass autosave off"));
        server.stop();
        assertTrue(server.getTranscript().contains(TAG + "Shutdown: Replanted 1 delayed saplings..."));
        assertEquals("SAPLING", server.getWorld("world").getBlockAt(1, 64, 0).getType().name());
        assertEquals(1, yaml("sapling.yml").get("*.*.Survival.Delay"));
        assertEquals(5, yaml("sapling.auto.yml").get("*.*.Survival.Delay"));
        assertFalse(Files.exists(file("config.auto.yml")));

        server = start();
        run(server, "tick", "sapass delay 6");
        // autosave with no argument turns it on. The next stop writes 6 to sapling.yml, and
        // sapling.auto.yml then holds 1, the value sapling.yml had before.
        assertEquals(TAG + "Autosave is ON\n", run(server, "sapass autosave"));
        server.stop();
        assertEquals(6, yaml("sapling.yml").get("*.*.Survival.Delay"));
        assertEquals(1, yaml("sapling.auto.yml").get("*.*.Survival.Delay"));
        assertTrue(Files.exists(file("config.auto.yml")));
    }

    @Test
    void firstStartWritesBothConfigs() throws Exception {
        // The first start writes config.yml with these keys in this order, and sapling.yml with
        // Assist true, Delay 1 and Chance 100 for each mode.
        run(start(), "tick");
        assertEquals(List.of("AutoSaveToDefault", "MinDelay", "MaxDelay", "UseCurrentWorldAsDefault",
                "PlayerDefaultOverridesWorldDefault", "UseExtraSafeLoading", "ValidateOnLoad", "MergeOnSave",
                "DiscChangesTakePrecedence1", "DiscChangesTakePrecedence2"), List.copyOf(yaml("config.yml").getKeys(false)));
        YamlConfiguration sapling = yaml("sapling.yml");
        for (String mode : new String[] { "Survival", "Adventure", "Creative" }) {
            assertEquals(List.of(true, 1, 100), List.of(sapling.get("*.*." + mode + ".Assist"),
                    sapling.get("*.*." + mode + ".Delay"), sapling.get("*.*." + mode + ".Chance")));
        }
    }
}
