/*
 * Runs the AnimalsDropMeat plugin on a StandInServer in a temporary folder with a chosen
 * config.yml, then checks its effects through the transcript: the config written on the first
 * start and its migration, drops on kill split into stacks, smelting and burning in a furnace,
 * food substituted when named meat is eaten, and parsing of the animal list. Each test starts its
 * own server and stops the earlier one before starting again with a new config.
 */
package nu.brivotra.obsidian.AnimalsDropMeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// The config's values live in static fields, which carry over from one start to the next in this
// JVM, so each start writes the keys its test depends on.
class AnimalsDropMeatTest {
    @TempDir
    Path dir;

    /**
     * The file is written before the server is built so onEnable reads it; null leaves the file
     * already in the folder, or none, in which case the plugin writes its defaults.
     */
    private StandInServer start(String configYaml) throws Exception {
        if (configYaml != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), configYaml);
        }
        StandInServer server = new StandInServer(dir.toFile());
        server.load(new File(AnimalsDropMeat.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enableAll();
        return server;
    }

    private Path config() {
        return dir.resolve("plugins/AnimalsDropMeat/config.yml");
    }

    /**
     * Lines are joined without a trailing newline, so expected strings end without one.
     */
    private static String run(StandInServer server, String line) {
        return String.join("\n", server.run(line));
    }

    /**
     * The first %s fills RottenCooking.VanillaCooking and the second FurnaceUnStuck.Enabled; yes
     * and no are passed quoted so YAML reads them as strings, not booleans.
     */
    private static final String COOKING = "Advanced:\n  ConsumptionSubstitution:\n    RottenCooking:\n"
            + "      Enabled: true\n      VanillaCooking: %s\n    FurnaceUnStuck:\n      Enabled: %s\n"
            + "    ClownfishCooking:\n      Enabled: true\n";

    @Test
    void firstStartWritesConfigThenMigratesDeprecatedKeysAndWarnsOfInvalidValues() throws Exception {
        start(null).stop();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config().toFile());
        // The default config lists 15 animals under Animals.
        assertEquals(15, yaml.getConfigurationSection("Animals").getKeys(false).size());
        String c = "Advanced.ConsumptionSubstitution.";
        for (String key : new String[] { "CheckForUpdate", c + "Enabled", c + "RottenCooking.Enabled",
                c + "RottenCooking.FallbackItem", c + "RottenCooking.VanillaCooking", c + "FurnaceUnStuck.Enabled",
                c + "ClownfishCooking.Enabled", c + "UpdateInventory.MethodA", c + "UpdateInventory.MethodB",
                c + "UpdateInventory.MethodC", "Advanced.StackSplitSize" }) {
            assertTrue(yaml.isSet(key), key);
        }

        // Removes the current keys and writes the deprecated ones in their place, together with an
        // invalid stack size of 0 and an unknown fallback item, so the second start must migrate
        // and warn.
        yaml.set(c + "RottenCooking.VanillaCooking", null);
        yaml.set(c + "FurnaceUnStuck", null);
        yaml.set(c + "RottenCooking.CancelVanilla", false);
        yaml.set(c + "RottenCooking.FurnaceUnStuck", false);
        yaml.set("Advanced.StackSplitSize", 0);
        yaml.set(c + "RottenCooking.FallbackItem", "rotten");
        yaml.save(config().toFile());
        List<String> log = start(null).getTranscript();
        assertTrue(log.contains("[console] [AnimalDM] Deprecated value " + c
                + "RottenCooking.CancelVanilla: false found in config. Updating config..."));
        assertTrue(log.contains("[server] WARNING [AnimalDM] Advanced.StackSplitSize has an invalid value - using \"3\" instead!"));
        assertTrue(log.contains("[server] WARNING [AnimalDM] RottenCooking.FallbackItem has an invalid value - using \"pork\" instead!"));
        yaml = YamlConfiguration.loadConfiguration(config().toFile());
        // CancelVanilla false is migrated to VanillaCooking "ignore", and the old
        // RottenCooking.FurnaceUnStuck false moves to FurnaceUnStuck.Enabled; the default of true
        // on getBoolean shows the key was actually written.
        assertEquals("ignore", yaml.getString(c + "RottenCooking.VanillaCooking"));
        assertFalse(yaml.getBoolean(c + "FurnaceUnStuck.Enabled", true));
        assertFalse(yaml.isSet(c + "RottenCooking.CancelVanilla") || yaml.isSet(c + "RottenCooking.FurnaceUnStuck"));
    }

    @Test
    void killedAnimalsDropNamedMeatInSplitStacks() throws Exception {
        // Qty 7 with rate 1 and a split size of 3 gives stacks of 3, 3 and 1.
        StandInServer server = start("Advanced:\n  StackSplitSize: 3\nAnimals:\n  Horse:\n"
                + "  - {NameRaw: Raw Pony, TypeRaw: beef, NameCooked: Pony Steak, TypeCooked: beef}\n"
                + "  - {Qty: 7, Rate: 1}\n");
        String raw = "[server] drop 3 x RAW_BEEF \"Raw Pony\"\n";
        assertEquals(raw + raw + "[server] drop 1 x RAW_BEEF \"Raw Pony\"\n[server] exp 1", run(server, "kill HORSE"));
        String cooked = "[server] drop 3 x COOKED_BEEF \"Pony Steak\"\n";
        assertEquals(cooked + cooked + "[server] drop 1 x COOKED_BEEF \"Pony Steak\"\n[server] exp 1",
                run(server, "kill HORSE burning"));
        // A baby horse drops a single stack of 3 here, rather than the full 7.
        assertEquals(raw + "[server] exp 1", run(server, "kill HORSE baby"));
    }

    @Test
    void smeltingNamedMeatRottenFleshAndClownfish() throws Exception {
        // With VanillaCooking 'yes', named raw beef cooks to its configured cooked name, unnamed
        // beef stays unnamed, and rotten flesh and clownfish come out with their cooked names.
        StandInServer server = start(String.format(COOKING, "'yes'", true));
        assertEquals("[server] smelted 1 x COOKED_BEEF \"Horse Steak\"", run(server, "smelt RAW_BEEF \"Raw Horse Beef\""));
        assertEquals("[server] smelted 1 x COOKED_BEEF", run(server, "smelt RAW_BEEF"));
        assertEquals("[server] smelted 1 x ROTTEN_FLESH \"Broiled Rotten Flesh\"", run(server, "smelt ROTTEN_FLESH"));
        assertEquals("[server] smelted 1 x RAW_FISH:2 \"Baked Clownfish\"", run(server, "smelt RAW_FISH:2"));
        server.stop();
        server = start(String.format(COOKING, "'no'", true));
        // 'no' cancels the burn, so rotten flesh does not start cooking.
        assertEquals("[server] burn cancelled", run(server, "smelt ROTTEN_FLESH"));
        server.stop();
        server = start(String.format(COOKING, "ignore", true));
        // 'ignore' lets rotten flesh smelt but gives the result no name.
        assertEquals("[server] smelted 1 x ROTTEN_FLESH", run(server, "smelt ROTTEN_FLESH"));
        server.stop();
        // With both options off the recipes are never added, so neither item can be smelted.
        server = start("Advanced:\n  ConsumptionSubstitution:\n    RottenCooking:\n      Enabled: false\n"
                + "    ClownfishCooking:\n      Enabled: false\n");
        assertEquals("[server] cannot smelt 1 x ROTTEN_FLESH", run(server, "smelt ROTTEN_FLESH"));
        assertEquals("[server] cannot smelt 1 x RAW_FISH:2", run(server, "smelt RAW_FISH:2"));
    }

    @Test
    void burnUnderCookedRottenFleshOrClownfishIsCancelled() throws Exception {
        StandInServer server = start(String.format(COOKING, "'yes'", true));
        // An item that already bears its cooked name is not cooked again; with FurnaceUnStuck on,
        // the furnace block is turned back to an unlit FURNACE.
        assertEquals("[server] burn cancelled", run(server, "smelt ROTTEN_FLESH \"Broiled Rotten Flesh\""));
        assertEquals("[server] block FURNACE at 0 63 0 world", run(server, "block 0 63 0"));
        assertEquals("[server] burn cancelled", run(server, "smelt RAW_FISH:2 \"Baked Clownfish\""));
        assertEquals("[server] block FURNACE at 0 63 0 world", run(server, "block 0 63 0"));
        server.stop();
        server = start(String.format(COOKING, "'yes'", false));
        // With FurnaceUnStuck off the burn is still cancelled, but the block is left as
        // BURNING_FURNACE.
        assertEquals("[server] burn cancelled", run(server, "smelt RAW_FISH:2 \"Baked Clownfish\""));
        assertEquals("[server] block BURNING_FURNACE at 0 63 0 world", run(server, "block 0 63 0"));
    }

    @Test
    void eatingNamedMeatSubstitutesItsFood() throws Exception {
        // Uses the default config, whose named meats decide what is eaten in their place.
        StandInServer server = start(null);
        server.run("join alice");
        server.run("give alice PORK 2 \"Raw Cat Flesh\"");
        // The named pork is eaten as a melon; only one of the two is used, and the other stays in
        // the held slot.
        assertEquals("[server] alice ate 1 x MELON \"Raw Cat Flesh\"", run(server, "eat alice"));
        assertEquals("[server] alice slot 0 (held): 1 x PORK \"Raw Cat Flesh\"", run(server, "inv alice"));
        server.run("eat alice");
        server.run("give alice RAW_BEEF 1 \"Roasted Dragon Cutlet\"");
        // Another named meat is swapped for GOLDEN_APPLE:1, while "Raw Dog Meat" is eaten as
        // itself, and after it the inventory is empty.
        assertEquals("[server] alice ate 1 x GOLDEN_APPLE:1 \"Roasted Dragon Cutlet\"", run(server, "eat alice"));
        server.run("give alice RAW_BEEF 1 \"Raw Dog Meat\"");
        assertEquals("[server] alice ate 1 x RAW_BEEF \"Raw Dog Meat\"", run(server, "eat alice"));
        assertEquals("", run(server, "inv alice"));
    }

    @Test
    void dropQuantityRules() throws Exception {
        StandInServer server = start("Advanced:\n  StackSplitSize: 64\n  ConsumptionSubstitution:\n    RottenCooking:\n"
                + "      Enabled: true\nAnimals:\n"
                + "  Squid:\n  - {NameRaw: Raw Squid, TypeRaw: fish, NameCooked: Fried Calamari, TypeCooked: fish}\n"
                + "  - {Qty: 300, Rate: 5}\n"
                + "  Sheep:\n  - {NameRaw: Raw Mutton, TypeRaw: pork, NameCooked: Lamb, TypeCooked: pork}\n"
                + "  - {Qty: 5, Rate: 0}\n  - {Qty: 2, Rate: 1}\n"
                + "  Zombie:\n  - {Qty: 2, Rate: 1}\n");
        // a lone pair always gives its Qty, clamped to 256
        String stack = "[server] drop 64 x RAW_FISH \"Raw Squid\"\n";
        // 256 splits into exactly four stacks of 64 with nothing left over.
        assertEquals(stack + stack + stack + stack + "[server] exp 1", run(server, "kill SQUID"));
        // a pair of rate 0 among others is never picked
        for (int i = 0; i < 5; i++) {
            assertEquals("[server] drop 2 x PORK \"Raw Mutton\"\n[server] exp 1", run(server, "kill SHEEP"));
        }
        // a zombie has no raw meat: it drops its qty only burning, as cooked meat
        assertEquals("[server] exp 5", run(server, "kill ZOMBIE"));
        // With RottenCooking enabled in this config, the burning zombie's two items come out as
        // named cooked rotten flesh.
        assertEquals("[server] drop 2 x ROTTEN_FLESH \"Broiled Rotten Flesh\"\n[server] exp 5", run(server, "kill ZOMBIE burning"));
    }

    @Test
    void animalListDeserialisation() throws Exception {
        // horse and HORSE both map to Horse, which gives the duplicate warning. The lines also
        // cover an unknown meat type, an extra key, two cooked names for Wolf, a Qty that is not a
        // number, and an animal name the plugin does not recognise.
        List<String> log = start("Animals:\n"
                + "  horse:\n  - {NameRaw: Raw Pony, TypeRaw: mystery}\n  - {Qty: 1, Rate: 1, Extra: 1}\n"
                + "  HORSE:\n  - {Qty: 9, Rate: 1}\n"
                + "  Wolf:\n  - {NameCooked: A}\n  - {NameCooked: B, TypeCooked: chicken}\n  - {Qty: x, Rate: 1}\n"
                + "  Unicorn: []\n").getTranscript();
        for (String line : new String[] {
                "[server] WARNING [AnimalDM] \"Horse\" specified in config multiple times!",
                "[server] WARNING [AnimalDM] \"Horse\" raw meat type \"mystery\" is not a recognized meat type!",
                "[server] INFO [AnimalDM] \"Horse\" contains some unrecognized data. (Ignored)",
                "[server] INFO [AnimalDM] \"Horse\" cooked meat name not set. (Using default.)",
                "[server] WARNING [AnimalDM] \"Wolf\" cooked meat name specified more than once (2 times)!",
                "[server] INFO [AnimalDM] \"Wolf\" raw meat name not set. (Using default.)",
                "[console] [AnimalDM] Horse needed reserialization. Config updated.",
                "[server] INFO [AnimalDM] Animal list contains some unrecognized data. (Ignored)" }) {
            assertTrue(log.contains(line), line);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config().toFile());
        // Horse is written back with its missing values filled in: raw type beef, the cooked name
        // Horse Steak and its type, and the pair without its extra key.
        assertEquals("[{TypeRaw=beef, NameRaw=Raw Pony}, {NameCooked=Horse Steak, TypeCooked=beef}, {Rate=1, Qty=1}]",
                String.valueOf(yaml.getList("Animals.horse")));
        // Wolf keeps only the last cooked name, B, and receives the default raw name; its pair
        // with Qty x is dropped.
        assertEquals("[{TypeRaw=beef, NameRaw=Raw Dog Meat}, {NameCooked=B, TypeCooked=chicken}]",
                String.valueOf(yaml.getList("Animals.Wolf")));
    }
}
