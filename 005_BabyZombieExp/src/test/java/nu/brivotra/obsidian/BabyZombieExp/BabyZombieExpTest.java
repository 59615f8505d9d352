/*
 * Drives the BabyZombieExp plugin inside a StandInServer rooted at a JUnit temporary directory,
 * sending it text commands and checking the printed lines and the files it writes. Each test calls
 * start() to load and enable the plugin, and stops the server when done. publish() puts a
 * jar-named file under updates/67896. The tests expect the update check and download commands to
 * read that folder and to compare the version in the file name with the running v1.0.
 */
package nu.brivotra.obsidian.BabyZombieExp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class BabyZombieExpTest {
    /**
     * The exact console line expected when a v1.1 file is published while v1.0 runs. The start-up
     * check and the manual check share it.
     */
    private static final String AVAILABLE = "[console] [BabyZombieExp] An update is available: BabyZombieExp v1.1 "
            + "(you have v1.0). Use \"/bzexp download\" to download it!";

    @TempDir
    Path dir;

    private StandInServer start() throws Exception {
        StandInServer server = new StandInServer(dir.toFile());
        // Loads the plugin from the code source of BabyZombieExp itself, so the server runs
        // whatever compiled classes the test classpath holds.
        server.load(new File(BabyZombieExp.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enableAll();
        return server;
    }

    private void publish(String fileName) throws Exception {
        Path file = dir.resolve("updates/67896/" + fileName);
        Files.createDirectories(file.getParent());
        // The file's content is its own name, so after a download the copied bytes can be read
        // back and compared with the name.
        Files.writeString(file, fileName);
    }

    @Test
    void babyZombieDropsExpAndConfigIsFilledOnlyWhenNeeded() throws Exception {
        Path config = dir.resolve("plugins/BabyZombieExp/config.yml");
        Files.createDirectories(config.getParent());
        // An invalid EXP value: start-up is expected to replace it with 7 and to add
        // CheckForUpdate: true.
        Files.writeString(config, "EXP: lots\n");
        StandInServer server = start();
        String text = Files.readString(config);
        assertTrue(text.contains("EXP: 7") && text.contains("CheckForUpdate: true"), text);
        // A baby zombie gives the configured 7, while an adult still gives 5, so only babies are
        // affected.
        assertTrue(server.run("kill ZOMBIE baby").contains("[server] exp 7"));
        assertTrue(server.run("kill ZOMBIE").contains("[server] exp 5"));
        server.stop();

        // Valid values padded with extra spaces; the file must stay exactly as written, so the
        // config is only rewritten when a value is missing or invalid.
        Files.writeString(config, "EXP:   20\nCheckForUpdate:   false\n");
        server = start();
        assertEquals(List.of("[server] exp 20"), server.run("kill ZOMBIE baby"));
        assertEquals("EXP:   20\nCheckForUpdate:   false\n", Files.readString(config));
        server.stop();
    }

    @Test
    void startChecksForUpdate() throws Exception {
        publish("BabyZombieExp v1.1.jar");
        StandInServer server = start();
        // The update message only appears after a tick, so the check is not finished during
        // enable.
        assertEquals(List.of(AVAILABLE), server.run("tick"));
        server.stop();
    }

    @Test
    void updateCommands() throws Exception {
        Files.createDirectories(dir.resolve("plugins/BabyZombieExp"));
        // CheckForUpdate is false so that no start-up message mixes into the command outputs
        // checked below.
        Files.writeString(dir.resolve("plugins/BabyZombieExp/config.yml"), "EXP: 7\nCheckForUpdate: false\n");
        publish("BabyZombieExp v1.0.jar");
        StandInServer server = start();
        server.run("join alice op");
        server.run("join bob");
        assertEquals(List.of("[alice] [BabyZombieExp] BabyZombieExp v1.0 is up to date."),
                server.run("as alice bzexp check"));
        assertEquals(List.of("[alice] /bzexp <check|download>"), server.run("as alice bzexp"));
        // bob is not op and uses the alias babyzombieexp; he gets the server's generic
        // unknown-command reply rather than a plugin message.
        assertEquals(List.of("[bob] Either \"check\" is not a recognized command or you don't have permission to use it"),
                server.run("as bob babyzombieexp check"));
        List<String> out = server.run("bzexp download");
        assertTrue(out.get(0).startsWith("[console] [BabyZombieExp] Downloaded BabyZombieExp v1.0 "), out.get(0));
        // The download copies the published file's content into plugins/update/classes.
        assertEquals("BabyZombieExp v1.0.jar", Files.readString(dir.resolve("plugins/update/classes")));

        publish("BabyZombieExp v1.1.jar");
        // Sets the v1.1 file's modification time a minute ahead before checking again; the check
        // must then report v1.1 over the v1.0 file.
        dir.resolve("updates/67896/BabyZombieExp v1.1.jar").toFile().setLastModified(System.currentTimeMillis() + 60000);
        assertEquals(List.of(AVAILABLE), server.run("bzexp check"));
        server.stop();
    }

    @Test
    void tabCompletesSubcommandsOrNoPermission() throws Exception {
        StandInServer server = start();
        server.run("join alice op");
        server.run("join bob");
        // An empty argument lists both subcommands for an op, and "d" narrows the list to
        // download. A non-op gets one no-permission entry in place of completions.
        assertEquals(List.of("[alice] tab: check, download"), server.run("tab alice bzexp \"\""));
        assertEquals(List.of("[alice] tab: download"), server.run("tab alice bzexp d"));
        assertEquals(List.of("[bob] tab: [Sorry, but you have zero permissions for this plugin...]"),
                server.run("tab bob bzexp c"));
        server.stop();
    }
}
