package nu.brivotra.obsidian.aztb.bukkit.other.v1_1;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;

/**
 * A Minecraft version, major.minor.patch, as the server's version string names it ("(MC: 1.7.10)").
 */
public final class Version {

    /**
     * "(MC: 1.7.10)" gives 1, 7, 10, and "(MC: 1.8)" gives 1, 8 and a patch of 0.
     */
    private static final Pattern MC_VERSION = Pattern.compile("\\(MC: (\\d+)\\.(\\d+)(?:\\.(\\d+))?\\)");

    private final int major;
    private final int minor;
    private final int patch;

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * The server's Minecraft version; a missing patch number counts as 0. Null when the version
     * string names none.
     */
    public static Version getVersion(Server server) {
        final Matcher m = MC_VERSION.matcher(server.getVersion());
        // Callers have to handle null when the version string holds no "(MC: ...)" part.
        if (!m.find()) {
            return null;
        }
        return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3)));
    }

    /**
     * Negative, zero or positive as this version is older than, the same as or newer than the given
     * one.
     */
    public int compareTo(int major, int minor, int patch) {
        // Compared number by number, so 1.10.0 is newer than 1.9.5.
        if (this.major != major) {
            return Integer.compare(this.major, major);
        }
        if (this.minor != minor) {
            return Integer.compare(this.minor, minor);
        }
        return Integer.compare(this.patch, patch);
    }
}
