/*
 * Starts BabyZombieExp on a StandInServer and checks that the first start writes a config with EXP
 * 7, that a killed baby zombie gives that amount while an adult gives 5, and that a new EXP value
 * takes effect on the next start.
 */
package nu.brivotra.obsidian.BabyZombieExp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class BabyZombieExpTest {
    @TempDir
    Path dir;

    private StandInServer start() throws Exception {
        StandInServer server = new StandInServer(dir.toFile());
        server.load(new File(BabyZombieExp.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enableAll();
        return server;
    }

    @Test
    void babyZombieDropsConfiguredExp() throws Exception {
        StandInServer server = start();
        Path config = dir.resolve("plugins/BabyZombieExp/config.yml");
        assertTrue(Files.readString(config).contains("EXP: 7"));
        assertEquals("[server] exp 7", server.run("kill ZOMBIE baby").get(0));
        assertEquals("[server] exp 5", server.run("kill ZOMBIE").get(0));
        server.stop();

        // Written after stop, so the next start reads 20 instead of writing the default again.
        Files.writeString(config, "EXP: 20\n");
        assertEquals("[server] exp 20", start().run("kill ZOMBIE baby").get(0));
    }
}
