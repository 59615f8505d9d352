/*
 * Loads the plugin configuration into settings. configVersionFixer runs first so that values under
 * older keys are moved into the fields before the current keys are read. Each key is taken if it
 * holds the expected type; otherwise the current default is written back, so a missing or mistyped
 * entry gets filled in. Volume, mute and behind-distance values live in this object, while send
 * and receive limits are kept in SCPlayerData's static fields and the getters here read them from
 * there.
 */
package nu.brivotra.obsidian.SoundCommands;

public final class SoundCommandsConfig
{
    private final String LOG_CONFIG_CREATE = "Creating new config...";
    private final String LOG_CONFIG_UPGRADE = "Old config detected. Upgrading...";
    private final String LOG_CONFIG_UNSPECIFIED = "CONFIG_VERSION not specified - assuming pre v1.2 config. Upgrading...";
    private final String LOG_CONFIG_VERSION_MATCH = "CONFIG_VERSION as expected - no upgrade action required";

    private final String CFG_HEADER = " --- SoundCommands Config --- ";
    /**
     * Stamped into CFG_VERSION after creation or upgrade; configVersionFixer compares the stored
     * version with this and with OLD_CONFIG_VERSIONS.
     */
    private final String CONFIG_VERSION = "1.2";
    private final String[] OLD_CONFIG_VERSIONS = { "1.1" };

    private final String CFG_VERSION = "CONFIG_VERSION";
    private final String CFG_UPDATE_CHECK = "Update.CheckOnStart";
    private final String CFG_VOL = "DefaultVolume";
    private final String CFG_MUTE_ENABLED = "Mute.Enabled";
    private final String CFG_MUTE_SEC = "Mute.Seconds";
    private final String CFG_RECEIVE_COUNT = "Receive.Limit";
    private final String CFG_RECEIVE_TIME = "Receive.Timespan";
    private final String CFG_SEND_COUNT = "Send.Limit";
    private final String CFG_SEND_TIME = "Send.Timespan";
    private final String CFG_BEHIND_DIST_MIN = "Behind.DistanceMin";
    private final String CFG_BEHIND_DIST_MAX = "Behind.DistanceMax";

    // unconfigurable default values
    private final float DEFAULT_PITCH = 1.0f;

    // from config
    private boolean mUpdateCheckOnStart = true;
    private float mVolume = 0.95f;
    private float mBehindDistMin = 3.0f;
    private float mBehindDistMax = 13.0f;

    // baked config
    private final float F_BehindDotMin = 0.33f;

    // defaults
    private boolean mMuteEnabled = true;
    /**
     * Mute length in seconds, taken from config as is; no clamp is applied here.
     */
    private int mMuteTime = 900;

    public boolean isUpdateCheckOnStartEnabled() { return mUpdateCheckOnStart; }
    public float getDefaultPitch() { return DEFAULT_PITCH; }
    public float getDefaultVolume() { return mVolume; }
    public float getBehindDistMin() { return mBehindDistMin; }
    public float getBehindDistMax() { return mBehindDistMax; }
    public float getBehindDotMin() { return F_BehindDotMin; }

    public boolean isMuteEnabled() { return mMuteEnabled; }
    public int getMuteTime() { return mMuteTime; }

    /**
     * The limits are not copied here; SCPlayerData's static values, already clamped by its
     * setters, are the only source.
     */
    public int getSendLimit() { return SCPlayerData.getSendCountMax(); }
    public int getSendTimeSpan() { return SCPlayerData.getSendTimeSpan(); }
    public int getReceiveLimit() { return SCPlayerData.getReceiveCountMax(); }
    public int getReceiveTimeSpan() { return SCPlayerData.getReceiveTimeSpan(); }

    /**
     * Mirrors SCPlayerData, where a zero count or a zero span turns the window off.
     */
    public boolean isSendLimitEnabled() { return ((getSendLimit() != 0) && (getSendTimeSpan() != 0)); }
    public boolean isReceiveLimitEnabled() { return (getReceiveLimit() != 0) && (getReceiveTimeSpan() != 0); }

