/*
 * Runs a Bukkit plugin that keeps two YAML configurations: config.yml with plugin-wide options,
 * and sapling.yml with Assist, Delay and Chance values keyed by world, player and game mode, where
 * "*" stands for any world or any player. onEnable loads both files and saves them again on the
 * first server tick, optionally merging in changes made on disc; onDisable runs pending replants
 * and autosaves. The /sapass command either reads and writes sapling settings through
 * handleOtherCommand, setSetting, getSettingAssist and getSettingNumber, or queues a config
 * operation in one confirm slot shared by all senders until /sapass confirm runs it. checkConfig1
 * and checkConfig2 validate either config and, in autoclean mode, repair it after writing an undo
 * copy.
 */
package nu.brivotra.obsidian.SaplingAssist;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Extends JavaPlugin, so the server calls onEnable, onDisable and onCommand. getConfig,
 * reloadConfig and saveConfig come from that base and work on config.yml. The sapling config is
 * managed by hand through m_file2 and m_conf2, with matching getConfig2, reloadConfig2 and
 * saveConfig2 methods.
 */
public class SaplingAssist extends JavaPlugin
{
    /**
     * Chat prefix put in front of every message this class sends. The colour codes are embedded by
     * string concatenation of ChatColor values.
     */
    static final String s_TAG = ChatColor.DARK_GREEN + "[SaplingAssist]";
    /**
     * Callers append a permission node or a phrase, for example s_NO_PERMISSION +
     * "saplingassist.self.show.simple".
     */
    static final String s_NO_PERMISSION = ChatColor.DARK_RED + "You dont have permission ";
    static final String s_BREAK_DENIED = ChatColor.DARK_GRAY + "[SaplingAssist] " + ChatColor.DARK_RED + "This block is still under temporary protection.";

    /**
     * Wildcard used as a world key or a player key in the sapling config. For example,
     * "*.*.Survival.Delay" is the server-wide Survival delay, and "w.*.Survival.Delay" applies to
     * every player in world w.
     */
    static final String s_ALL = "*";

    /**
     * Base file names that are combined with one of the suffixes below. For example,
     * s_FILE_NAME_C2 + s_FILE_NAME_UNDO gives "sapling.undo.yml" in the plugin data folder.
     */
    static final String s_FILE_NAME_C1 = "config";
    static final String s_FILE_NAME_C2 = "sapling";

    /**
     * Suffix roles: .bak.yml is written by the backup command and read by restore. .undo.yml is
     * written before autoclean, reload and restore. .prev.yml is written before a confirmed save,
     * .auto.yml on disable, and plain .yml is the live file.
     */
    static final String s_FILE_NAME_BACKUP  = ".bak.yml";
    static final String s_FILE_NAME_UNDO    = ".undo.yml";
    static final String s_FILE_NAME_SAVE    = ".prev.yml";
    static final String s_FILE_NAME_AUTOSAVE= ".auto.yml";
    static final String s_FILE_NAME_DEFAULT = ".yml";

    /**
     * The live sapling.yml. It is set in onEnable, and getConfig2, reloadConfig2 and saveConfig2
     * all depend on it being set first.
     */
    private File m_file2;
    /**
     * The running sapling config. getConfig2 creates it lazily and reloadConfig2 replaces it with
     * a new object, so a reference held across a reload or a merge-save points at a stale config.
     */
    private YamlConfiguration m_conf2;

    /**
     * Created in onEnable and also passed to the listener. onDisable asks it to run every delayed
     * replant before the plugin shuts down.
     */
    private SaplingReplanter m_replanter;

    /**
     * These flags mirror plugin-config keys and are overwritten by every loadConfig1 call from
     * whichever config it receives, including the disc copy during a merge. For example,
     * b_playerDBeforeWorldD mirrors PlayerDefaultOverridesWorldDefault and b_mergeOnSave mirrors
     * MergeOnSave.
     */
    boolean b_autosaveEnabled = true;
    boolean b_useCurrentWorldAsDefault = true;
    boolean b_playerDBeforeWorldD = false;
    boolean b_useExtraSafeLoading = false;
    boolean b_mergeOnSave = true;
    boolean b_discChangesTakePrecedence1 = true;
    boolean b_discChangesTakePrecedence2 = true;
    /**
     * Set to true only when the matching undo file was written successfully. The loadundo confirm
     * commands check the flag and then clear it, so each undo copy can be loaded only once.
     */
    boolean b_undoPossible1 = false;
    boolean b_undoPossible2 = false;

    boolean b_useBreakDeniedSound = true;
    final Sound m_sndBreakDenied = Sound.WOOD_CLICK;
    final float m_volBreakDenied = 2.0f;
    final float m_pitBreakDenied = 1.2f;


    /**
     * These are the /sapass sub-commands. Each one carries a permission suffix (pname). The
     * setting commands also carry the config key they edit (cname): ON and OFF share "Assist",
     * then come "Delay" and "Chance". They also carry a fallback number that getSettingNumber
     * returns when no level holds a value: 1 for Delay and 100 for Chance.
     */
    public enum CEnum {
        NONE("")
        ,CONFIRM("")
        ,SHOW("show.simple")
        ,SHOWEXACT("show.advanced")
        ,ON("change.assist", "Assist")
        ,OFF("change.assist", "Assist")
        ,DELAY("change.delay", "Delay", 1)
        ,CHANCE("change.chance", "Chance", 100)
        ,AUTO("autosave")
        ,AUTO_ON("autosave")
        ,AUTO_OFF("autosave")
        ,SAVE("save")
        ,BACKUP("backup")
        ,RESTORE("restore")
        ,VALIDATE("validate")
        ,AUTOCLEAN("autoclean")
        ,RELOAD1("reload")
        ,RELOAD2("reload")
        ,LOADUNDO1("loadundo")
        ,LOADUNDO2("loadundo")
        ;

        /**
         * This is null for every constant built with the one-argument constructor. getCName is
         * therefore meaningful only for ON, OFF, DELAY and CHANCE.
         */
        private final String  m_cname;
        private final String  m_pname;
        private final int     m_defaultNum;

        /**
         * Used by the commands that only need a permission suffix: they get no config key and a
         * fallback number of 0.
         */
        private CEnum(String pname) {
            m_pname = pname;
            m_cname = null;
            m_defaultNum = 0;
        }

        private CEnum(String pname, String cname) {
            m_pname = pname;
            m_cname = cname;
            m_defaultNum = 0;
        }

        private CEnum(String pname, String cname, int num) {
            m_pname = pname;
            m_cname = cname;
            m_defaultNum = num;
        }


        public String getPName() {
            return m_pname;
        }

        public String getCName() {
            return m_cname;
        }

        public int getDNum() {
            return m_defaultNum;
        }
    }

    /**
     * A single confirm slot shared by all senders. It holds the queued command, the sender who
     * queued it, and the scheduler id of its expiry task, which is -1 when there is none.
     * clearPending resets all three together.
     */
    private CEnum m_pendingCommand = CEnum.NONE;
    private CommandSender m_pendingSender = null;
    private int m_pendingId = -1;


    /**
     * The order of these steps matters. m_file2 must be set before getConfig2 is first called.
     * loadConfig1 must run before loadConfig2, because loadConfig2 seeds the server-wide Delay
     * values from MinDelay in the running plugin config.
     */
    public void onEnable() {
        m_replanter = new SaplingReplanter(this);
        getServer().getPluginManager().registerEvents(new SaplingAssistListener(this, m_replanter), this);

        m_file2 = new File(getDataFolder(), s_FILE_NAME_C2 + s_FILE_NAME_DEFAULT);

        CommandSender console = getServer().getConsoleSender();
        loadConfig1(console, getConfig(), true);
        // Validation on load is skipped when merging is on, because the first-tick save then
        // autocleans the disc copy of sapling.yml anyway.
        loadConfig2(console, getConfig2(), !b_mergeOnSave);

        // save (and merge) configs on the first server tick
        Runnable task = new Runnable() {
            public void run() { delayedSave(); }
        };

        // No delay is given, so the task runs on the next server tick, after enabling has
        // finished.
        getServer().getScheduler().scheduleSyncDelayedTask(this, task);
    }

    /**
     * First replants the pending saplings, then persists the configs. With autosave on, both files
     * are copied to their .auto.yml names and the running configs are saved, merged if MergeOnSave
     * is set. With autosave off, only the running sapling config is written, to sapling.auto.yml,
     * and sapling.yml and config.yml are left untouched.
     */
    public void onDisable() {
        // run all delayed replants now
        CommandSender console = getServer().getConsoleSender();
        // Returns how many delayed replants were run immediately instead of at their scheduled
        // time.
        int replanted = m_replanter.RunAllScheduledNow();
        console.sendMessage(s_TAG + ChatColor.WHITE + " Shutdown: Replanted " + replanted + " delayed saplings...");

        if (b_autosaveEnabled) {
            // These copies capture the files on disc before the save below overwrites them. A
            // missing source file only produces a warning.
            backupPluginDataFile(getServer().getConsoleSender(), s_FILE_NAME_C1 + s_FILE_NAME_DEFAULT, s_FILE_NAME_C1 + s_FILE_NAME_AUTOSAVE);
            backupPluginDataFile(getServer().getConsoleSender(), s_FILE_NAME_C2 + s_FILE_NAME_DEFAULT, s_FILE_NAME_C2 + s_FILE_NAME_AUTOSAVE);
            if (b_mergeOnSave)
                console.sendMessage(s_TAG + ChatColor.WHITE + " AutoSave: saving running configs." + ChatColor.GRAY + " (Merging enabled)");
            else
                console.sendMessage(s_TAG + ChatColor.WHITE + " AutoSave: saving running configs.");
            saveConfigs(console, b_mergeOnSave, false);
        } else {
            // save running sapling config to the autosave file
            String fName = s_FILE_NAME_C2 + s_FILE_NAME_AUTOSAVE;
            File file = new File(getDataFolder(), fName);
            console.sendMessage(s_TAG + ChatColor.WHITE + " AutoSave: saving running " + s_FILE_NAME_C2 + " config to " + ChatColor.DARK_AQUA + fName);
            // copyDefaults is switched on for the save so that values held only as defaults are
            // written too; that covers everything loaded by reloadConfig2. The previous setting is
            // restored afterwards.
            boolean oldOption = getConfig2().options().copyDefaults();
            try {
                getConfig2().options().copyDefaults(true);
                getConfig2().save(file);
            }
            catch (IOException ex) {
                getLogger().log(Level.SEVERE, "Could not save " + s_FILE_NAME_C2 + " config to " + file, ex);
            }
            getConfig2().options().copyDefaults(oldOption);
        }

        // Called last, after the pending replants above have already run.
        m_replanter.OnPluginDisable();
    }

    /**
     * Runs once, on the first tick after onEnable, with the console as the sender.
     */
    public void delayedSave() {
        saveConfigs(getServer().getConsoleSender(), b_mergeOnSave, false);
    }

    /**
     * Reads the running plugin config, not the config being checked. A disc copy's own
     * ValidateOnLoad value therefore has no effect on its validation.
     */
    protected boolean validateOnLoad() {
        return getConfig().getBoolean("ValidateOnLoad");
    }

    /**
     * Saves the plugin config first and then the sapling config. When merging, each step reports
     * its progress to the sender.
     */
    private void saveConfigs(CommandSender sender, boolean merge, boolean quietNoUndo) {
        saveConfig1(sender, merge, quietNoUndo);
        saveConfig2(sender, merge, quietNoUndo);
    }

    /**
     * Writes config.yml. Without merge, this is a plain saveConfig with defaults copied in. With
     * merge, the disc file is loaded and cleaned, and its keys are folded into the running config
     * as defaults before saving, so edits made on disc while the server ran survive. Sender must
     * not be null when merge is true, because it is messaged directly.
     */
    protected void saveConfig1(CommandSender sender, boolean merge, boolean quietCleanNoUndo) {
        boolean oldOption = getConfig().options().copyDefaults();

        if (merge) {
            sender.sendMessage(s_TAG + ChatColor.WHITE + " Loading plugin config from disc to begin merge and cleanup...");

            File file = new File(getDataFolder(), s_FILE_NAME_C1 + s_FILE_NAME_DEFAULT);
            YamlConfiguration onDisc = YamlConfiguration.loadConfiguration(file);

            // we dont want to spam everyone with that many messages
            if (!quietCleanNoUndo) {
                // Autoclean with a sender first writes config.undo.yml from the running config,
                // then fixes the disc copy and reports every change.
                checkConfig1(sender, onDisc, true);
            }
            else {
                // autocleaning discard changes, validation not necessary unless cfg-option set
                checkConfig1(null, onDisc , validateOnLoad());
            }
            // This also sets every b_ flag from the disc values. The DiscChangesTakePrecedence1
            // check in the loop below therefore uses the disc file's setting.
            loadConfig1(null, onDisc, false);

            // Switched off while the defaults and the running config are cleaned, so getKeys on
            // the running config returns only explicitly set values.
            getConfig().options().copyDefaults(false);

            Configuration defaults = getConfig().getDefaults();
            // The sender is null and autoclean is true, so the defaults are repaired silently,
            // without an undo copy.
            checkConfig1(null, defaults, true);

            // clean running just in case...
            checkConfig1(null, getConfig(), true);

            // getKeys(true) lists keys at every depth, so both sections and leaf values appear.
            Set<String> keys = onDisc.getKeys(true);
            for (String key : keys) {
                // With disc precedence, every disc value wins: the running set value is removed
                // and the disc value becomes the default, which the save below writes out. The
                // DiscChangesTakePrecedence1 key itself is also taken from disc whenever the
                // running config has not set it.
                if (b_discChangesTakePrecedence1 || (key.equals("DiscChangesTakePrecedence1") && !getConfig().isSet(key))) {
                    getConfig().set(key, null);
                    getConfig().addDefault(key, onDisc.get(key));
                }
                else if (!getConfig().isSet(key)) {
                    // Without precedence, disc values only fill in keys that the running config
                    // has not set explicitly.
                    getConfig().addDefault(key, onDisc.get(key));
                }
            }

            try {
                // With copyDefaults on, save writes the merged defaults as well as the explicitly
                // set values.
                getConfig().options().copyDefaults(true);
                getConfig().save(file);
            }
            catch (IOException ex) {
                getLogger().log(Level.SEVERE, "Could not save plugin config to " + file, ex);
            }
        }
        else {
            // JavaPlugin.saveConfig writes getConfig() to config.yml, and the defaults are written
            // too because copyDefaults is on.
            getConfig().options().copyDefaults(true);
            saveConfig();
        }

        // Restores the option on both paths, so later getKeys calls on the running config behave
        // as they did before.
        getConfig().options().copyDefaults(oldOption);
    }

