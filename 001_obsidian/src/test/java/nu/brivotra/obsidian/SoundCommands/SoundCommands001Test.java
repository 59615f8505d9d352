/*
 * Tests the SoundCommands plugin end to end. Each test writes a config.yml into a temporary plugin
 * folder, loads the plugin's classes into a StandInServer, enables them and joins alice and bob
 * (bob as op). It then runs commands and compares the reply lines with expected text. The receive
 * limits in SCPlayerData are static and shared between tests, so they are reset after each one.
 */
package nu.brivotra.obsidian.SoundCommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class SoundCommands001Test {
    @TempDir
    Path dir;

    /**
     * The config is written before load and enableAll so that it is already on disk when the
     * plugin is enabled.
     */
    private StandInServer start(String config) throws Exception {
        Files.createDirectories(dir.resolve("plugins/SoundCommands"));
        Files.writeString(dir.resolve("plugins/SoundCommands/config.yml"), config);
        StandInServer server = new StandInServer(dir.toFile());
        // The code-source location of SoundCommands is the folder or jar its compiled classes come
        // from, so the plugin under test is loaded from there.
        server.load(new File(SoundCommands.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enableAll();
        server.run("join alice");
        server.run("join bob op");
        return server;
    }

    /**
     * Runs each command in order and joins every reply line with a newline, so a whole sequence
     * can be compared against one string.
     */
    private static String run(StandInServer server, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            server.run(line).forEach(l -> out.append(l).append('\n'));
        }
        return out.toString();
    }

    /**
     * Tests such as the last one change the static limits; resetting them to 16 sounds per 3600
     * seconds keeps one test from changing the next.
     */
    @AfterEach
    void defaultLimits() {
        SCPlayerData.setReceiveCountMax(16);
        SCPlayerData.setReceiveTimeSpan(3600);
    }

    @Test
    void startRuns001sOwnClassesWithThe002ConfigAndUpdater() throws Exception {
        // The update file reports v1.4, and the plugin is v1.3, so the start-up check must
        // announce an update.
        Path updates = Files.createDirectories(dir.resolve("updates/68101"));
        Files.writeString(updates.resolve("SoundCommands v1.4.jar"), "v1.4");
        StandInServer server = start("CONFIG_VERSION: '1.2'\nDefaultVolume: 0.5\n");
        assertTrue(server.getTranscript().contains("[console] [SoundCommands] An update is available: SoundCommands v1.4 (you have v1.3)."
                + " Use \"/soundcommand update download\" or \"/soco p d\" to download it!"));
        assertTrue(Files.readString(dir.resolve("plugins/SoundCommands/config.yml")).contains("DistanceMax: 13.0"));
        assertEquals("[bob] [SoundCommands] An update is available: SoundCommands v1.4 (you have v1.3).\n"
                + "[bob] [SoundCommands] Downloaded SoundCommands v1.4 into the update folder as classes; it is used from the next restart.\n",
                run(server, "as bob soco update download"));
        assertEquals("[alice] Usage: /soco self [sound] {pitch} {vol}\n[alice] Test a sound on yourself (s)\n", run(server, "as alice soco ? self"));
    }

    @Test
    void pitchComesBeforeVolume() throws Exception {
        // Reply lines read "sound NAME volume pitch at x y z". "CLICK 2" gives pitch 2.0 with the
        // default volume 0.95, and "CLICK 2 0.25" gives volume 0.25. A pitch of -1 is refused.
        String out = run(start("Update:\n  CheckOnStart: false\n"), "as alice soco self CLICK 2", "as alice soco self CLICK 2 0.25",
                "as alice soco player bob CLICK 1.5 0.75", "as alice soco self CLICK -1", "as alice soco behind bob", "tab alice soco self CLICK \"\"",
                "tab alice soco self CLICK 2 \"\"", "tab alice soco behind bob CLICK 1.5 \"\"");
        assertEquals("[alice] sound CLICK 0.95 2.0 at 0.50 64.00 0.50\n[alice] Sound CLICK played for player alice.\n"
                + "[alice] sound CLICK 0.25 2.0 at 0.50 64.00 0.50\n[alice] Sound CLICK played for player alice.\n"
                + "[bob] sound CLICK 0.75 1.5 at 0.50 64.00 0.50\n[alice] Sound CLICK played for player bob.\n"
                + "[alice] {pitch} must be a positive number.\n"
                + "[alice] Incorrect number of arguments!\n[alice] Usage: /soco behind [player] [sound] {pitch} {vol}\n"
                + "[alice] tab: 1.5, 1.0\n[alice] tab: 0.75, 0.95\n[alice] tab: 0.75, 0.95\n", out);
    }

    @Test
    void consoleSendSkipsMuteAndReceiveLimit() throws Exception {
        StandInServer server = start("Update:\n  CheckOnStart: false\nReceive:\n  Limit: 1\n  Timespan: 60\n");
        // Alice is muted and the limit is 1, yet both console sends reach her while bob's send is
        // refused.
        String out = run(server, "as alice soco mute", "as bob soco player alice CLICK", "soco player alice CLICK", "soco player alice CLICK");
        assertTrue(out.endsWith("[bob] Player \"alice\" is muted.\n[alice] sound CLICK 0.95 1.0 at 0.50 64.00 0.50\n"
                + "[console] Sound CLICK played for player alice.\n[alice] sound CLICK 0.95 1.0 at 0.50 64.00 0.50\n"
                + "[console] Sound CLICK played for player alice.\n"), out);
        run(server, "as alice soco unmute");
        // The second send by bob hits the limit of 1; the 60-second timespan is shown as 1m.
        assertTrue(run(server, "as bob soco player alice CLICK", "as bob soco player alice CLICK")
                .endsWith("[bob] That player has reached the receive-limit of 1 sounds per 1m. Try again later...\n"));
    }

    @Test
    void mutedPlayerReceivesNothingWhileTheReceiveLimitIsOff() {
        // With the receive count limit at 0, a muted player must still be refused.
        SCPlayerData.setReceiveCountMax(0);
        SCPlayerData d = new SCPlayerData();
        d.setMuteSeconds(60);
        assertFalse(d.tryReceive());
    }
}