    public void loadConfig(SoundCommands plugin)
    {
        // Must run before the reads below: the upgrade moves old values into the fields, and the
        // reads then write them under the new keys when those are absent. The 1.1 volume key
        // equals the current one, so it is read, removed, and written back with the same value.
        configVersionFixer(plugin);

        plugin.getConfig().options().header(CFG_HEADER);

        // A whole number is read as an integer, so isInt is asked too.
        if (plugin.getConfig().isDouble(CFG_VOL) || plugin.getConfig().isInt(CFG_VOL))
            mVolume = (float)plugin.getConfig().getDouble(CFG_VOL);
        else
            plugin.getConfig().set(CFG_VOL, mVolume);

        if (plugin.getConfig().isBoolean(CFG_UPDATE_CHECK))
            mUpdateCheckOnStart = plugin.getConfig().getBoolean(CFG_UPDATE_CHECK);
        else
            plugin.getConfig().set(CFG_UPDATE_CHECK, mUpdateCheckOnStart);

        if (plugin.getConfig().isBoolean(CFG_MUTE_ENABLED))
            mMuteEnabled = plugin.getConfig().getBoolean(CFG_MUTE_ENABLED);
        else
            plugin.getConfig().set(CFG_MUTE_ENABLED, mMuteEnabled);

        // Only an integer is accepted, so a decimal such as 1.5 is replaced with the current
        // mMuteTime.
        if (plugin.getConfig().isInt(CFG_MUTE_SEC))
            mMuteTime = plugin.getConfig().getInt(CFG_MUTE_SEC);
        else
            plugin.getConfig().set(CFG_MUTE_SEC, mMuteTime);

        // Counts and spans go through SCPlayerData's setters, which clamp them to 0..64 and
        // 0..43200; the value written back when absent is the current static value.
        if (plugin.getConfig().isInt(CFG_RECEIVE_COUNT))
            SCPlayerData.setReceiveCountMax(plugin.getConfig().getInt(CFG_RECEIVE_COUNT));
        else
            plugin.getConfig().set(CFG_RECEIVE_COUNT, SCPlayerData.getReceiveCountMax());

        if (plugin.getConfig().isInt(CFG_RECEIVE_TIME))
            SCPlayerData.setReceiveTimeSpan(plugin.getConfig().getInt(CFG_RECEIVE_TIME));
        else
            plugin.getConfig().set(CFG_RECEIVE_TIME, SCPlayerData.getReceiveTimeSpan());

        if (plugin.getConfig().isInt(CFG_SEND_COUNT))
            SCPlayerData.setSendCountMax(plugin.getConfig().getInt(CFG_SEND_COUNT));
        else
            plugin.getConfig().set(CFG_SEND_COUNT, SCPlayerData.getSendCountMax());

        if (plugin.getConfig().isInt(CFG_SEND_TIME))
            SCPlayerData.setSendTimeSpan(plugin.getConfig().getInt(CFG_SEND_TIME));
        else
            plugin.getConfig().set(CFG_SEND_TIME, SCPlayerData.getSendTimeSpan());

        if (plugin.getConfig().isDouble(CFG_BEHIND_DIST_MIN) || plugin.getConfig().isInt(CFG_BEHIND_DIST_MIN))
            mBehindDistMin = (float)plugin.getConfig().getDouble(CFG_BEHIND_DIST_MIN);
        else
            plugin.getConfig().set(CFG_BEHIND_DIST_MIN, mBehindDistMin);

        if (plugin.getConfig().isDouble(CFG_BEHIND_DIST_MAX) || plugin.getConfig().isInt(CFG_BEHIND_DIST_MAX))
            mBehindDistMax = (float)plugin.getConfig().getDouble(CFG_BEHIND_DIST_MAX);
        else
            plugin.getConfig().set(CFG_BEHIND_DIST_MAX, mBehindDistMax);
    }