    /**
     * Writes the running sapling config to sapling.yml. With merge, the disc file is cleaned
     * first, and those of its values that differ from the running defaults are installed as
     * running defaults. After saving, reloadConfig2 rebuilds the running config from the written
     * file, replacing the m_conf2 object.
     */
    protected void saveConfig2(CommandSender sender, boolean merge, boolean quietCleanNoUndo) {
        boolean oldOption = getConfig2().options().copyDefaults();

        int mergeCount = 0;

        if (merge) {
            sender.sendMessage(s_TAG + ChatColor.WHITE + " Loading " + s_FILE_NAME_C2 + " config from disc to begin merge and cleanup...");

            // loadConfiguration returns an empty config when the file is missing or cannot be
            // parsed. In that case the merge adds nothing, and the save still writes the running
            // config.
            YamlConfiguration onDisc = YamlConfiguration.loadConfiguration(new File(getDataFolder(), s_FILE_NAME_C2 + s_FILE_NAME_DEFAULT));

            sender.sendMessage(s_TAG + ChatColor.GRAY + " File loaded. Cleaning loaded config...");

            // we dont want to spam everyone with that many messages
            if (!quietCleanNoUndo) {
                checkConfig2(sender, onDisc, true);
            }
            else {
                // autocleaning discard changes, validation not necessary unless cfg-option set
                checkConfig2(null, onDisc , validateOnLoad());
            }
            // Seeds the nine server-wide "*.*.<Mode>.<Setting>" keys into the disc copy where they
            // are absent. No sender is passed, so nothing is validated or reported.
            loadConfig2(null, onDisc, false);

            getConfig2().options().copyDefaults(false);

            // After reloadConfig2, these defaults hold everything loaded from sapling.yml, so they
            // are the values the disc copy is compared against.
            Configuration defaults = getConfig2().getDefaults();

            sender.sendMessage(s_TAG + ChatColor.GRAY + " Cleaning running config...");
            // Autocleans the running defaults. Because the sender is not null, saveBackup2 first
            // writes sapling.undo.yml.
            checkConfig2(sender, defaults, true);

            Set<String> keys = onDisc.getKeys(true);
            for (String key : keys) {
                Object data = onDisc.get(key);

                // A disc value applies when disc changes take precedence, or when the running
                // config has no explicit value. It is counted and installed only if it differs
                // from the running default; for example, a disc Delay of 20 against a running
                // default of 20 is skipped.
                if (b_discChangesTakePrecedence2 || !getConfig2().isSet(key)) {
                    if (defaults == null || !data.equals(defaults.get(key))) {
                        mergeCount++;
                        // The set value is cleared first, because an explicit value would hide the
                        // new default.
                        getConfig2().set(key, null);
                        getConfig2().addDefault(key, data);
                    }
                }
            }
        }

        try {
            getConfig2().options().copyDefaults(true);
            // A save failure is logged and the method carries on, so the reload below then reads
            // whatever file is on disc.
            getConfig2().save(m_file2);
        }
        catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save " + s_FILE_NAME_C2 + " config to " + m_file2, ex);
        }

        getConfig2().options().copyDefaults(oldOption);

