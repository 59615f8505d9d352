/*
 * Drives the SoundCommands plugin end to end: each test starts a StandInServer in a fresh
 * temporary folder, loads the plugin's compiled classes, enables it, joins alice and bob (bob as
 * op), then feeds command lines and compares the transcript text. Options come in through
 * config.yml, written before the start, and update checks read jar names that publish places under
 * updates/68101. SCPlayerData keeps its limits in static setters, so they are reset after every
 * test, and one test calls that class directly.
 */
package nu.brivotra.obsidian.SoundCommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class SoundCommandsTest {
    @TempDir
    Path dir;

    /**
     * The config must be on disk before the server is built so the plugin reads it when enabled;
     * with null the plugin writes its own defaults. Only bob is joined with op, which decides
     * which commands each player may run or tab-complete.
     */
    private StandInServer start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/SoundCommands"));
            Files.writeString(dir.resolve("plugins/SoundCommands/config.yml"), config);
        }
        StandInServer server = new StandInServer(dir.toFile());
        // Loads the plugin from wherever the compiled SoundCommands class came from, a folder or a
        // jar.
        server.load(new File(SoundCommands.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enableAll();
        server.run("join alice");
        server.run("join bob op");
        return server;
    }

    /**
     * Every output line ends in a newline, then runs of durations are cut to T so the text does
     * not depend on the clock: "14m59s" matches as one run and becomes "T".
     */
    private static String run(StandInServer server, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            server.run(line).forEach(l -> out.append(l).append('\n'));
        }
        return out.toString().replaceAll("(\\d+[hms])+", "T"); // times to the second may vary
    }

    /**
     * Deletes every file in the update folder first, so only the newest published version is
     * listed; the jar's name and its content are both the release title.
     */
    private void publish(String name) throws Exception {
        // createDirectories returns the folder and does nothing when it already exists.
        Path folder = Files.createDirectories(dir.resolve("updates/68101"));
        try (var files = Files.list(folder)) {
            for (Path p : files.toList()) {
                Files.delete(p);
            }
        }
        Files.writeString(folder.resolve(name + ".jar"), name);
    }

    /**
     * The values match the defaults the config test expects (16 per 3600 s received, 12 per 1200 s
     * sent); without this reset, limits set in one test would carry into the next through the
     * static fields.
     */
    @AfterEach
    void defaultLimits() {
        SCPlayerData.setReceiveCountMax(16);
        SCPlayerData.setReceiveTimeSpan(3600);
        SCPlayerData.setSendCountMax(12);
        SCPlayerData.setSendTimeSpan(1200);
    }

    @Test
    void configWrittenAndUpgraded() throws Exception {
        // With no config, the first start writes the defaults, including both limit pairs and the
        // behind distances.
        start(null).stop();
        String yml = Files.readString(dir.resolve("plugins/SoundCommands/config.yml"));
        for (String key : List.of("CONFIG_VERSION: '1.2'", "DefaultVolume: 0.95", "CheckOnStart: true", "Enabled: true",
                "Seconds: 900", "Limit: 16", "Timespan: 3600", "Limit: 12", "Timespan: 1200", "DistanceMin: 3.0", "DistanceMax: 13.0")) {
            assertTrue(yml.contains(key), key);
        }
        // A version 1.1 file is raised to 1.2: DefaultVolume keeps its value, BehindDistMin and
        // BehindDistMax move to DistanceMin and DistanceMax, and the old keys are removed.
        start("CONFIG_VERSION: '1.1'\nDefaultVolume: 0.5\nBehindDistMin: 4.0\nBehindDistMax: 5.0\n").stop();
        yml = Files.readString(dir.resolve("plugins/SoundCommands/config.yml"));
        assertTrue(yml.contains("CONFIG_VERSION: '1.2'") && yml.contains("DefaultVolume: 0.5") && yml.contains("DistanceMin: 4.0")
                && yml.contains("DistanceMax: 5.0") && !yml.contains("BehindDist"), yml);
        // whole numbers are valid too
        StandInServer server = start("CONFIG_VERSION: '1.2'\nDefaultVolume: 1\nBehind:\n  DistanceMin: 5\n");
        // DefaultVolume 1 is read as a volume of 1.0 and played with pitch 1.0.
        assertTrue(run(server, "as alice soco self CLICK").startsWith("[alice] sound CLICK 1.0 1.0 "));
        server.stop();
        yml = Files.readString(dir.resolve("plugins/SoundCommands/config.yml"));
        // After saving, the whole numbers stay written as integers rather than being turned into
        // 1.0 and 5.0.
        assertTrue(yml.contains("DefaultVolume: 1\n") && yml.contains("DistanceMin: 5\n"), yml);
    }

    @Test
    void commandsAndTheirMessages() throws Exception {
        // The lines cover each error path in order: the wrong argument count, an unknown command,
        // debug refused to alice as a non-op, an unknown sound, an unknown player, a negative
        // volume and a pitch that is not a number. A command run without "as" answers as
        // [console].
        StandInServer server = start(null);
        String out = run(server, "as alice soundcommand list", "as alice soco ? self", "as alice soco self click 0.5 2",
                "soundcommand player alice LEVEL_UP", "as alice soco self", "as alice soco foo", "as alice soco debug 1",
                "as alice soco self BOOM", "as alice soco player zed CLICK", "as alice soco self CLICK -1", "as alice soco self CLICK 1 x");
        assertEquals("[alice] Valid sound names are:\n--------------------------\n"
                + "[alice]  ANVIL_USE, BAT_TAKEOFF, CHICKEN_EGG_POP, CLICK, LEVEL_UP, NOTE_BASS_DRUM, NOTE_PIANO, NOTE_STICKS, ORB_PICKUP, WOOD_CLICK\n"
                + "[alice] Usage: /soco self [sound] {vol} {pitch}\n[alice] Test a sound on yourself (s)\n"
                + "[alice] sound CLICK 0.5 2.0 at 0.50 64.00 0.50\n[alice] Sound CLICK played for player alice.\n"
                + "[alice] sound LEVEL_UP 0.95 1.0 at 0.50 64.00 0.50\n[console] Sound LEVEL_UP played for player alice.\n"
                + "[alice] Incorrect number of arguments!\n[alice] Usage: /soco self [sound] {vol} {pitch}\n"
                + "[alice] Either \"foo\" is not a recognized command or you don't have permission to use it\n"
                + "[alice] Either \"debug\" is not a recognized command or you don't have permission to use it\n"
                + "[alice] A sound with the name \"BOOM\" could not be found.\n[alice] Could not find player \"zed\".\n"
                + "[alice] {vol} must be a positive number.\n[alice] {pitch} must be a positive number.\n", out);
        // "p" is the short label of player and of update: the arguments tell them apart
        assertEquals("[alice] sound CLICK 0.95 1.0 at 0.50 64.00 0.50\n[bob] Sound CLICK played for player alice.\n",
                run(server, "as bob soco p alice CLICK"));
    }

    @Test
    void muteAndLimits() throws Exception {
        // Lowers the limits to 2 sent and 3 received per 60 seconds so both are reached within a
        // few commands.
        StandInServer server = start("Send:\n  Limit: 2\n  Timespan: 60\nReceive:\n  Limit: 3\n  Timespan: 60\n");
        // While alice is muted she cannot send, and bob's sound to her is refused with a message
        // to bob.
        String out = run(server, "as alice soco mute", "as alice soco player bob CLICK", "as bob soco player alice CLICK",
                "as alice soco info", "as alice soco unmute");
        assertTrue(out.contains("[alice] SoundCommands muted for T\n[alice] Can't send sounds to others while muted! Time remaining: T\n"
                + "[bob] Player \"alice\" is muted.\n[alice] You are muted! (T)\n"), out);
        assertTrue(out.endsWith("[alice] You have unmuted yourself. You may send and recive sounds again.\n"), out);
        // Tracing the counts: alice's first two sounds reach bob and the third hits her send limit
        // of 2. The console's first sound brings bob to 3 received, so the second is refused, and
        // info then shows 2/2 sent for alice and 3/3 received for bob.
        out = run(server, "as alice soco player bob CLICK", "as alice soco player bob CLICK", "as alice soco player bob CLICK",
                "soco player bob CLICK", "soco player bob CLICK", "as alice soco info", "as bob soco info");
        assertTrue(out.contains("[alice] You have reached your send-limit of 2 sounds per T. Please wait T before trying to send a sound again.\n"
                + "[bob] sound CLICK 0.95 1.0 at 0.50 64.00 0.50\n[console] Sound CLICK played for player bob.\n"
                + "[console] That player has reached the receive-limit of 3 sounds per T. Try again later...\n"
                + "[alice] You have sent 2/2 sounds the last T (Deacreases in T)\n[alice] You have received 0/3 sounds the last T\n"
                + "[bob] You have sent 0/2 sounds the last T\n[bob] You have received 3/3 sounds the last T (Deacreases in T)\n"), out);
    }

    @Test
    void behindPlaysBetweenMinAndMaxBehindTheReceiver() throws Exception {
        StandInServer server = start(null);
        // Repeated ten times because the position behind the player is random within the distance
        // range.
        for (int i = 0; i < 10; i++) {
            // The first line reads "[alice] sound NOTE_PIANO vol pitch at x y z", so split on
            // spaces x, y and z sit at indexes 6, 7 and 8.
            String[] s = server.run("soco behind alice NOTE_PIANO").get(0).split(" ");
            // Offsets are taken from alice's position at 0.5, 64, 0.5.
            double dx = Double.parseDouble(s[6]) - 0.5, dy = Double.parseDouble(s[7]) - 64, dz = Double.parseDouble(s[8]) - 0.5;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The extra 0.01 allows for the two-decimal rounding of the printed position.
            assertTrue(dz < 0 && dist >= 2.99 && dist <= 13.01, String.join(" ", s)); // yaw 0 faces +z
        }
    }

    @Test
    void updateCheckAndDownload() throws Exception {
        // Published before the start so the update check that runs on start reports to the console
        // transcript.
        publish("SoundCommands v1.3");
        StandInServer server = start(null);
        String available = "[SoundCommands] An update is available: SoundCommands v1.3 (you have v1.2).";
        String howTo = " Use \"/soundcommand update download\" or \"/soco p d\" to download it!\n";
        assertTrue(server.getTranscript().contains("[console] " + available + howTo.replace("\n", "")));
        // bob, as op, may run the update check himself, and the message then ends with the
        // download hint.
        assertEquals("[bob] " + available + howTo, run(server, "as bob soundcommand update check"));
        // "p d" resolves to update download: it checks again, then copies the published file into
        // plugins/update under the name classes.
        assertEquals("[bob] " + available + "\n[bob] [SoundCommands] Downloaded SoundCommands v1.3 into the update folder as classes;"
                + " it is used from the next restart.\n", run(server, "as bob soco p d"));
        // The downloaded file holds exactly the published file's content.
        assertEquals("SoundCommands v1.3", Files.readString(dir.resolve("plugins/update/classes")));
        // Publishing the installed version makes the next check report up to date.
        publish("SoundCommands v1.2");
        assertEquals("[console] [SoundCommands] SoundCommands v1.2 is up to date.\n", run(server, "soco p c"));
    }

    @Test
    void updateVersionComparison() throws Exception {
        // Turning off the start-time check leaves the update folder missing, so the first manual
        // check fails with "no files found".
        StandInServer server = start("Update:\n  CheckOnStart: false\n");
        assertEquals("[console] [SoundCommands] Update check failed: no files found for project 68101\n", run(server, "soco p c"));
        String upToDate = "[console] [SoundCommands] SoundCommands v1.2 is up to date.\n";
        publish("SoundCommands v1.2 for MC 1.7.10"); // the game version is not the plugin's
        assertEquals(upToDate, run(server, "soco p c"));
        publish("SoundCommands v1.10"); // 1.10 is above 1.9 (and 1.2)
        assertTrue(run(server, "soco p c").contains("update is available"));
        publish("SoundCommands v1.2.0"); // a missing number counts as 0
        assertEquals(upToDate, run(server, "soco p c"));
        publish("SoundCommands v1.2"); // equal versions
        assertEquals(upToDate, run(server, "soco p c"));
    }

    @Test
    void debugQueueRoundTrips() throws Exception {
        // Each debug run as bob prints "Fail count: zero" once; splitting with limit -1 keeps the
        // trailing piece, so occurrences equal length minus 1.
        String out = run(start(null), "as bob soco debug 1", "as bob soco debug 2");
        assertEquals(2, out.split("Fail count: zero", -1).length - 1, out);
        assertFalse(out.contains("FAIL"), out);
    }

    @Test
    void tabCompletion() throws Exception {
        // An argument written as "" asks for completions of an empty word. alice, without op, is
        // not offered update, and bob's "u" matches only unmute and update. Once alice has played
        // CLICK at 0.5 and 2, the volume and pitch suggestions list those last-used values before
        // the defaults 0.95 and 1.0.
        String out = run(start(null), "tab alice soco \"\"", "tab bob soco u", "tab alice soco self n", "tab alice soco self CLICK \"\"",
                "as alice soco self CLICK 0.5 2", "tab alice soco player alice CLICK \"\"", "tab alice soco behind a CLICK 1 \"\"",
                "tab bob soco update D");
        assertEquals("[alice] tab: ?, list, mute, unmute, info, self, player, behind\n[bob] tab: unmute, update\n"
                + "[alice] tab: NOTE_BASS_DRUM, NOTE_PIANO, NOTE_STICKS\n[alice] tab: 0.95\n"
                + "[alice] sound CLICK 0.5 2.0 at 0.50 64.00 0.50\n[alice] Sound CLICK played for player alice.\n"
                + "[alice] tab: 0.5, 0.95\n[alice] tab: 2.0, 1.0\n[bob] tab: download\n", out);
    }

    @Test
    void limitWindowsOfPlayerData() throws Exception {
        // Sets one-second windows directly on the static limits: two receives and one send.
        SCPlayerData.setReceiveCountMax(2);
        SCPlayerData.setReceiveTimeSpan(1);
        SCPlayerData.setSendCountMax(1);
        SCPlayerData.setSendTimeSpan(1);
        SCPlayerData d = new SCPlayerData();
        assertTrue(d.tryReceive() && d.tryReceive());
        assertFalse(d.tryReceive());
        d.sendUnchecked();
        assertTrue(d.sendLimitReached());
        // After one send in a one-second window, the wait is 1 second.
        assertEquals(1, d.sendWaitTime());
        Thread.sleep(2100); // a stamp leaves the window once it is more than a whole second past the span
        assertEquals(0, d.getRecentReceiveCount());
        assertFalse(d.sendLimitReached());
        assertTrue(d.tryReceive());
        d.setMuteSeconds(60);
        assertFalse(d.tryReceive()); // a muted player receives nothing
        // A receive maximum of 0 and a send time span of 0 switch those limits off, which the
        // following lines check.
        SCPlayerData.setReceiveCountMax(0);
        SCPlayerData.setSendTimeSpan(0);
        d.sendUnchecked();
        assertFalse(d.tryReceive()); // zero turns the limit off, not the mute
        d.setMuteSeconds(0);
        assertTrue(d.tryReceive());
        // With a send span of 0 the wait time is -1 rather than a count of seconds.
        assertEquals(-1, d.sendWaitTime());
        // Only the receive from before the limit was switched off is counted, so the count is
        // still 1.
        assertEquals(1, d.getRecentReceiveCount());
    }
}