    private void configVersionFixer(SoundCommands plugin)
    {
        // An empty config is treated as new: it only gets the current version stamp, and
        // loadConfig then fills every key with defaults.
        if (plugin.getConfig().getKeys(false).size() == 0)
        {
            plugin.getLogger().fine(LOG_CONFIG_CREATE);
            plugin.getConfig().set(CFG_VERSION, CONFIG_VERSION);
            return;
        }

        final String confV = plugin.getConfig().getString(CFG_VERSION);
        // A missing version while other keys exist is taken as a pre-1.2 layout and falls through
        // to the upgrade.
        if (confV == null)
        {
            plugin.getLogger().fine(LOG_CONFIG_UNSPECIFIED);
        }
        else if (confV.equals(CONFIG_VERSION))
        {
            plugin.getLogger().finest(LOG_CONFIG_VERSION_MATCH);
            return;
        }
        else
        {
            // Becomes true as soon as an entry of OLD_CONFIG_VERSIONS matches, which also stops
            // the loop.
            boolean recognized = false;

            // go through the list in reverse order
            for (int i = OLD_CONFIG_VERSIONS.length - 1; (i >= 0) && !recognized; i--)
                recognized = confV.equals(OLD_CONFIG_VERSIONS[i]);

            // An unknown version is left as is: no upgrade runs and CFG_VERSION is not rewritten,
            // so the warning repeats on each load of that config.
            if (!recognized)
            {
                plugin.getLogger().warning(new StringBuilder("The CONFIG_VERSION is unrecognized by this version of ")
                                                             .append(plugin.getDescription().getName()).append("! ")
                                                             .append("Some of the configuration options probably wont work.").toString());
                return;
            }
            else
            {
                plugin.getLogger().fine(LOG_CONFIG_UPGRADE);
            }
        }

        // The version is stamped only after the upgrade has moved the old values.
        upgradeConfig_pre_1_2(plugin);
        plugin.getConfig().set(CFG_VERSION, CONFIG_VERSION);
    }

    /**
     * Moves the 1.1 top-level keys into the fields and deletes them, since setting a key to null
     * removes it in a Bukkit configuration; loadConfig then writes the values under the dotted 1.2
     * keys. Keys that are absent or of another type are left untouched.
     */
    private void upgradeConfig_pre_1_2(SoundCommands plugin)
    {
        final String CFG_VOL__1_1 = "DefaultVolume";
        final String CFG_BEHIND_DIST_MIN__1_1 = "BehindDistMin";
        final String CFG_BEHIND_DIST_MAX__1_1 = "BehindDistMax";

        if (plugin.getConfig().isDouble(CFG_VOL__1_1) || plugin.getConfig().isInt(CFG_VOL__1_1))
        {
            mVolume = (float)plugin.getConfig().getDouble(CFG_VOL__1_1);
            plugin.getConfig().set(CFG_VOL__1_1, null);
        }

        if (plugin.getConfig().isDouble(CFG_BEHIND_DIST_MIN__1_1) || plugin.getConfig().isInt(CFG_BEHIND_DIST_MIN__1_1))
        {
            mBehindDistMin = (float)plugin.getConfig().getDouble(CFG_BEHIND_DIST_MIN__1_1);
            plugin.getConfig().set(CFG_BEHIND_DIST_MIN__1_1, null);
        }

        if (plugin.getConfig().isDouble(CFG_BEHIND_DIST_MAX__1_1) || plugin.getConfig().isInt(CFG_BEHIND_DIST_MAX__1_1))
        {
            mBehindDistMax = (float)plugin.getConfig().getDouble(CFG_BEHIND_DIST_MAX__1_1);
            plugin.getConfig().set(CFG_BEHIND_DIST_MAX__1_1, null);
        }
    }
}