        if (merge) {
            // Replaces m_conf2 with a new object whose defaults are the file just written. Values
            // that were set explicitly in memory become plain defaults again.
            reloadConfig2();
            if (mergeCount == 0) {
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Merge complete!");
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Merge complete!" + ChatColor.AQUA + " (" + mergeCount + " entries merged.)");
            }
        }
    }


    /**
     * Builds the running sapling config on first use. It requires m_file2, which onEnable sets.
     */
    protected YamlConfiguration getConfig2() {
        if (m_conf2 == null) {
            reloadConfig2();
        }
        return m_conf2;
    }

    /**
     * Everything read from sapling.yml is stored as defaults of an empty config, not as set
     * values. contains and get still find these values, while isSet does not, and save writes them
     * only while copyDefaults is on, which is why every save path toggles that option. A missing
     * file gives empty defaults.
     */
    private void reloadConfig2() {
        m_conf2 = new YamlConfiguration();
        m_conf2.addDefaults(YamlConfiguration.loadConfiguration(m_file2));
    }

    /**
     * True when a config has no root keys, neither set nor held as defaults (as after a merge, or
     * reloadConfig2).
     */
    private static boolean hasNoKeys(Configuration config) {
        Configuration defaults = config.getDefaults();
        return config.getKeys(false).isEmpty() && (defaults == null || defaults.getKeys(false).isEmpty());
    }


    /**
     * Ensures the server-wide keys "*.*.<Mode>.Assist/Delay/Chance" exist for all three modes.
     * With these in place, getSettingNumber's last lookup level always finds a value. Delay is
     * seeded from the plugin config's MinDelay (loadConfig1 seeds it as 1), and Chance is seeded
     * as 100.
     */
    protected void loadConfig2(final CommandSender sender, final FileConfiguration config, boolean validateCondition) {
        // A null sender means a silent load with no validation, as used by the merge paths.
        if (sender != null) {
            sender.sendMessage(s_TAG + ChatColor.WHITE + " loading " + s_FILE_NAME_C2 + " config...");
        }

        boolean oldOption = config.options().copyDefaults();
        // The previous option value is restored at the end, so the caller's setting is unchanged.
        config.options().copyDefaults(true);

        // Read from the running plugin config, so loadConfig1 must already have run. getInt gives
        // 0 when MinDelay is absent.
        int min = getConfig().getInt("MinDelay");
        // Builds "*.*.Survival.Assist", with the world first and the player second.
        String key = formatConfigString(s_ALL, s_ALL, GameMode.SURVIVAL, CEnum.ON);

        // contains also finds keys held only as defaults, so a value loaded by reloadConfig2 is
        // never replaced by the seed value.
        if (!config.contains(key)) {
            config.set(key, true);
        }
        key = formatConfigString(s_ALL, s_ALL, GameMode.SURVIVAL, CEnum.DELAY);
        if (!config.contains(key)) {
            config.set(key, min);
        }
        key = formatConfigString(s_ALL, s_ALL, GameMode.SURVIVAL, CEnum.CHANCE);
        if (!config.contains(key)) {
            config.set(key, 100);
        }

        key = formatConfigString(s_ALL, s_ALL, GameMode.ADVENTURE, CEnum.ON);
        if (!config.contains(key)) {
            config.set(key, true);
        }
        key = formatConfigString(s_ALL, s_ALL, GameMode.ADVENTURE, CEnum.DELAY);
        if (!config.contains(key)) {
            config.set(key, min);
        }
        key = formatConfigString(s_ALL, s_ALL, GameMode.ADVENTURE, CEnum.CHANCE);
        if (!config.contains(key)) {
            config.set(key, 100);
        }

        key = formatConfigString(s_ALL, s_ALL, GameMode.CREATIVE, CEnum.ON);
        if (!config.contains(key)) {
            config.set(key, true);
        }
        key = formatConfigString(s_ALL, s_ALL, GameMode.CREATIVE, CEnum.DELAY);
        if (!config.contains(key)) {
            config.set(key, min);
        }
        key = formatConfigString(s_ALL, s_ALL, GameMode.CREATIVE, CEnum.CHANCE);
        if (!config.contains(key)) {
            config.set(key, 100);
        }

        config.options().copyDefaults(oldOption);

        if (sender != null) {
            // Validation runs only when both the caller's flag and the running ValidateOnLoad are
            // true.
            if (validateCondition && validateOnLoad()) {
                // validate on the next tick
                Runnable task = new Runnable() {
                    public void run() { checkConfig2(sender, config, false); }
                };
                // Deferred to the next tick. The task captures this sender and this config object,
                // so it validates that object even if m_conf2 has been replaced by then.
                getServer().getScheduler().scheduleSyncDelayedTask(this, task);
            }
            sender.sendMessage(s_TAG + ChatColor.WHITE + " finished loading " + s_FILE_NAME_C2 + " config.");
        }
    }

    /**
     * Copies a file inside the data folder byte for byte, replacing the target; for example,
     * config.yml to config.auto.yml. Any failure, including a missing source, only warns the
     * sender.
     */
    private void backupPluginDataFile(CommandSender sender, String sourceFile, String targetFile) {
        File f1 = new File(getDataFolder(), sourceFile);
        File f2 = new File(getDataFolder(), targetFile);

        sender.sendMessage(s_TAG + ChatColor.WHITE + " Backing up existing " + ChatColor.DARK_AQUA + sourceFile + ChatColor.WHITE + " to " + ChatColor.DARK_AQUA + targetFile);
        try {
            Files.copy(f1.toPath(), f2.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: failed to make backup.");
        }
    }

    /**
     * Seeds each of the ten known plugin settings that is absent, then copies the values into the
     * b_ fields. The flags therefore always reflect the config passed in, even when that is a disc
     * copy. A null sender suppresses both the messages and validation.
     */
    protected void loadConfig1(final CommandSender sender, final FileConfiguration config, boolean validateCondition) {
        if (sender != null) {
            sender.sendMessage(s_TAG + ChatColor.WHITE + " loading plugin config...");
        }

        boolean oldOption = config.options().copyDefaults();
        config.options().copyDefaults(true);

        String key = "AutoSaveToDefault";
        if (!config.contains(key)) {
            // The seed value is the current field, so a value set by the autosave command is kept
            // when a config is created fresh.
            config.set(key, b_autosaveEnabled);
        }
        key = "MinDelay";
        if (!config.contains(key)) {
            // The seeded range for Delay values is 1 to 300; onCommand rejects delay arguments
            // outside the MinDelay to MaxDelay range.
            config.set(key, 1);
        }
        key = "MaxDelay";
        if (!config.contains(key)) {
            config.set(key, 300);
        }
        key = "UseCurrentWorldAsDefault";
        if (!config.contains(key)) {
            config.set(key, true);
        }
        key = "PlayerDefaultOverridesWorldDefault";
        if (!config.contains(key)) {
            config.set(key, false);
        }
        key = "UseExtraSafeLoading";
        if (!config.contains(key)) {
            config.set(key, false);
        }
        key = "ValidateOnLoad";
        if (!config.contains(key)) {
            config.set(key, true);
        }
        key = "MergeOnSave";
        if (!config.contains(key)) {
            config.set(key, true);
        }
        key = "DiscChangesTakePrecedence1";
        if (!config.contains(key)) {
            config.set(key, true);
        }
        key = "DiscChangesTakePrecedence2";
        if (!config.contains(key)) {
            config.set(key, false);
        }

        // The second argument applies only when the key holds no boolean. The seeding above
        // normally guarantees that a value is present.
        b_autosaveEnabled = config.getBoolean("AutoSaveToDefault", b_autosaveEnabled);
        b_useCurrentWorldAsDefault = config.getBoolean("UseCurrentWorldAsDefault", true);
        b_playerDBeforeWorldD = config.getBoolean("PlayerDefaultOverridesWorldDefault", false);
        b_useExtraSafeLoading = config.getBoolean("UseExtraSafeLoading", false);
        b_mergeOnSave = config.getBoolean("MergeOnSave", true);
        b_discChangesTakePrecedence1 = config.getBoolean("DiscChangesTakePrecedence1", true);
        b_discChangesTakePrecedence2 = config.getBoolean("DiscChangesTakePrecedence2", false);

        config.options().copyDefaults(oldOption);

        if (sender != null) {
            // A check without autoclean: problems are reported to the sender and the config is
            // left unchanged.
            if (validateCondition && validateOnLoad()) {
                checkConfig1(sender, config, false);
            }
            sender.sendMessage(s_TAG + ChatColor.WHITE + " finished loading plugin config.");
        }
    }

    /**
     * A known plugin setting and its expected type: Boolean when isBoolean is true, otherwise
     * Integer.
     */
    private class Config1Entry
    {
        public final String name;
        public final boolean isBoolean;

        public Config1Entry(String name, boolean isBoolean) {
            this.name = name;
            this.isBoolean = isBoolean;
        }
    }

    /**
     * Checks the root keys of a plugin config against the ten known settings. Wrong types, wrong
     * letter case and unknown keys are counted, and with autoclean they are deleted or renamed.
     * MinDelay and MaxDelay are then range-checked. With a null sender, the method runs only when
     * autoclean is set, and then silently.
     */
    private void checkConfig1(CommandSender sender, Configuration config, boolean autoclean) {
        if (config == null)
            return;

        if (sender != null) {
            // make backup
            if (autoclean) {
                // The undo file is written from the running plugin config, whichever config is
                // being checked. Whether that write succeeds decides if loadundo1 can be used
                // later.
                if (b_undoPossible1 = saveBackup1(sender, s_FILE_NAME_C1 + s_FILE_NAME_UNDO)) {
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Begining validation of running plugin-config..." + ChatColor.GRAY + " (Undo possible)");
                }
                else {
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Begining validation of running plugin-config..." + ChatColor.YELLOW + " (Undo not possible)");
                }
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Begining validation of running plugin-config...");
            }
        }
        else if (!autoclean) {
            // With no sender and no autoclean there is nothing to report and nothing to change, so
            // the method returns.
            return;
        }

        int errorsFound = 0;
        boolean allErrorsFixed = true;

        Config1Entry[] entries = {
             new Config1Entry("AutoSaveToDefault", true)
            ,new Config1Entry("MinDelay", false)
            ,new Config1Entry("MaxDelay", false)
            ,new Config1Entry("UseCurrentWorldAsDefault", true)
            ,new Config1Entry("PlayerDefaultOverridesWorldDefault", true)
            ,new Config1Entry("UseExtraSafeLoading", true)
            ,new Config1Entry("ValidateOnLoad", true)
            ,new Config1Entry("MergeOnSave", true)
            ,new Config1Entry("DiscChangesTakePrecedence1", true)
            ,new Config1Entry("DiscChangesTakePrecedence2", true)
        };

        Set<String> root = config.getKeys(false);
        for (String key : root) {
            Object data = config.get(key);

            boolean knownKey = false;
            for (Config1Entry entry : entries) {
                // Names are matched ignoring case first, so "mindelay" is recognised as MinDelay
                // and then handled as a case error below.
                if (knownKey = key.equalsIgnoreCase(entry.name)) {
                    // Boolean settings must hold a Boolean, and MinDelay and MaxDelay must hold an
                    // Integer. For example, MinDelay: "5", which is a string, fails this check.
                    if (entry.isBoolean && !(data instanceof Boolean) || !entry.isBoolean && !(data instanceof Integer)) {
                        errorsFound++;
                        // setting has invalid type. deleting
                        if (autoclean) {
                            if (sender != null) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting \"" + key + "\" has invalid type. (Deleting...)");
                            }
                            config.set(key, null);
                            // The key has just been deleted, so the name check below is skipped.
                            break;
                        }
                        else {
                            if (sender != null) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting \"" + key + "\" has invalid type. (" + data.getClass() + ")");
                            }
                        }
                    }

                    // name must match exactly
                    if (key.equals(entry.name)) {
                        break;
                    }
                    // Reaching this point means the key differs from the known name only in letter
                    // case.
                    errorsFound++;
                    // If the correctly spelt key also exists, renaming would overwrite it. The
                    // conflict is therefore left for the user, and the run is marked as not fully
                    // fixed.
                    if (config.contains(entry.name)) {
                        allErrorsFixed = false;
                        if (sender != null) {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: both \"" + key + "\" and \"" + entry.name + "\" exist." + ChatColor.RED + " (Manual fix required!)");
                        }
                    }
                    else if (autoclean) {
                        if (sender != null) {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting are case-sensitive. \"" + key + "\" has incorrect case. (Renaming...)");
                        }
                        config.set(key, null);
                        // The rename moves the value to the correctly cased key and removes the
                        // old one.
                        config.set(entry.name, data);
                    }
                    else {
                        if (sender != null) {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting \"" + key + "\" in should be \"" + entry.name + "\". (case sensitive)");
                        }
                    }
                    break;
                }
            }

            // A key that matches no entry, such as "MaxDelays", counts as an error and is deleted
            // under autoclean.
            if (!knownKey) {
                errorsFound++;
                // unknown setting. deleting
                if (autoclean) {
                    if (sender != null) {
                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting \"" + key + "\" is invalid. (Deleting...)");
                    }
                    config.set(key, null);
                }
                else {
                    if (sender != null) {
                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting \"" + key + "\" is invalid.");
                    }
                }
            }
        }

        // special validation for some settings
        int min = config.getInt("MinDelay", 1);
        // Falls back to 1 and 300 when a key is missing or was deleted above.
        int max = config.getInt("MaxDelay", 300);

        if (min < 0) {
            errorsFound++;
            if (sender != null) {
                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: MinDelay is negative!");
            }
            if (autoclean) {
                min = 1;
                if (sender != null) {
                    sender.sendMessage(s_TAG + ChatColor.BLUE + " MinDelay auto-adjusted to 1");
                }
                config.set("MinDelay", 1);
            }
        }

        // Checked against min after any adjustment above. For example, MinDelay 400 with MaxDelay
        // 300 gives max = max(300, 400) = 400. MinDelay -5 becomes 1, which leaves a MaxDelay of
        // 300 valid.
        if (max < 0 || max < min) {
            errorsFound++;
            if (sender != null) {
                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: MaxDelay is negative or smaller than MinDelay!");
            }
            if (autoclean) {
                max = Math.max(300, min);
                if (sender != null) {
                    sender.sendMessage(s_TAG + ChatColor.BLUE + " MaxDelay auto-adjusted to " + max);
                }
                config.set("MaxDelay", max);
            }
        }

        // The summary is sent only when there is a sender. allErrorsFixed becomes false only in
        // the case where both spellings of a name exist.
        if (sender != null) {
            if (errorsFound == 0) {
                sender.sendMessage(s_TAG + " Config validated successfully!");
            }
            else if (autoclean) {
                if (allErrorsFixed) {
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Autoclean found " + errorsFound + " errors and fixed them!");
                }
                else {
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Autoclean found " + errorsFound + " errors but not all could be fixed.");
                }
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Config validation completed with " + errorsFound + " errors!");
            }
        }
    }

    /**
     * Walks the sapling config four levels deep: world, player, mode and setting. It checks that
     * worlds exist, that world and player names match the server's spelling, that mode and setting
     * names use their canonical case, and that values have the right type. With autoclean, invalid
     * entries are deleted and misspelt ones move to the corrected path. If the corrected path
     * already holds a value, the entry is left for a manual fix.
     */
    private void checkConfig2(CommandSender sender, Configuration config, boolean autoclean) {
        if (config == null)
            return;

        if (sender != null) {
            // make backup
            if (autoclean) {
                // Undo copy of the running sapling config, taken before any change is made.
                if (b_undoPossible2 = saveBackup2(sender, s_FILE_NAME_C2 + s_FILE_NAME_UNDO)) {
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Begining validation of running " + s_FILE_NAME_C2 + "-config..." + ChatColor.GRAY + " (Undo possible)");
                }
                else {
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Begining validation of running " + s_FILE_NAME_C2 + "-config..." + ChatColor.YELLOW + " (Undo not possible)");
                }
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Begining validation of running " + s_FILE_NAME_C2 + "-config...");
            }
        }
        else if (!autoclean) {
            return;
        }

        int errorsFound = 0;
        boolean allErrorsFixed = true;

        boolean oldOption = config.options().copyDefaults();
        // With copyDefaults on, getKeys also returns keys held only as defaults. The content
        // loaded into defaults by reloadConfig2 is therefore walked too.
        config.options().copyDefaults(true);

        // nested sampling
        // depth 1 is worlds
        // depth 2 is players
        // depth 3 is modes
        // depth 4.. are settings

        Set<String> root = config.getKeys(false);

        loop_root: for (String key1 : root) {
            String world;

            // The "*" world key is always accepted. Any other key must name a world the server
            // knows.
            if (!key1.equals(s_ALL)) {
                // w.getName() is the server's spelling of the world. If key1 is spelt differently,
                // world_is_correct is false below and the entries are renamed or merged.
                World w = getServer().getWorld(key1);
                if (w == null) {
                    errorsFound++;
                    // world does not exist on server
                    if (autoclean) {
                        if (sender != null) {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: world \"" + key1 + "\" in config doesn't exist on server! (Deleting...)");
                        }
                        config.set(key1, null);
                    }
                    else {
                        if (sender != null) {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: world \"" + key1 + "\" in config doesn't exist on server!");
                        }
                    }
                    continue loop_root;
                }
                world = w.getName();
            }
            else {
                world = key1;
            }

            // got 1-depth. check 2-depth

            ConfigurationSection csw = config.getConfigurationSection(key1);
            Set<String> players = csw == null ? null : csw.getKeys(false);

            // A world key with no player sections, or one holding a plain value instead of a
            // section, is removed under autoclean.
            if (players == null || players.isEmpty()) {
                errorsFound++;
                // world-depth section empty
                if (autoclean) {
                    if (sender != null) {
                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config entry \"" + key1 + "\" is empty. (Deleting...)");
                    }
                    config.set(key1, null);
                }
                else {
                    if (sender != null) {
                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config entry \"" + key1 + "\" is empty.");
                    }
                }
                continue loop_root;
            }

            boolean deleteKey1;
            boolean world_is_correct;
            boolean world_can_be_merged;

            if (key1.equals(world)) {
                world_is_correct = true;
                world_can_be_merged = false;
            }
            else {
                // If another world key already uses the server's spelling, this key's entries have
                // to be merged into it.
                world_can_be_merged = config.contains(world);
                world_is_correct = false;
            }

            if (sender != null) {
                if (!world_is_correct) {
                    errorsFound++;
                    if (autoclean) {
                        if (world_can_be_merged) {
                            // world, is wrong but does exist > merge
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: world \"" + key1 + "\" in config is called \"" + world + "\" on server. (case sensitive)");
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config contains entries for both \"" + key1 + "\" and \"" + world + "\". (Merging...)");
                        }
                        else {
                            // world is wrong. renaming
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: world \"" + key1 + "\" in config is called \"" + world + "\" on server. (Renaming...)");
                        }
                    }
                    else {
                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: world \"" + key1 + "\" in config is called \"" + world + "\" on server. (case sensitive)");
                        if (world_can_be_merged) {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config contains entries for both \"" + key1 + "\" and \"" + world + "\".");
                        }
                    }
                }
            }

            // A misspelt world key is deleted after its entries have moved, unless some entry
            // below had to stay, in which case deleteKey1 is reset to false.
            deleteKey1 = autoclean && !world_is_correct;

            loop_players: for (String key2 : players) {
                ConfigurationSection csp = csw.getConfigurationSection(key2);
                Set<String> modes = csp == null ? null : csp.getKeys(false);

                // check section
                if (modes == null || modes.isEmpty()) {
                    errorsFound++;
                    if (autoclean) {
                        if (sender != null) {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config entry \"" + key1 + "." + key2 + "\" is empty. (Deleting...)");
                        }
                        config.set(key1 + "." + key2, null);
                    }
                    else {
                        if (sender != null) {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config entry \"" + key1 + "." + key2 + "\" is empty.");
                        }
                    }
                    continue loop_players;
                }

                boolean deleteKey2;
                boolean player_is_correct = true;
                boolean player_can_be_merged = false;

                // Finds the server's spelling of the player name: the online player's name,
                // otherwise the name of an offline player who has played before. Any other name,
                // including "*", is kept as written and counts as correct.
                OfflinePlayer offP = getServer().getOfflinePlayer(key2);
                Player onP = offP.getPlayer();
                String player;

                if (onP != null) {
                    player = onP.getName();
                    onP = null;
                    // A difference in letter case makes the entry misspelt; for example, the key
                    // "p1" for a player named "P1".
                    player_is_correct = key2.equals(player);
                    if (!player_is_correct || !world_is_correct) {
                        if (world_is_correct) {
                            // Checks whether the correctly spelt player already has an entry in
                            // this world section.
                            player_can_be_merged = csw.contains(player);
                        }
                        else {
                            player_can_be_merged = config.contains(world + "." + player);
                        }
                    }
                }
                else {
                    if (offP.hasPlayedBefore()) {
                        player = offP.getName();
                        player_is_correct = key2.equals(player);
                        if (!player_is_correct || !world_is_correct) {
                            if (world_is_correct) {
                                player_can_be_merged = csw.contains(player);
                            }
                            else {
                                player_can_be_merged = config.contains(world + "." + player);
                            }
                        }
                    }
                    else {
                        player = key2;
                    }
                }

                offP = null;

                if (sender != null) {
                    if (!player_is_correct) {
                        errorsFound++;
                        if (autoclean) {
                            if (player_can_be_merged) {
                                // player, is wrong but does exist > merge
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: player \"" + key2 + "\" in config is called \"" + player + "\" on server. (case sensitive)");
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config contains entries for both \"" + key1 + "." + key2 + "\" and \"" + world + "." + player + "\". (Merging...)");
                            }
                            else {
                                // player is wrong. renaming
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: player \"" + key2 + "\" in config is called \"" + player + "\" on server. (Renaming...)");
                            }
                        }
                        else {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: player \"" + key2 + "\" in config is called \"" + player + "\" on server. (case sensitive)");
                            if (player_can_be_merged) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config contains entries for both \"" + key1 + "." + key2 + "\" and \"" + world + "." + player + "\".");
                            }
                        }
                    }
                }

                // A player entry under a misspelt world key or player key is removed once its
                // modes have moved.
                deleteKey2 = autoclean && (!world_is_correct || !player_is_correct);

                // got 2-depth. check 3-depth
                loop_modes: for (String key3 : modes) {
                    ConfigurationSection csm = csp.getConfigurationSection(key3);
                    Set<String> settings = null;
                    // The player's default section; the same mode section is taken from it so that
                    // modes held only as defaults still yield their settings.
                    ConfigurationSection csmd = csp.getDefaultSection();

                    if (csmd != null)
                        csmd = csmd.getConfigurationSection(key3);

                    if (csm == null) {
                        settings = csmd == null ? null : csmd.getKeys(false);
                    }
                    else {
                        // Set keys and default keys are combined. For example, Delay set
                        // explicitly and Assist held only as a default gives both keys.
                        settings = csm.getKeys(false);
                        if (csmd != null)
                            settings.addAll(csmd.getKeys(false));
                    }

                    // check section
                    if (settings == null || settings.isEmpty()) {
                        errorsFound++;
                        if (autoclean) {
                            if (sender != null) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config entry \"" + key1 + "." + key2 + "." + key3 + "\" is empty. (Deleting...)");
                            }
                            config.set(key1 + "." + key2 + "." + key3, null);
                        }
                        else {
                            if (sender != null) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config entry \"" + key1 + "." + key2 + "." + key3 + "\" is empty.");
                            }
                        }
                        continue loop_modes;
                    }

                    boolean deleteKey3;
                    boolean mode_is_correct = true;
                    boolean mode_can_be_merged = false;

                    String mode;

                    // Mode names are matched ignoring case and mapped to the canonical "Creative",
                    // "Survival" or "Adventure" that formatConfigString writes.
                    if (key3.equalsIgnoreCase("creative")) {
                        mode = "Creative";
                        mode_is_correct = key3.equals(mode);

                        // When any part of the path is misspelt, this looks for the same mode
                        // already stored under the corrected world, player and mode path.
                        if (!mode_is_correct || !player_is_correct || !world_is_correct) {
                            if (world_is_correct) {
                                if (player_is_correct) {
                                    mode_can_be_merged = csp.contains(mode);
                                }
                                else {
                                    mode_can_be_merged = csw.contains(player + "." + mode);
                                }
                            }
                            else {
                                mode_can_be_merged = config.contains(world + "." + player + "." + mode);
                            }
                        }
                    }
                    else if (key3.equalsIgnoreCase("survival")) {
                        mode = "Survival";
                        mode_is_correct = key3.equals(mode);

                        if (!mode_is_correct || !player_is_correct || !world_is_correct) {
                            if (world_is_correct) {
                                if (player_is_correct) {
                                    mode_can_be_merged = csp.contains(mode);
                                }
                                else {
                                    mode_can_be_merged = csw.contains(player + "." + mode);
                                }
                            }
                            else {
                                mode_can_be_merged = config.contains(world + "." + player + "." + mode);
                            }
                        }
                    }
                    else if (key3.equalsIgnoreCase("adventure")) {
                        mode = "Adventure";
                        mode_is_correct = key3.equals(mode);

                        if (!mode_is_correct || !player_is_correct ||!world_is_correct) {
                            if (world_is_correct) {
                                if (player_is_correct) {
                                    mode_can_be_merged = csp.contains(mode);
                                }
                                else {
                                    mode_can_be_merged = csw.contains(player + "." + mode);
                                }
                            }
                            else {
                                mode_can_be_merged = config.contains(world + "." + player + "." + mode);
                            }
                        }
                    }
                    // mode not valid
                    else {
                        // Any other mode key is an error and is removed under autoclean. Its
                        // settings are not examined.
                        errorsFound++;
                        if (autoclean) {
                            if (sender != null) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: mode \"" + key1 + "." + key2 + "." + key3 + "\" is invalid. (Deleting...)");
                            }
                            config.set(key1 + "." + key2 + "." + key3, null);
                        }
                        else {
                            if (sender != null) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: mode \"" + key1 + "." + key2 + "." + key3 + "\" is invalid.");
                            }
                        }
                        continue loop_modes;
                    }

                    if (sender != null && !mode_is_correct) {
                        errorsFound++;
                        if (autoclean) {
                            if (mode_can_be_merged) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: mode \"" + key3 + "\" in config should be \"" + mode + "\". (case sensitive)");
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config contains entries for both \"" + key1 + "." + key2 + "." + key3 + "\" and \"" + world + "." + player + "." + mode + "\". (Merging...)");
                            }
                            else {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: mode \"" + key3 + "\" in config should be \"" + mode + "\". (Renaming...)");
                            }
                        }
                        else {
                            sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: mode \"" + key3 + "\" in config is incorrect. (case sensitive - " + mode + ")");
                            if (mode_can_be_merged) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: config contains entries for both \"" + key1 + "." + key2 + "." + key3 + "\" and \"" + world + "." + player + "." + mode + "\".");
                            }
                        }
                    }

                    // The old mode path is removed after its settings have moved, if any part of
                    // that path was misspelt.
                    deleteKey3 = autoclean && (!world_is_correct || !player_is_correct || !mode_is_correct);

                    String oldKey, newKey;

                    // loop 4-depth
                    loop_settings: for(String key4 : settings) {
                        // oldKey is the setting's path as written in the config. newKey below is
                        // the same path with every part in its canonical spelling.
                        oldKey = key1 + "." + key2 + "." + key3 + "." + key4;
                        boolean doMerge = false;
                        boolean correct = true;

                        Object data = null;
                        // A set value wins; otherwise the value held as a default is used.
                        if (csm != null) {
                            data = csm.get(key4);
                        }
                        if (data == null) {
                            data = csmd.get(key4);
                        }

                        String setting;

                        // Assist must be a Boolean. Delay and Chance, below, must be Integers.
                        if (key4.equalsIgnoreCase(CEnum.ON.getCName())) {
                            setting = CEnum.ON.getCName();
                            if (!(data instanceof Boolean)) {
                                errorsFound++;
                                if (autoclean) {
                                    if (sender != null) {
                                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: \"" + oldKey + "\" has invalid type. (Deleting...)");
                                    }
                                    config.set(oldKey, null);
                                }
                                else {
                                    if (sender != null) {
                                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: \"" + oldKey + "\" has invalid type: " + data.getClass());
                                    }
                                }
                                continue loop_settings;
                            }
                            // For example, oldKey "World1.p1.creative.assist" gives newKey
                            // "world1.P1.Creative.Assist" when the server spells the world
                            // "world1" and the player "P1".
                            newKey = world + "." + player + "." + mode + "." + setting;
                            correct = key4.equals(setting);
                            // doMerge is true when the corrected path already holds this setting.
                            // It is checked in the deepest section whose name is already correct.
                            if (!correct || !mode_is_correct || !player_is_correct || !world_is_correct) {
                                if (world_is_correct) {
                                    if (player_is_correct) {
                                        if (mode_is_correct) {
                                            // Everything except the setting name is correct, so
                                            // the correctly cased setting is looked up in the same
                                            // mode section and in its defaults.
                                            doMerge = (csm != null) && csm.contains(setting) || (csmd != null) && csmd.contains(setting);
                                        }
                                        else {
                                            doMerge = csp.contains(mode + "." + setting);
                                        }
                                    }
                                    else {
                                        doMerge = csw.contains(player + "." + mode + "." + setting);
                                    }
                                }
                                else {
                                    doMerge = config.contains(newKey);
                                }
                            }
                        }
                        else if (key4.equalsIgnoreCase(CEnum.DELAY.getCName())) {
                            setting = CEnum.DELAY.getCName();
                            if (!(data instanceof Integer)) {
                                errorsFound++;
                                if (autoclean) {
                                    if (sender != null) {
                                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: \"" + oldKey + "\" has invalid type. (Deleting...)");
                                    }
                                    config.set(oldKey, null);
                                }
                                else {
                                    if (sender != null) {
                                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: \"" + oldKey + "\" has invalid type: " + data.getClass());
                                    }
                                }
                                continue loop_settings;
                            }
                            newKey = world + "." + player + "." + mode + "." + setting;
                            correct = key4.equals(setting);
                            if (!correct || !mode_is_correct || !player_is_correct || !world_is_correct) {
                                if (world_is_correct) {
                                    if (player_is_correct) {
                                        if (mode_is_correct) {
                                            doMerge = (csm != null) && csm.contains(setting) || (csmd != null) && csmd.contains(setting);
                                        }
                                        else {
                                            doMerge = csp.contains(mode + "." + setting);
                                        }
                                    }
                                    else {
                                        doMerge = csw.contains(player + "." + mode + "." + setting);
                                    }
                                }
                                else {
                                    doMerge = config.contains(newKey);
                                }
                            }
                        }
                        else if (key4.equalsIgnoreCase(CEnum.CHANCE.getCName())) {
                            setting = CEnum.CHANCE.getCName();
                            if (!(data instanceof Integer)) {
                                errorsFound++;
                                if (autoclean) {
                                    if (sender != null) {
                                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: \"" + oldKey + "\" has invalid type. (Deleting...)");
                                    }
                                    config.set(oldKey, null);
                                }
                                else {
                                    if (sender != null) {
                                        sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: \"" + oldKey + "\" has invalid type: " + data.getClass());
                                    }
                                }
                                continue loop_settings;
                            }
                            newKey = world + "." + player + "." + mode + "." + setting;
                            correct = key4.equals(setting);
                            if (!correct || !mode_is_correct || !player_is_correct || !world_is_correct) {
                                if (world_is_correct) {
                                    if (player_is_correct) {
                                        if (mode_is_correct) {
                                            doMerge = (csm != null) && csm.contains(setting) || (csmd != null) && csmd.contains(setting);
                                        }
                                        else {
                                            doMerge = csp.contains(mode + "." + setting);
                                        }
                                    }
                                    else {
                                        doMerge = csw.contains(player + "." + mode + "." + setting);
                                    }
                                }
                                else {
                                    doMerge = config.contains(newKey);
                                }
                            }
                        }
                        else {
                            // An unknown setting name, such as "Delays", is an error and is
                            // removed under autoclean.
                            errorsFound++;
                            if (autoclean) {
                                if (sender != null) {
                                    sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting \"" + oldKey + "\" is invalid. (Deleting...)");
                                }
                                config.set(oldKey, null);
                            }
                            else {
                                if (sender != null) {
                                    sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting \"" + oldKey + "\" is invalid.");
                                }
                            }
                            continue loop_settings;
                        }

                        // Counted separately from the conflict check below, so a misspelt setting
                        // whose target already exists adds two errors.
                        if (sender != null && !correct) {
                            errorsFound++;
                            if (autoclean && !doMerge) {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: mode \"" + key4 + "\" in config should be \"" + setting + "\". (Renaming...)");
                            }
                            else {
                                sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: setting \"" + key4 + "\" in config should be \"" + setting + "\". (case sensitive)");
                            }
                        }

                        // Moving this entry would overwrite the value already at newKey, so the
                        // entry is left in place.
                        if (doMerge) {
                            // rename/merge is impossible, warn user.
                            errorsFound++;
                            if (autoclean) {
                                if (sender != null) {
                                    sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: both \"" + oldKey + "\" and \"" + newKey + "\" exist." + ChatColor.RED + " (Manual fix required!)");
                                }
                                deleteKey3 = false; // dont delete 3-depth if unable to resolve all issues
                            }
                            else {
                                if (sender != null) {
                                    sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: both \"" + oldKey + "\" and \"" + newKey + "\" exist.");
                                }
                            }
                            continue loop_settings;
                        }

                        // The move clears the misspelt path and then writes the value under the
                        // corrected one.
                        if (autoclean) {
                            if(!world_is_correct || !player_is_correct || !mode_is_correct || !correct) {
                                config.set(oldKey, null);
                                config.set(newKey, data);
                            }
                        }

                        // finished with 4-depth loop
                    }

                    // 4-depth key-set modified. 3-depth requires cleanup
                    if (deleteKey3) {
                        // Reaching this line means the mode path was misspelt and no conflict
                        // forced it to stay.
                        config.set(key1 + "." + key2 + "." + key3, null);
                        // finished with 3-depth loop
                        continue loop_modes;
                    }

                    // 3-depth entry is kept, so 2-depth must stay too
                    deleteKey2 = false;

                    // finished with 3-depth loop
                }

                // 3-depth key-set modified. 2-depth requires cleanup
                if (deleteKey2) {
                    // Removes the misspelt player path; its modes were moved or deleted above.
                    config.set(key1 + "." + key2, null);
                    // finished with 2-depth loop
                    continue loop_players;
                }

                // 2-depth entry is kept, so 1-depth must stay too
                deleteKey1 = false;

                // finished with 2-depth loop
            }

            // 2-depth key-set modified. 1-depth requires cleanup
            if (deleteKey1) {
                // Removes the misspelt world key after all of its entries have moved.
                config.set(key1, null);
            }
            else if (autoclean && !world_is_correct) {
                // A misspelt world whose entries could not all move is left in place, and the
                // result is reported as not fully fixed.
                if (sender != null) {
                    sender.sendMessage(s_TAG + ChatColor.YELLOW + " Warning: was unable to delete entry \"" + key1 + "\"." + ChatColor.RED + " (Manual fix required!)");
                }
                allErrorsFixed = false;
            }

            // finished with 1-depth loop
        }

        // Restores the caller's copyDefaults setting after the walk.
        config.options().copyDefaults(oldOption);

        if (sender != null) {
            if (errorsFound == 0) {
                sender.sendMessage(s_TAG + " Config validated successfully!");
            }
            else if (autoclean) {
                if (allErrorsFixed) {
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Autoclean found " + errorsFound + " errors and fixed them!");
                }
                else {
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Autoclean found " + errorsFound + " errors but not all could be fixed.");
                }
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Config validation completed with " + errorsFound + " errors!");
            }
        }
    }


    /**
     * Reloads config.yml from disc after writing config.undo.yml. When UseExtraSafeLoading is on
     * and the undo copy failed, the running config is also kept as a string in memory. It is put
     * back if either config looks empty after the reload.
     */
    private void handleReload1(CommandSender sender) {
        // save a backup to allow undo in case loading screws up
        b_undoPossible1 = saveBackup1(sender, s_FILE_NAME_C1 + s_FILE_NAME_UNDO);
        // The extra in-memory copy is needed only when no undo file could be written.
        boolean doSafeCheckDeluxe = b_useExtraSafeLoading && !b_undoPossible1;
        String stringBackup1 = null;

        if (doSafeCheckDeluxe) {
            // copyDefaults on, so the copy holds the settings held as defaults too (this object is
            // replaced by reloadConfig below)
            getConfig().options().copyDefaults(true);
            stringBackup1 = getConfig().saveToString(); // in-memory copy of the running config
        }

        // JavaPlugin.reloadConfig replaces the object that getConfig returns with one read from
        // config.yml.
        reloadConfig();

        // A config with no root keys, whether set or held as defaults, counts as a failed reload.
        if (doSafeCheckDeluxe && (hasNoKeys(getConfig()) || hasNoKeys(getConfig2()))) {
            sender.sendMessage(s_TAG + " Config reloading appears to have failed (or config empty)! Undoing...");
            try {
                // The saved string is loaded into the new object that getConfig now returns.
                getConfig().loadFromString(stringBackup1);
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Previous running plugin config restored.");
            }
            catch (InvalidConfigurationException e1) {
                getLogger().log(Level.SEVERE, "Unexpected error occured while loading config from String!", e1);
                sender.sendMessage(s_TAG + ChatColor.RED + " Failed to restore previous running config!");
            }
        }

        // Seeds missing keys, refreshes the b_ flags, and validates if ValidateOnLoad is on.
        loadConfig1(sender, getConfig(), true);
        sender.sendMessage(s_TAG + " plugin config reloaded!");
    }

    /**
     * Follows the same steps as handleReload1, for the sapling config, using sapling.undo.yml and
     * reloadConfig2.
     */
    private void handleReload2(CommandSender sender) {
        // save a backup to allow undo in case loading screws up
        b_undoPossible2 = saveBackup2(sender, s_FILE_NAME_C2 + s_FILE_NAME_UNDO);
        boolean doSafeCheckDeluxe = b_useExtraSafeLoading && !b_undoPossible2;
        String stringBackup2 = null;

        if (doSafeCheckDeluxe) {
            // copyDefaults on, so the copy holds the settings held as defaults too (this object is
            // replaced by reloadConfig2 below)
            getConfig2().options().copyDefaults(true);
            stringBackup2 = getConfig2().saveToString(); // in-memory copy of the running config
        }

        // Builds a new m_conf2 whose defaults hold the contents of sapling.yml.
        reloadConfig2();

        if (doSafeCheckDeluxe && (hasNoKeys(getConfig()) || hasNoKeys(getConfig2()))) {
            sender.sendMessage(s_TAG + " Config reloading appears to have failed (or config empty)! Undoing...");
            try {
                // The saved values become set values of the new object, layered over the defaults
                // it got from the file.
                getConfig2().loadFromString(stringBackup2);
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Previous running " + s_FILE_NAME_C2 + " config restored.");
            }
            catch (InvalidConfigurationException e1) {
                getLogger().log(Level.SEVERE, "Unexpected error occured while loading config from String!", e1);
                sender.sendMessage(s_TAG + ChatColor.RED + " Failed to restore previous running config!");
            }
        }

        // Seeds the server-wide keys and, when enabled, schedules validation for the next tick.
        loadConfig2(sender, getConfig2(), true);
        sender.sendMessage(s_TAG + " " + s_FILE_NAME_C2 + " config reloaded!");
    }

    /**
     * Writes the running plugin config to the named file in the data folder and returns whether
     * that worked. It is used for both the .undo.yml and the .bak.yml copies.
     */
    private boolean saveBackup1(CommandSender sender, String fileName) {
        boolean success;
        sender.sendMessage(s_TAG + ChatColor.WHITE + " Saving running plugin config to " + ChatColor.DARK_AQUA + fileName);

        File file = new File(getDataFolder(), fileName);
        // copyDefaults on while saving, as in onDisable, so values held as defaults are written too
        boolean oldOption = getConfig().options().copyDefaults();
        try {
            getConfig().options().copyDefaults(true);
            getConfig().save(file);
            sender.sendMessage(s_TAG + " Config saved to " + ChatColor.DARK_AQUA + fileName);
            success = true;
        }
        catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config to " + file, ex);
            success = false;
        }
        getConfig().options().copyDefaults(oldOption);

        return success;
    }

    /**
     * Same as saveBackup1, for the running sapling config. Callers store the result in
     * b_undoPossible2 when writing the undo copy.
     */
    private boolean saveBackup2(CommandSender sender, String fileName) {
        boolean success;
        sender.sendMessage(s_TAG + ChatColor.WHITE + " Saving running " + s_FILE_NAME_C2 + " config to " + ChatColor.DARK_AQUA + fileName);

        File file = new File(getDataFolder(), fileName);
        // copyDefaults on while saving, as in onDisable, so values held as defaults are written too
        boolean oldOption = getConfig2().options().copyDefaults();
        try {
            getConfig2().options().copyDefaults(true);
            getConfig2().save(file);
            sender.sendMessage(s_TAG + " Config saved to " + ChatColor.DARK_AQUA + fileName);
            success = true;
        }
        catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config2 to " + file, ex);
            success = false;
        }
        getConfig2().options().copyDefaults(oldOption);

        return success;
    }

    /**
     * Loads a plugin config file from the data folder into the running config, then seeds and
     * validates it through loadConfig1. A missing file is only reported. With UseExtraSafeLoading,
     * a file that cannot be parsed causes the running config, saved as a string beforehand, to be
     * loaded back.
     */
    private void loadBackup1(CommandSender sender, String fileName) {
        File file = new File(getDataFolder(), fileName);

        sender.sendMessage(s_TAG + ChatColor.WHITE + " Loading plugin config from " + ChatColor.DARK_AQUA + fileName);

        String stringBackup = null;

        if (b_useExtraSafeLoading)
            stringBackup = getConfig().saveToString(); // in-memory copy of the running config

        try {
            // isFile is false both for a missing path and for a directory, so neither case reaches
            // load.
            if (file.isFile()) {
                getConfig().load(file);
                loadConfig1(sender, getConfig(), true);
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Config successfully loaded from \"" + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + "\"!");
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.GRAY + " Unable to load config. " + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + " does not exist!");
            }
        }
        catch (SecurityException sex) {
            getLogger().log(Level.SEVERE, "Access to " + file + " was denied by OS.", sex);
            sender.sendMessage(s_TAG + ChatColor.GRAY + " Unable to load " + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + ". Access denied by OS!");
        }
        catch (IOException e) {
            getLogger().log(Level.SEVERE, "IO exception occured when loading file \"" + file + "\".", e);
            sender.sendMessage(s_TAG + ChatColor.GRAY + " Unable to load " + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + ". IO error occured!");
        }
        catch (InvalidConfigurationException e) {
            sender.sendMessage(s_TAG + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + " is not a valid Config!");
            if (b_useExtraSafeLoading) {
                try {
                    getConfig().loadFromString(stringBackup);
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Previous running plugin config restored.");
                }
                catch (InvalidConfigurationException e1) {
                    getLogger().log(Level.SEVERE, "Unexpected error occured while loading config from String!", e1);
                    sender.sendMessage(s_TAG + ChatColor.RED + " Failed to restore previous running config!");
                }
            }
        }
    }

    /**
     * Same as loadBackup1, for the sapling config. The loaded values become set values over the
     * defaults from sapling.yml, and loadConfig2 schedules validation.
     */
    private void loadBackup2(CommandSender sender, String fileName) {
        File file = new File(getDataFolder(), fileName);

        sender.sendMessage(s_TAG + ChatColor.WHITE + " Loading " + s_FILE_NAME_C2 + " config from " + ChatColor.DARK_AQUA + fileName);

        String stringBackup = null;

        if (b_useExtraSafeLoading)
            stringBackup = getConfig2().saveToString(); // in-memory copy of the running config

        try {
            if (file.isFile()) {
                getConfig2().load(file);
                loadConfig2(sender, getConfig2(), true);
                sender.sendMessage(s_TAG + ChatColor.WHITE + " Config successfully loaded from \"" + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + "\"!");
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.GRAY + " Unable to load config. " + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + " does not exist!");
            }
        }
        catch (SecurityException sex) {
            getLogger().log(Level.SEVERE, "Access to " + file + " was denied by OS.", sex);
            sender.sendMessage(s_TAG + ChatColor.GRAY + " Unable to load " + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + ". Access denied by OS!");
        }
        catch (IOException e) {
            getLogger().log(Level.SEVERE, "IO exception occured when loading file \"" + file + "\".", e);
            sender.sendMessage(s_TAG + ChatColor.GRAY + " Unable to load " + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + ". IO error occured!");
        }
        catch (InvalidConfigurationException e) {
            sender.sendMessage(s_TAG + ChatColor.DARK_AQUA + fileName + ChatColor.GRAY + " is not a valid Config!");
            if (b_useExtraSafeLoading) {
                try {
                    getConfig2().loadFromString(stringBackup);
                    sender.sendMessage(s_TAG + ChatColor.WHITE + " Previous running " + s_FILE_NAME_C2 + " config restored.");
                }
                catch (InvalidConfigurationException e1) {
                    getLogger().log(Level.SEVERE, "Unexpected error occured while loading config from String!", e1);
                    sender.sendMessage(s_TAG + ChatColor.RED + " Failed to restore previous running config!");
                }
            }
        }
    }


    /**
     * Returns the mode part of a path with dots on both sides. Any mode other than Creative or
     * Survival maps to Adventure.
     */
    private String gameModeToConfigName(GameMode mode) {
        if (mode == GameMode.CREATIVE) {
            return ".Creative.";
        }
        else if (mode == GameMode.SURVIVAL) {
            return ".Survival.";
        }
        else {
            return ".Adventure.";
        }
    }

    /**
     * Builds a config path with the world first. For example, ("p1", "w", SURVIVAL, DELAY) gives
     * "w.p1.Survival.Delay", and ("*", "*", CREATIVE, ON) gives "*.*.Creative.Assist".
     */
    private String formatConfigString(String player, String world, GameMode mode, CEnum setting) {
        return world + "." + player + gameModeToConfigName(mode) + setting.getCName();
    }

    /**
     * The result of a lookup: the value and the config path it came from, which showInfo prints in
     * exact mode.
     */
    public class SettingReply<E>{
        public E m_data;
        public String m_source;
    }

    /**
     * Resolves Assist from the most specific to the least specific level: world+player first, then
     * world-wide or player-wide depending on PlayerDefaultOverridesWorldDefault, then the other of
     * the two, then "*.*". At the last level a missing key defaults to true for every mode except
     * Creative.
     */
    public SettingReply<Boolean> getSettingAssist(String target, String world, GameMode mode) {
        // Example: target "p1", world "w", Survival, with the player default not preferred. The
        // lookup tries "w.p1.Survival.Assist", then "w.*.Survival.Assist", then
        // "*.p1.Survival.Assist", and finally "*.*.Survival.Assist".
        SettingReply<Boolean> reply = new SettingReply<Boolean>();
        String s = formatConfigString(target, world, mode, CEnum.ON);
        // contains also sees values held as defaults, which is where the content of sapling.yml
        // lives.
        if (getConfig2().contains(s)) {
            reply.m_source = s;
            reply.m_data = getConfig2().getBoolean(s);
            return reply;
        }

        if (b_playerDBeforeWorldD) {
            s = formatConfigString(target, s_ALL, mode, CEnum.ON);
        }
        else {
            s = formatConfigString(s_ALL, world, mode, CEnum.ON);
        }

        if (getConfig2().contains(s)) {
            reply.m_source = s;
            reply.m_data = getConfig2().getBoolean(s);
            return reply;
        }

        if (b_playerDBeforeWorldD) {
            s = formatConfigString(s_ALL, world, mode, CEnum.ON);
        }
        else {
            s = formatConfigString(target, s_ALL, mode, CEnum.ON);
        }

        if (getConfig2().contains(s)) {
            reply.m_source = s;
            reply.m_data = getConfig2().getBoolean(s);
            return reply;
        }

        s = formatConfigString(s_ALL, s_ALL, mode, CEnum.ON);
        reply.m_source = s;
        // The source is reported as the server-wide path even when that key is missing and the
        // built-in fallback is used instead.
        reply.m_data = getConfig2().contains(s) ? getConfig2().getBoolean(s) : mode != GameMode.CREATIVE;
        return reply;
    }

    /**
     * A world-level lookup with no player: first the world's "*" entry, then the server-wide
     * entry, with the same built-in fallback.
     */
    public SettingReply<Boolean> getSettingAssist(String world, GameMode mode) {
        SettingReply<Boolean> reply = new SettingReply<Boolean>();

        String s = formatConfigString(s_ALL, world, mode, CEnum.ON);

        if (getConfig2().contains(s)) {
            reply.m_source = s;
            reply.m_data = getConfig2().getBoolean(s);
            return reply;
        }

        s = formatConfigString(s_ALL, s_ALL, mode, CEnum.ON);
        reply.m_source = s;
        reply.m_data = getConfig2().contains(s) ? getConfig2().getBoolean(s) : mode != GameMode.CREATIVE;
        return reply;
    }



    /**
     * Resolves Delay or Chance in the same four-level order as getSettingAssist. If even the
     * server-wide key is missing, it warns on the console and returns the CEnum fallback (1 for
     * Delay, 100 for Chance) with the source "error".
     */
    public SettingReply<Integer> getSettingNumber(String target, String world, GameMode mode, CEnum cdata) {
        SettingReply<Integer> reply = new SettingReply<Integer>();

        String s = formatConfigString(target, world, mode, cdata);
        if (getConfig2().contains(s)) {
            reply.m_source = s;
            reply.m_data = getConfig2().getInt(s);
            return reply;
        }

        if (b_playerDBeforeWorldD) {
            s = formatConfigString(target, s_ALL, mode, cdata);
        }
        else {
            s = formatConfigString(s_ALL, world, mode, cdata);
        }

        if (getConfig2().contains(s)) {
            reply.m_source = s;
            reply.m_data = getConfig2().getInt(s);
            return reply;
        }

        // This step tries whichever of the player-wide and world-wide paths was not tried in the
        // previous step.
        if (!b_playerDBeforeWorldD) {
            s = formatConfigString(target, s_ALL, mode, cdata);
        }
        else {
            s = formatConfigString(s_ALL, world, mode, cdata);
        }

        if (getConfig2().contains(s)) {
            reply.m_source = s;
            reply.m_data = getConfig2().getInt(s);
            return reply;
        }

        s = formatConfigString(s_ALL, s_ALL, mode, cdata);
        if (getConfig2().contains(s)) {
            reply.m_source = s;
            reply.m_data = getConfig2().getInt(s);
            return reply;
        }

        getServer().getConsoleSender().sendMessage(s_TAG + ChatColor.YELLOW + " WARNING: Config missing default settings!");
        reply.m_source = "error";
        reply.m_data = cdata.getDNum();
        return reply;
    }

    /**
     * A mutable holder, so that setSetting can pass back the world it actually wrote to.
     */
    private class StringContainer {
        public String str;
        public StringContainer(String str) {
            this.str = str;
        }
    }

    /**
     * Writes data for each mode at world.player.mode.setting. With maybeServerDefault, a mode that
     * has no entry for the given world is written under "*" instead. world.str then becomes "*",
     * so modes handled later and the caller's messages use "*" too. For example, with world "w"
     * and no "w.p1.Survival.Delay", the Survival value goes to "*.p1.Survival.Delay".
     */
    private void setSetting(String target, StringContainer world, EnumSet<GameMode> modes, CEnum cdata, Object data, boolean maybeServerDefault) {
        for (GameMode mode : modes) {
            String s = formatConfigString(target, world.str, mode, cdata);
            if (maybeServerDefault && !getConfig2().contains(s)) {
                s = formatConfigString(target, s_ALL, mode, cdata);
                world.str = s_ALL;
            }
            // set stores an explicit value, which hides any default loaded from sapling.yml at the
            // same path. The value reaches disc on the next save.
            getConfig2().set(s, data);
        }
    }




    /**
     * For example, (true, SURVIVAL) gives a green "ON" followed by " for Survival Mode" in white.
     */
    private String getAssistString(boolean state, GameMode mode) {
       return getOnOffString(state) + ChatColor.WHITE + getForModeString(mode);
    }

    private String getOnOffString(boolean state) {
        return (state ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF");
    }

    private String getForModeString(GameMode mode) {
        if (mode == GameMode.CREATIVE) {
            return " for Creative Mode";
        }
        else if (mode == GameMode.SURVIVAL) {
            return " for Survival Mode";
        }
        else {
            return " for Adventure Mode";
        }
    }


    /**
     * Tells both the sender and the affected online player, with one line per mode. The
     * Player-typed overload further down is chosen instead when the sender is a Player.
     */
    private void msgAssistChange(CommandSender sender, Player target, String world, boolean assist, EnumSet<GameMode> modes) {
        for (GameMode mode : modes) {
            String s = getAssistString(assist, mode);
            sender.sendMessage(s_TAG + ChatColor.WHITE + " Turned replant mode: " + s + " for "
                    + target.getDisplayName() + ChatColor.RESET + ChatColor.WHITE + " in world " + world);
            target.sendMessage(s_TAG + ChatColor.WHITE + " " + sender.getName() + ChatColor.WHITE
                    + " turned your replant mode: " + s + " in world " + world);
            }
    }

    /**
     * For a target that is not an online player, such as a plain name or "*". Only the sender is
     * told.
     */
    private void msgAssistChange(CommandSender sender, String target, String world, boolean assist, EnumSet<GameMode> modes) {
        for (GameMode mode : modes) {
            String s = getAssistString(assist, mode);
            sender.sendMessage(s_TAG + ChatColor.WHITE + " Turned replant mode: " + s + " for "
                    + target + ChatColor.WHITE +  " in world " + world);
        }
    }

    /**
     * For a player who changed their own settings.
     */
    private void msgAssistChange(Player player, String world, boolean assist, EnumSet<GameMode> modes) {
        for (GameMode mode : modes) {
            String s = getAssistString(assist, mode);
            player.sendMessage(s_TAG + ChatColor.WHITE + " Turned replant mode: " + s + " in world " + world);
        }
    }

    /**
     * The player-to-player variant: the target sees the sender's display name rather than getName.
     */
    private void msgAssistChange(Player sender, Player target, String world, boolean assist, EnumSet<GameMode> modes) {
        for (GameMode mode : modes) {
            String s = getAssistString(assist, mode);
            sender.sendMessage(s_TAG + ChatColor.WHITE + " Turned replant mode: " + s + " for "
                    + target.getDisplayName() + ChatColor.RESET + ChatColor.WHITE + " in world " + world);
            target.sendMessage(s_TAG + ChatColor.WHITE + " " + sender.getDisplayName() + ChatColor.RESET + ChatColor.WHITE
                    + " turned your replant mode: " + s + " in world " + world);
        }
    }


    /**
     * Follows the same pattern as msgAssistChange, for Delay and Chance changes.
     * command.getCName() supplies the setting name shown in the message.
     */
    private void msgNumberChange(CommandSender sender, Player target, String world, int number, EnumSet<GameMode> modes, CEnum command) {
        for (GameMode mode : modes) {
            String s = getForModeString(mode);
            sender.sendMessage(s_TAG + " " + command.getCName() + ChatColor.WHITE + " changed to "
                    + ChatColor.GOLD + number + ChatColor.WHITE + " for " + target.getDisplayName() + ChatColor.RESET
                    + ChatColor.WHITE + " in world " + world + s);
            target.sendMessage(s_TAG + " " + command.getCName() + ChatColor.WHITE + " changed to "
                    + ChatColor.GOLD + number + ChatColor.WHITE + " by " + sender.getName() + ChatColor.RESET
                    + ChatColor.WHITE + " in world " + world + s);
        }
    }

    private void msgNumberChange(CommandSender sender, String target, String world, int number, EnumSet<GameMode> modes, CEnum command) {
        for (GameMode mode : modes) {
            String s = getForModeString(mode);
            sender.sendMessage(s_TAG + " " + command.getCName() + ChatColor.WHITE + " changed to "
                    + ChatColor.GOLD + number + ChatColor.WHITE + " for " + target
                    + " in world " + world + s);
        }
    }

    private void msgNumberChange(Player player, String world, int number, EnumSet<GameMode> modes, CEnum command) {
        for (GameMode mode : modes) {
            String s = getForModeString(mode);
            player.sendMessage(s_TAG + " " + command.getCName() + ChatColor.WHITE + " changed to "
                    + ChatColor.GOLD + number + ChatColor.WHITE + " in world " + world + s);
        }
    }

    private void msgNumberChange(Player sender, Player target, String world, int number, EnumSet<GameMode> modes, CEnum command) {
        for (GameMode mode : modes) {
            String s = getForModeString(mode);
            sender.sendMessage(s_TAG + " " + command.getCName() + ChatColor.WHITE + " changed to "
                    + ChatColor.GOLD + number + ChatColor.WHITE + " for "  + target.getDisplayName() + ChatColor.RESET
                    + ChatColor.WHITE + " in world " + world + s);
            target.sendMessage(s_TAG + " " + command.getCName() + ChatColor.WHITE + " changed to "
                    + ChatColor.GOLD + number + ChatColor.WHITE + " by " + sender.getDisplayName() + ChatColor.RESET
                    + ChatColor.WHITE + " in world " + world + s);
        }
    }

    /**
     * For each mode, resolves Assist, Delay and Chance through the fallback chain. Exact mode
     * prints each value with the config path it came from; otherwise one summary line is sent.
     */
    private void showInfo(CommandSender sender, String target, String world, EnumSet<GameMode> modes, boolean showExact) {
        for (GameMode mode : modes) {
            SettingReply<Boolean> gAssist = getSettingAssist(target, world, mode);
            SettingReply<Integer> gDelay = getSettingNumber(target, world, mode, CEnum.DELAY);
            SettingReply<Integer> gChance = getSettingNumber(target, world, mode, CEnum.CHANCE);

            if (showExact) {
                sender.sendMessage(s_TAG + ChatColor.RESET + " " + target + ChatColor.RESET + " in "
                        + world + " has settings" + getForModeString(mode));
                sender.sendMessage(s_TAG + ChatColor.RESET + " >State  " + getOnOffString(gAssist.m_data)
                        + ChatColor.DARK_GRAY +  " [" + gAssist.m_source +  "]");
                sender.sendMessage(s_TAG + ChatColor.RESET + " >Delay  " + ChatColor.GOLD + gDelay.m_data
                        + ChatColor.DARK_GRAY +  " [" + gDelay.m_source +  "]");
                sender.sendMessage(s_TAG + ChatColor.RESET + " >Chance " + ChatColor.GOLD + gChance.m_data
                        + ChatColor.DARK_GRAY +  " [" + gChance.m_source +  "]");
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.RESET + " " + target + ChatColor.RESET
                        + " (in " + world + ") Delay: " + ChatColor.GOLD + gDelay.m_data + ChatColor.RESET
                        + " Chance: " + ChatColor.GOLD + gChance.m_data + ChatColor.RESET + " State: "
                        + getAssistString(gAssist.m_data, mode));
            }
        }
    }


    /**
     * Carries out show, on, off, delay and chance after onCommand has parsed the arguments. It
     * handles three cases: no player given (the sender's own settings), "*" (settings for every
     * player in a world, or server-wide), or a named player. Each case fills in a missing world
     * and mode set, checks a permission built from the case's prefix and the command's pname, and
     * then reads or writes the sapling config. It returns false only for commands it does not
     * handle.
     */
    private boolean handleOtherCommand(CommandSender sender, String targetName, String worldName, EnumSet<GameMode> modes, int number, CEnum command) {
        // player, world and mode may be null. need to check
        boolean maybeServerDefault = false;

        // console without a target works on the server-wide settings
        if (!(sender instanceof Player) && targetName == null) {
            // For example, the console running "/sapass on" gets target "*" and world "*". It is
            // then handled by the "*" case below, which requires
            // saplingassist.world.change.assist.
            targetName = s_ALL;
            if (worldName == null) {
                worldName = s_ALL;
            }
        }

        if (targetName == null) {
            Player target;
            String reqPermission;

            if (sender instanceof Player) {
                target = (Player)sender;
                targetName = target.getName();
                reqPermission = "saplingassist.self.";

                // if world is null, fill with current
                // if world is not null, keep it!
                if (worldName == null) {
                    // The sender's current world. With UseCurrentWorldAsDefault off, setSetting
                    // may move the write to "*".
                    worldName = target.getLocation().getWorld().getName();
                    // if using a current world as default location is disabled, tick server-wide default option
                    maybeServerDefault = !b_useCurrentWorldAsDefault;
                }
                else if (!worldName.equalsIgnoreCase(s_ALL)) {
                    // A named world is replaced by the server's spelling; "*" is kept as given.
                    World w = getServer().getWorld(worldName);
                    if (w == null) {
                        sender.sendMessage(s_TAG + ChatColor.GRAY + " World does not exist! " + ChatColor.ITALIC + "Ignoring command...");
                        return true;
                    }
                    worldName = w.getName();
                }

                if (modes == null) {
                    // Defaults to the player's current game mode only.
                    modes = EnumSet.of(target.getGameMode());
                }
            }
            else {
                if (worldName == null) {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " Must specify a player or a world!");
                    return true;
                }
                target = null;
                targetName = s_ALL;
                reqPermission = "saplingassist.world.";

                if (!worldName.equalsIgnoreCase(s_ALL)) {
                    World w = getServer().getWorld(worldName);
                    if (w == null) {
                        sender.sendMessage(s_TAG + ChatColor.GRAY + " World does not exist! " + ChatColor.ITALIC + "Ignoring command...");
                        return true;
                    }
                    worldName = w.getName();
                }

                if (modes == null) {
                    modes = EnumSet.allOf(GameMode.class);
                }
            }

            // For example, a player changing their own delay needs
            // "saplingassist.self.change.delay".
            reqPermission += command.getPName();

            if (!sender.hasPermission(reqPermission)) {
                sender.sendMessage(s_NO_PERMISSION + reqPermission);
                return true;
            }

            // setSetting may change the world to "*", so the messages read it back from this
            // container.
            StringContainer worldContainer = new StringContainer(worldName);

            switch(command) {
            case SHOW:
                showInfo(sender, targetName, worldName, modes, false);
                return true;

            case SHOWEXACT:
                showInfo(sender, targetName, worldName, modes, true);
                return true;

            case ON:
                setSetting(targetName, worldContainer, modes, command, true, maybeServerDefault);
                if (target == null)
                    msgAssistChange(sender, targetName, worldContainer.str, true, modes);
                else
                    msgAssistChange(target, worldContainer.str, true, modes);
                return true;

            case OFF:
                setSetting(targetName, worldContainer, modes, command, false, maybeServerDefault);
                if (target == null)
                    msgAssistChange(sender, targetName, worldContainer.str, false, modes);
                else
                    msgAssistChange(target, worldContainer.str, false, modes);
                return true;

            case DELAY:
            case CHANCE:
                setSetting(targetName, worldContainer, modes, command, number, maybeServerDefault);
                if (target == null)
                    msgNumberChange(sender, targetName, worldContainer.str, number, modes, command);
                else
                    msgNumberChange(target, worldContainer.str, number, modes, command);
                return true;

            default:
                return false;
            }
        }
        else if (targetName.equalsIgnoreCase(s_ALL)) {
            // Settings for all players use the world permission; for example,
            // saplingassist.world.show.simple.
            String reqPermission = "saplingassist.world." + command.getPName();

            if (!sender.hasPermission(reqPermission)) {
                sender.sendMessage(s_NO_PERMISSION + reqPermission);
                return true;
            }

            if (worldName == null) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " Must specify a world!");
                    return true;
                }
                // A player sender who gives no world edits their current world.
                worldName = ((Player)sender).getLocation().getWorld().getName();
                // if using a current world as default location is disabled, tick server-wide default option
                maybeServerDefault = !b_useCurrentWorldAsDefault;
            }
            else if (!worldName.equalsIgnoreCase(s_ALL)) {
                World w = getServer().getWorld(worldName);
                if (w == null) {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " World does not exist! " + ChatColor.ITALIC + "Ignoring command...");
                    return true;
                }
                worldName = w.getName();
            }

            if (modes == null) {
                if (sender instanceof Player) {
                    modes = EnumSet.of(((Player)sender).getGameMode());
                }
                else {
                    modes = EnumSet.allOf(GameMode.class);
                }
            }

            StringContainer worldContainer = new StringContainer(worldName);

            switch(command) {
            case SHOW:
                showInfo(sender, targetName, worldName, modes, false);
                return true;

            case SHOWEXACT:
                showInfo(sender, targetName, worldName, modes, true);
                return true;

            case ON:
                setSetting(targetName, worldContainer, modes, command, true, maybeServerDefault);
                msgAssistChange(sender, targetName, worldContainer.str, true, modes);
                return true;

            case OFF:
                setSetting(targetName, worldContainer, modes, command, false, maybeServerDefault);
                msgAssistChange(sender, targetName, worldContainer.str, false, modes);
                return true;

            case DELAY:
            case CHANCE:
                setSetting(targetName, worldContainer, modes, command, number, maybeServerDefault);
                msgNumberChange(sender, targetName, worldContainer.str, number, modes, command);
                return true;

            default:
                return false;
            }
        }
        else {
            // Settings of a named player require the other permission, even when the name is the
            // sender's own.
            String reqPermission = "saplingassist.other." + command.getPName();

            if (!sender.hasPermission(reqPermission)) {
                sender.sendMessage(s_NO_PERMISSION + reqPermission);
                return true;
            }

            Player s;
            if (sender instanceof Player) {
                s = (Player)sender;
            }
            else {
                s = null;
            }

            // Looks the player up by name. The name is then replaced by the server's spelling,
            // taken from the online player when there is one.
            OfflinePlayer offP = getServer().getOfflinePlayer(targetName);

            Player p = offP.getPlayer();
            if (p == null) {
                targetName = offP.getName();
            }
            else {
                targetName = p.getName();
            }

            // The world defaults to the target's world if the target is online, otherwise to the
            // sender's world. The console must name a world for an offline target.
            if (worldName == null) {
                if (p == null) {
                    if (s == null) {
                        sender.sendMessage(s_TAG + ChatColor.GRAY + " Must specify a world!");
                        return true;
                    }
                    worldName = s.getLocation().getWorld().getName();
                }
                else {
                    worldName = p.getLocation().getWorld().getName();
                }
                // if using a current world as default location is disabled, tick server-wide default option
                maybeServerDefault = !b_useCurrentWorldAsDefault;
            }
            else if (!worldName.equalsIgnoreCase(s_ALL)) {
                World w = getServer().getWorld(worldName);
                if (w == null) {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " World does not exist! " + ChatColor.ITALIC + "Ignoring command...");
                    return true;
                }
                worldName = w.getName();
            }

            if (modes == null) {
                if (p != null) {
                    // player exists. default to current game mode
                    modes = EnumSet.of(p.getGameMode());
                }
                else if (s != null) {
                    // sender is player. default to its game mode also if nothing set
                    modes = EnumSet.of(s.getGameMode());
                }
                else {
                    // sender is console
                    modes = EnumSet.of(GameMode.ADVENTURE, GameMode.CREATIVE, GameMode.SURVIVAL);
                }
            }

            StringContainer worldContainer = new StringContainer(worldName);

            switch(command) {
            case SHOW:
                showInfo(sender, targetName, worldName, modes, false);
                return true;

            case SHOWEXACT:
                showInfo(sender, targetName, worldName, modes, true);
                return true;

            case ON:
                setSetting(targetName, worldContainer, modes, command, true, maybeServerDefault);
                // Picks the overload by who is online: an offline target, a player sender with an
                // online target, or the console with an online target.
                if (p == null)
                    msgAssistChange(sender, targetName, worldContainer.str, true, modes);
                else if (s != null)
                    msgAssistChange(s, p, worldContainer.str, true, modes);
                else
                    msgAssistChange(sender, p, worldContainer.str, true, modes);
                return true;

            case OFF:
                setSetting(targetName, worldContainer, modes, command, false, maybeServerDefault);
                if (p == null)
                    msgAssistChange(sender, targetName, worldContainer.str, false, modes);
                else if (s != null)
                    msgAssistChange(s, p, worldContainer.str, false, modes);
                else
                    msgAssistChange(sender, p, worldContainer.str, false, modes);
                return true;

            case DELAY:
            case CHANCE:
                setSetting(targetName, worldContainer, modes, command, number, maybeServerDefault);
                if (p == null)
                    msgNumberChange(sender, targetName, worldContainer.str, number, modes, command);
                else if (s != null)
                    msgNumberChange(s, p, worldContainer.str, number, modes, command);
                else
                    msgNumberChange(sender, p, worldContainer.str, number, modes, command);
                return true;

            default:
                return false;
            }
        }
    }

    /**
     * Parses a mode list such as "c|s", "creative" or "survival|adventure" into a set, or returns
     * null if it cannot be read. It counts the characters other than '|' and subtracts 8 for
     * creative or survival, 1 for the letter c or s, and 9 or 1 for adventure or a. The adventure
     * forms match only if they account for all remaining characters, and anything left over means
     * unrecognised text.
     */
    private EnumSet<GameMode> stringToModeSet(String modeString) {
        if (modeString == null) {
            return null;
        }
        int length = modeString.length();
        // 27 fits the longest list, "creative|survival|adventure": 25 letters plus 2 separators.
        if (length==0 || length > 27) {
            return null;
        }

        EnumSet<GameMode> eSet = null;
        // Only characters are counted, so separators are optional; "cs" and "c|s" both parse to
        // Creative and Survival.
        int shouldBecomeZero = length - StringUtils.countMatches(modeString, "|");

        // "creative" has 8 characters; check the long form first.
        if (shouldBecomeZero >= 8 && StringUtils.containsIgnoreCase(modeString, "creative")) {
            shouldBecomeZero -= 8;
            eSet = EnumSet.of(GameMode.CREATIVE);
        }
        // alternative form also exists
        else if (StringUtils.containsIgnoreCase(modeString, "c")) {
            // The letter c anywhere in the string counts as one character.
            shouldBecomeZero--;
            eSet = EnumSet.of(GameMode.CREATIVE);
        }

        // "survival" has 8 characters
        if (shouldBecomeZero >= 8 && StringUtils.containsIgnoreCase(modeString, "survival")) {
            shouldBecomeZero -= 8;
            if (eSet == null) {
                eSet = EnumSet.of(GameMode.SURVIVAL);
            }
            else {
                eSet.add(GameMode.SURVIVAL);
            }
        }
        // alternative form also exists
        else if (StringUtils.containsIgnoreCase(modeString, "s")) {
            shouldBecomeZero--;
            if (eSet == null) {
                eSet = EnumSet.of(GameMode.SURVIVAL);
            }
            else {
                eSet.add(GameMode.SURVIVAL);
            }
        }

        // "adventure" has 9 characters
        if (shouldBecomeZero == 9 && StringUtils.containsIgnoreCase(modeString, "adventure")) {
            // Adventure must account for exactly what is left, which is why it is tested last. For
            // example, "s|adventure" has 11 characters; minus 1 separator gives 10, minus 1 for s
            // leaves 9, which matches adventure.
            shouldBecomeZero = 0;
            if (eSet == null) {
                eSet = EnumSet.of(GameMode.ADVENTURE);
            }
            else {
                eSet.add(GameMode.ADVENTURE);
            }
        }
        // alternative form also exists
        else if (shouldBecomeZero == 1 && StringUtils.containsIgnoreCase(modeString, "a")) {
            shouldBecomeZero = 0;
            if (eSet == null) {
                eSet = EnumSet.of(GameMode.ADVENTURE);
            }
            else {
                eSet.add(GameMode.ADVENTURE);
            }
        }

        // For example, "x" leaves 1, so the result is null. "c|x" also leaves 1 after the c, and
        // since it contains no a, it gives null too.
        if (shouldBecomeZero > 0) {
            // unexpected number of characters. return null
            return null;
        }
        else {
            // length was ok.
            return eSet;
        }
    }

    // cancels all pending confirm-command actions.
    public void clearPending() {
        clearPending(false);
    }

    /**
     * Empties the confirm slot. Unless silent is set, the sender who owned the slot is told their
     * command was cancelled. The expiry task is not cancelled here; cancelScheduled does that.
     */
    private void clearPending(boolean silent) {
        if (m_pendingSender != null) {
            if (!silent) {
                m_pendingSender.sendMessage(s_TAG + ChatColor.GRAY + " (Previous confirm command canceled...)");
            }
            m_pendingSender = null;
        }
        m_pendingCommand = CEnum.NONE;
        m_pendingId = -1;
    }

    /**
     * Acts only when the given sender owns the slot, so one sender's commands never clear another
     * sender's pending confirm.
     */
    private void cancelScheduled(CommandSender sender, boolean silent){
        if (sender == m_pendingSender) {
            if (m_pendingId != -1) {
                getServer().getScheduler().cancelTask(m_pendingId);
            }
            clearPending(silent);
        }
    }

    /**
     * Queues a config command for confirmation. The slot holds one command for one sender: while
     * it is taken, any other sender is refused, and the same sender's earlier command is replaced.
     * An expiry task clears the slot with a cancel message after 300 ticks, which the message
     * below presents as 15 seconds.
     */
    private void scheduleConfirm(CommandSender sender, CEnum ce) {
        if (m_pendingSender != null && sender != m_pendingSender) {
            sender.sendMessage(s_TAG + ChatColor.RESET + " \"" + m_pendingSender.getName() + ChatColor.YELLOW + "\" is executing confirm-commands right now, please wait...");
            return;
        }

        cancelScheduled(sender, false);

        Runnable task = new Runnable() {
            public void run() { clearPending(); }
        };

        m_pendingCommand = ce;
        m_pendingSender = sender;
        // The returned task id lets cancelScheduled stop the expiry when the command is confirmed
        // or replaced.
        m_pendingId = getServer().getScheduler().scheduleSyncDelayedTask(this, task, 300);
        sender.sendMessage(s_TAG + ChatColor.ITALIC + " You have 15sec to confirm this command with " + ChatColor.GREEN + "/sapass confirm");
    }

    /**
     * Runs the queued command for the sender who owns the slot, then cancels the expiry task and
     * empties the slot silently.
     */
    private void executeConfirm(CommandSender sender){
        if (m_pendingSender == null) {
            sender.sendMessage(s_TAG + ChatColor.GRAY + " Nothing to confirm right now.");
            return;
        }

        if (sender != m_pendingSender) {
            sender.sendMessage(s_TAG + ChatColor.RESET + " \"" + m_pendingSender.getName() + ChatColor.YELLOW + "\" is executing confirm-commands right now, please wait...");
            return;
        }

        // Keeps the files as they were on disc as *.prev.yml, then saves the running configs,
        // merging them if MergeOnSave is set.
        if (m_pendingCommand == CEnum.SAVE) {
            backupPluginDataFile(sender, s_FILE_NAME_C1 + s_FILE_NAME_DEFAULT, s_FILE_NAME_C1 + s_FILE_NAME_SAVE);
            backupPluginDataFile(sender, s_FILE_NAME_C2 + s_FILE_NAME_DEFAULT, s_FILE_NAME_C2 + s_FILE_NAME_SAVE);
            saveConfigs(sender, b_mergeOnSave, false);
            sender.sendMessage(s_TAG + " Configs saved!");
        }
        else if (m_pendingCommand == CEnum.RELOAD1) {
            handleReload1(sender);
        }
        else if (m_pendingCommand == CEnum.RELOAD2) {
            handleReload2(sender);
        }
        else if (m_pendingCommand == CEnum.BACKUP) {
            // The backups are written from the running configs, not copied from the files on disc.
            saveBackup1(sender, s_FILE_NAME_C1 + s_FILE_NAME_BACKUP);
            saveBackup2(sender, s_FILE_NAME_C2 + s_FILE_NAME_BACKUP);
        }
        else if (m_pendingCommand == CEnum.RESTORE) {
            // Only the sapling config is restored. Its current running state is written to
            // sapling.undo.yml first, so loadundo2 can return to it.
            b_undoPossible2 = saveBackup2(sender, s_FILE_NAME_C2 + s_FILE_NAME_UNDO);
            loadBackup2(sender, s_FILE_NAME_C2 + s_FILE_NAME_BACKUP);
        }
        else if (m_pendingCommand == CEnum.LOADUNDO1) {
            // The flag is cleared first, so a second loadundo1 is refused until another undo copy
            // has been written.
            if (b_undoPossible1) {
                b_undoPossible1 = false;
                loadBackup1(sender, s_FILE_NAME_C1 + s_FILE_NAME_UNDO);
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.GRAY + " Not able to undo anything right now...");
            }
        }
        else if (m_pendingCommand == CEnum.LOADUNDO2) {
            if (b_undoPossible2) {
                b_undoPossible2 = false;
                loadBackup2(sender, s_FILE_NAME_C2 + s_FILE_NAME_UNDO);
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.GRAY + " Not able to undo anything right now...");
            }
        }
        else if (m_pendingCommand == CEnum.VALIDATE) {
            // Report only: with autoclean off, both configs stay unchanged.
            checkConfig1(sender, getConfig(), false);
            checkConfig2(sender, getConfig2(), false);
        }
        else if (m_pendingCommand == CEnum.AUTOCLEAN) {
            checkConfig1(sender, getConfig(), true);
            checkConfig2(sender, getConfig2(), true);
            // the loaded file lives in the defaults (see reloadConfig2), so they are cleaned too
            checkConfig2(null, getConfig2().getDefaults(), true);
        }

        // Silent, so the owner does not receive the cancel message after a successful confirm.
        cancelScheduled(sender, true);
    }

    /**
     * Shows or sets the autosave flag. With one argument the flag is shown; a second argument of
     * true/t/on or false/f/off sets it. Only the field changes: the AutoSaveToDefault key is not
     * written here, so a later loadConfig1 sets the flag again from the config.
     */
    private boolean handleAutoCommand(CommandSender sender, String[] args) {
        if (sender.hasPermission("saplingassist.config.autosave")) {
            if (args.length == 2) {
                if (args[1].equalsIgnoreCase("false") || args[1].equalsIgnoreCase("f") || args[1].equalsIgnoreCase("off")) {
                    b_autosaveEnabled = false;
                }
                else if (args[1].equalsIgnoreCase("true") || args[1].equalsIgnoreCase("t") || args[1].equalsIgnoreCase("on")) {
                    b_autosaveEnabled = true;
                }
                else {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " Invalid argument for autosave! (Cant interpret \"" + args[1] + "\")");
                    return true;
                }
            }
            else if (args.length != 1) {
                sender.sendMessage(s_TAG + ChatColor.GRAY + " Too many arguments for autosave! (true/false to set or no argument to view)");
                return true;
            }
            sender.sendMessage(s_TAG + ChatColor.WHITE + " Autosave is " + (b_autosaveEnabled ? (ChatColor.GREEN + "ON") : (ChatColor.RED + "OFF")));
            return true;
        }
        else {
            sender.sendMessage(s_NO_PERMISSION + "to access " + s_TAG + ChatColor.DARK_RED + " autosave");
            return true;
        }
    }

    /**
     * Parses /sapass. The first argument selects the action. Config actions (save, reload, backup,
     * restore, loadundo, validate, autoclean) are permission-checked and queued for /sapass
     * confirm. confirm and autosave run at once. show, on, off, delay and chance go on to option
     * parsing and then to handleOtherCommand. Returning false makes the server print the command's
     * usage text.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // should be "sapass"
        if(command.getName().equalsIgnoreCase("sapass")){
            if (args.length==0) {
                return false;
            }

            // The index of the first p:, w: or m: option. delay and chance take a number at index
            // 1, which moves the options to index 2.
            int optionalArgIndex = 1;
            CEnum cEnum;

            if (args[0].equalsIgnoreCase("on")) {
                cEnum = CEnum.ON;
            }
            else if (args[0].equalsIgnoreCase("off")) {
                cEnum = CEnum.OFF;
            }
            else if (args[0].equalsIgnoreCase("show") || args[0].equalsIgnoreCase("s")) {
                cEnum = CEnum.SHOW;
            }
            else if (args[0].equalsIgnoreCase("showexact") || args[0].equalsIgnoreCase("se")) {
                cEnum = CEnum.SHOWEXACT;
            }
            else if (args[0].equalsIgnoreCase("delay") || args[0].equalsIgnoreCase("d")) {
                cEnum = CEnum.DELAY;
                optionalArgIndex = 2;
            }
            else if (args[0].equalsIgnoreCase("chance") || args[0].equalsIgnoreCase("c")) {
                // Here "c" means chance, not creative; modes are given only through the m: option.
                cEnum = CEnum.CHANCE;
                optionalArgIndex = 2;
            }
            else if (args[0].equalsIgnoreCase("save") || args[0].equalsIgnoreCase("sa")) {
                if (sender.hasPermission("saplingassist.config.save")) {
                    scheduleConfirm(sender, CEnum.SAVE);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to save the " + s_TAG + ChatColor.DARK_RED + " config!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("autosave") || args[0].equalsIgnoreCase("as")) {
                // Cancels any pending confirm of this sender before the autosave command is
                // handled.
                cancelScheduled(sender, false);
                return handleAutoCommand(sender, args);
            }
            else if (args[0].equalsIgnoreCase("reload1") || args[0].equalsIgnoreCase("r1")) {
                if (sender.hasPermission("saplingassist.config.reload")) {
                    scheduleConfirm(sender, CEnum.RELOAD1);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to reload this " + s_TAG + ChatColor.DARK_RED + " config!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("reload2") || args[0].equalsIgnoreCase("r2")) {
                if (sender.hasPermission("saplingassist.config.reload")) {
                    scheduleConfirm(sender, CEnum.RELOAD2);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to reload this " + s_TAG + ChatColor.DARK_RED + " config!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("backup") || args[0].equalsIgnoreCase("ba")) {
                if (sender.hasPermission("saplingassist.config.backup")) {
                    scheduleConfirm(sender, CEnum.BACKUP);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to backup the " + s_TAG + ChatColor.DARK_RED + " config!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("restore") || args[0].equalsIgnoreCase("re")) {
                if (sender.hasPermission("saplingassist.config.restore")) {
                    scheduleConfirm(sender, CEnum.RESTORE);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to restore the " + s_TAG + ChatColor.DARK_RED + " config!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("loadundo1") || args[0].equalsIgnoreCase("l1")) {
                if (sender.hasPermission("saplingassist.config.loadundo")) {
                    scheduleConfirm(sender, CEnum.LOADUNDO1);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to use the loadundo command!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("loadundo2") || args[0].equalsIgnoreCase("l2")) {
                if (sender.hasPermission("saplingassist.config.loadundo")) {
                    scheduleConfirm(sender, CEnum.LOADUNDO2);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to use the loadundo command!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("validate") || args[0].equalsIgnoreCase("va")) {
                if (sender.hasPermission("saplingassist.config.validate")) {
                    scheduleConfirm(sender, CEnum.VALIDATE);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to use the validate command!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("autoclean") || args[0].equalsIgnoreCase("ac")) {
                if (sender.hasPermission("saplingassist.config.autoclean")) {
                    scheduleConfirm(sender, CEnum.AUTOCLEAN);
                }
                else {
                    sender.sendMessage(s_NO_PERMISSION + "to use the autoclean command!");
                }
                return true;
            }
            else if (args[0].equalsIgnoreCase("confirm") || args[0].equalsIgnoreCase("co")) {
                executeConfirm(sender);
                return true;
            }
            else {
                sender.sendMessage(s_TAG + ChatColor.GRAY + " Invalid arguments!");
                cancelScheduled(sender, false);
                return false;
            }

            int number = 0;
            // For example, "/sapass delay 20" needs 20 to lie within MinDelay..MaxDelay, which is
            // 1..300 as seeded; chance accepts 0..100.
            if (optionalArgIndex == 2) {
                if (args.length == 1) {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " Not enough arguments!");
                    return false;
                }

                try {
                    number = Integer.parseInt(args[1]);
                }
                catch (NumberFormatException e) {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " Second argument is not a valid number!");
                    return false;
                }

                int min, max;

                if (cEnum == CEnum.DELAY) {
                    min = getConfig().getInt("MinDelay");
                    max = getConfig().getInt("MaxDelay");
                }
                else {
                    min = 0;
                    max = 100;
                }

                if (number < min || number > max) {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " Second argument is out of range! (" + min + " - " + max + ")");
                    return false;
                }
            }

            String targetName = null;
            String worldName = null;
            EnumSet<GameMode> modes = null;

            // Each option is a letter, a colon and a non-empty value: "p:name", "w:world" or
            // "m:c|s". For example, "p:" on its own fails the length check.
            for (int i=optionalArgIndex; i<args.length; i++) {
                if (args[i].length()<3 || args[i].charAt(1)!=':') {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " Invalid arguments! (Cant interpret \"" + args[i] + "\")");
                    return false;
                }

                char ch = args[i].charAt(0);
                if (ch == 'p') {
                    // A repeated option is rejected with true, so the usage text is not printed in
                    // addition to the message.
                    if (targetName != null) {
                        sender.sendMessage(s_TAG + ChatColor.GRAY + " Invalid player argument! (Cant select player twice!)");
                        return true;
                    }
                    targetName = args[i].substring(2);
                }
                else if (ch == 'w') {
                    if (worldName != null) {
                        sender.sendMessage(s_TAG + ChatColor.GRAY + " Invalid world argument! (Cant select world twice!)");
                        return true;
                    }
                    worldName = args[i].substring(2);
                }
                else if (ch == 'm') {
                    if (modes != null) {
                        sender.sendMessage(s_TAG + ChatColor.GRAY + " Invalid mode argument! (Cant select mode twice!)");
                        return true;
                    }
                    modes = stringToModeSet(args[i].substring(2));
                    if (modes == null) {
                        sender.sendMessage(s_TAG + ChatColor.GRAY + " Invalid mode argument! (Cant interpret \"" + args[i] + "\")");
                        return false;
                    }
                }
                else {
                    sender.sendMessage(s_TAG + ChatColor.GRAY + " Invalid arguments! (Cant interpret \"" + args[i] + "\")");
                    return false;
                }
            }

            // Running a setting command drops any confirm that this sender still has pending.
            cancelScheduled(sender, false);
            return handleOtherCommand(sender, targetName, worldName, modes, number, cEnum);
        }
        return false;
    }
}
