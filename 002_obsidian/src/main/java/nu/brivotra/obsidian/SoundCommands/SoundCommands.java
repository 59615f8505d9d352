/*
 * Main class of a Bukkit plugin that serves the soundcommand command. onCommand resolves the first
 * argument to a CmdEnum entry, checks its permission and argument count, then hands off to a
 * per-command handler that plays sounds, changes mute state, shows limit stats or runs an update
 * check. The sound-sending handlers read mute and send/receive limit state from per-player
 * SCPlayerData, and the limit values come from SoundCommandsConfig. Tab completion uses the same
 * command lookup and offers command labels, player names, sound names, and recent or default
 * volume and pitch. Volume and pitch parsing stores the last non-default values in fields that tab
 * completion later reads.
 */
package nu.brivotra.obsidian.SoundCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;

import nu.brivotra.obsidian.aztb.PluginUpdater.PluginUpdater;
import nu.brivotra.obsidian.aztb.collections.ArrayBlockQueueLong;
import nu.brivotra.obsidian.aztb.collections.BasicQueue;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * SoundCommands.java - Main plugin component for the SoundCommands bukkit plugin
 */
public final class SoundCommands extends JavaPlugin {
////////////////////////////////////////////////////////////////////////////////
// Constants
//
	private static final int PROJECT_ID = 68101;

	/**
	 * MSGP_ strings are prefixes that callers append a value to. MSGF_ strings are String.format
	 * patterns whose placeholders the caller fills.
	 */
	private final String MSG_USAGE = ChatColor.DARK_AQUA + "Usage: ";
	private final String MSG_INCORRECTNUMARGS = ChatColor.GRAY + "Incorrect number of arguments!";
	private final String MSG_NOTFROMCONSOLE = "Sorry, this command cannot be used from the console.";
	private final String MSG_ALREADYUNMUTED = ChatColor.GRAY + "You're not muted...";
	private final String MSG_UNMUTED = ChatColor.GRAY + "You have unmuted yourself. You may send and recive sounds again.";
	private final String MSG_BOTHLIMITSOFF = ChatColor.GRAY + "Send and receive limits are disabled";
	private final String MSG_SENDLIMITOFF = ChatColor.GRAY + "Send limit is disabled";
	private final String MSG_RECEIVELIMITOFF = ChatColor.GRAY + "Receive limit is disabled";
	private final String MSG_HELPCEPTION = ChatColor.GOLD + "<?>: I m comnd! I will hapl! much great! wow!";

	private final String MSG_HOWTODOWNLOAD = "Use \"/soundcommand update download\" or \"/soco p d\" to download it!";

	private final String MSGP_SOUNDLISTHEADER = "Valid sound names are:\n--------------------------";
	private final String MSGP_ALREADYMUTED = ChatColor.GRAY + "You are already muted. Time remaining: ";
	private final String MSGP_MUTE = ChatColor.GRAY + "SoundCommands muted for ";
	private final String MSGP_SENDERMUTED = ChatColor.GRAY + "Can't send sounds to others while muted! Time remaining: ";

	private final String MSGP_UNKNOWNPARAM = ChatColor.GRAY + "Unrecognized parameter: ";

	private final String MSGF_MUSTBEPOSITIVENUMBER = ChatColor.GRAY + "%s must be a positive number.";
	private final String MSGF_SOUNDPLAYEDFOR = ChatColor.GRAY + "Sound %s played for player %s.";
	private final String MSGF_SOUNDPLAYEDBEHIND = ChatColor.GRAY + "Sound %s played behind player %s.";
	private final String MSGF_SOUNDNOTFOUND = ChatColor.GRAY + "A sound with the name \"%s\" could not be found.";
	private final String MSGF_PLAYERNOTFOUND = ChatColor.GRAY + "Could not find player \"%s\".";
	private final String MSGF_RECEIVERMUTED = ChatColor.GRAY + "Player \"%s\" is muted.";
	/**
	 * The first %s is "sent" or "received", followed by the count, the limit and the span text,
	 * e.g. "You have sent 2/5 sounds the last 1m".
	 */
	private final String MSGF_LIMITINFO = ChatColor.GRAY + "You have %s %d/%d sounds the last %s";
	private final String MSGF_MUTEINFO = ChatColor.GRAY + "You are muted!" + ChatColor.DARK_AQUA + " (%s)";
	private final String MSGF_UNAVALIBLECOMMAND = ChatColor.GRAY + "Either \"%s\" is not a recognized command or you don't have permission to use it";
	private final String MSGF_NOHELPFORYOU = ChatColor.DARK_AQUA + "Sorry, can't help you use \"%s\".";
	private final String MSGF_SENDLIMITREACHED = ChatColor.GRAY + "You have reached your send-limit of %d sounds per %s. Please wait %s before trying to send a sound again.";
	private final String MSGF_RECEIVELIMITREACHED = ChatColor.GRAY + "That player has reached the receive-limit of %d sounds per %s. Try again later...";

	/**
	 * Cached once. Its order is the enum order, which sets both the order of completion lists and
	 * the backward scan in stringToCmdEnum.
	 */
	private final CmdEnum[] COMMANDS = CmdEnum.values();
	/**
	 * Sorted, duplicate-free names of every Bukkit Sound, built in the constructor. Used for the
	 * list message and for sound-name completion.
	 */
	private final TreeSet<String> TREE_SOUNDNAMES;
	/**
	 * Precomputed from TREE_SOUNDNAMES so that the list command does no work per call.
	 */
	private final String MSG_SOUNDLIST;

	/**
	 * Used only by randomLocationBehind to pick a distance.
	 */
	private final Random mRandom = new Random();

////////////////////////////////////////////////////////////////////////////////
// Member variables
//
	private final SoundCommandsConfig mSCConfig = new SoundCommandsConfig();

	//the last non-default volume and pitch values used
	private float mRecentVolume;
	private float mRecentPitch;

	private PluginUpdater updater;
	/**
	 * Created in the constructor so that every update check, whether at startup or from the update
	 * command, shares the same download hint suffix.
	 */
	private final PluginUpdater.AnnounceTweak updateTweak;

	/**
	 * Appended to a limit info line only when the recent count is positive and the wait time is
	 * not negative.
	 */
	private final String MSGF_DECREASETIME = ChatColor.DARK_AQUA + " (Deacreases in %s)";

////////////////////////////////////////////////////////////////////////////////
// Enumerations
//
	private enum CmdEnum {
		/**
		 * With minArgs and maxArgs both 2, this takes exactly one value after the label, which
		 * onCmdDebug compares with "1" or "2".
		 */
		DEBUG  ("debug", "d", 2, 2, "soundcommands.debug", "N/A", "N/A"),
		/**
		 * A null permission means the permission checks in onCommand, onTabComplete and onCmdHelp
		 * let every sender through.
		 */
		Help   ("?", "?", 2, 2, null, "/%s ? [command]", ""),
		List   ("list", "l", 1, 1, "soundcommands.list", "/%s list", "Displays a list of all valid sound names (l)"),
		Mute   ("mute", "m", 1, 1, "soundcommands.mute", "/%s mute", "Blocks sending and recieiving of sounds for a limited time (m)"),
		UnMute ("unmute", "u", 1, 1, "soundcommands.mute", "/%s unmute", "Unmutes you if you are muted... (u)"),
		Info   ("info", "i", 1, 1, "soundcommands.info", "/%s info", "Shows your recent personal stats for this plugin (i)"),
		/**
		 * "self" is the only entry whose short label and main label share no other owner. "p" is
		 * used by both Player and Update, which stringToCmdEnum resolves by argument count.
		 */
		Self   ("self", "s", 2, 4, "soundcommands.self", "/%s self [sound] {vol} {pitch}", "Test a sound on yourself (s)"),
		Player ("player", "p", 3, 5, "soundcommands.player", "/%s player [player] [sound] {vol} {pitch}", "Plays [sound] for [player] (p)"),
		Behind ("behind", "b", 3, 5, "soundcommands.behind", "/%s behind [player] [sound] {vol} {pitch}", "Plays [sound] at a random location behind [player] (b)"),
		Update ("update", "p", 2, 2, "soundcommands.update", "/%s update [check/download]", "Checks for or downloads an update (p)");

		private final String label;
		private final String labelShort;
		/**
		 * Argument counts include the subcommand word itself, so "player" with minArgs 3 needs
		 * args like [player, name, sound].
		 */
		private final int minArgs;
		private final int maxArgs;
		private final String permission;
		/**
		 * A format pattern whose %s receives the label the sender typed, so an alias shows up in
		 * the usage text.
		 */
		private final String msgf_usage;
		private final String description;

		private CmdEnum(String label, String labelShort, int minArgs, int maxArgs, String permission, String msgf_usage, String description) {
			this.label = label;
			this.labelShort = labelShort;
			this.minArgs = minArgs;
			this.maxArgs = maxArgs;
			this.permission = permission;
			this.msgf_usage = msgf_usage;
			this.description = description;
		}
	}

////////////////////////////////////////////////////////////////////////////////
// Construct/initialize/enable/disable methods
//
	public SoundCommands() {
		// Sound names are gathered at construction, before onEnable, since they depend only on the
		// Sound enum and not on config.
		TREE_SOUNDNAMES = buildSoundNameTree();
		MSG_SOUNDLIST = buildSoundListMsg(TREE_SOUNDNAMES);

		updateTweak = new PluginUpdater.AnnounceTweak();
		updateTweak.setAvailableSuffix(MSG_HOWTODOWNLOAD);
	}

	@Override
	public void onEnable() {
		// The config must be loaded before any handler runs, because every default and limit below
		// is read from mSCConfig.
		mSCConfig.loadConfig(this);
		// Writes the loaded configuration back to the plugin's config file.
		saveConfig();

		// Recent values start equal to the defaults, so tab completion offers a single value until
		// a non-default one is used.
		mRecentVolume = mSCConfig.getDefaultVolume();
		mRecentPitch = mSCConfig.getDefaultPitch();


		if(mSCConfig.isUpdateCheckOnStartEnabled()) {
			// The startup check reports to the console sender, because no player issued it.
			updater = PluginUpdater.easyUpdate(this, getFile(), PROJECT_ID, PluginUpdater.EasyMode.Check_Only, updateTweak, getServer().getConsoleSender());
		}
		else {
			updater = PluginUpdater.getUpdater(this);
		}

	}

	private TreeSet<String> buildSoundNameTree() {
		TreeSet<String> tree = new TreeSet<String>();
		for(Sound snd : Sound.values()) {
			tree.add(snd.name());
		}
		return tree;
	}

	private String buildSoundListMsg(TreeSet<String> soundNameTree) {
		int size = soundNameTree.size();
		// StringBuffer capacity is only an initial size guess. The buffer grows as needed if the
		// names are longer.
		StringBuffer msg = new StringBuffer(size * 19); //~19 chars per sound
		// A leading space is kept ahead of the first name.
		msg.append(" ");
		for(String sndName : soundNameTree) {
			msg.append(sndName);
			// size counts the names still left, so the separator is skipped after the last one.
			// For example, with three names the commas come after the first and second only.
			if(--size > 0) {
				msg.append(", ");
			}
		}
		return msg.toString();
	}

////////////////////////////////////////////////////////////////////////////////
// Command event-handling
//
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Verify number of args and command
		if(args.length == 0) {
			return false; //return false so bukkit displays the usage comment in plugin.yml
		}

		// Only the soundcommand command (or an alias Bukkit maps to it) is handled. Any other
		// command name falls back to Bukkit's usage output.
		if(!command.getName().equalsIgnoreCase("soundcommand")) {
			return false;
		}

		// get command info
		CmdEnum cmd = stringToCmdEnum(args[0], args.length);

		// See if command is valid
		if(cmd == null) {
			// The lookup is given the total argument count, so for a shared short label the entry
			// whose range fits that count wins.
			sender.sendMessage(String.format(MSGF_UNAVALIBLECOMMAND, args[0]));
			return true;
		}

		// Check permission
		if(cmd.permission != null && !sender.hasPermission(cmd.permission)) {
			// The same text as for an unknown name is used here, so a sender without permission
			// cannot tell the command exists.
			sender.sendMessage(String.format(MSGF_UNAVALIBLECOMMAND, args[0]));
			return true;
		}

		// Check args
		if(args.length < cmd.minArgs || args.length > cmd.maxArgs) {
			// The usage line is shown after the count error, formatted with the label the sender
			// actually typed.
			sender.sendMessage(MSG_INCORRECTNUMARGS);
			showCmdUsage(sender, cmd, label);
			return true;
		}

		// Command logic
		switch(cmd) {
			case DEBUG:		return onCmdDebug(sender, args);
			case Help:		return onCmdHelp(sender, label, args);
			case List:		return onCmdList(sender);
			case Mute:		return onCmdMute(sender, args);
			case UnMute:	return onCmdUnMute(sender, args);
			case Info:		return onCmdInfo(sender, args);
			case Self:		return onCmdSelf(sender, args);
			case Player:	//fall-through
			// Player and Behind share parsing and limit checks. They differ only in where the
			// sound is played.
			case Behind:	return handleSendingCmd(sender, cmd, args);
			case Update:	return onCmdUpdate(sender, args);
		}

		return false; //default case (should not occur)
	}

////////////////////////////////////////////////////////////////////////////////
// Tab Completion Handling
//
	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		// Validate command name
		if(!command.getName().equalsIgnoreCase("soundcommand")) {
			// Completion for any other command is left to Bukkit.
			return null;
		}

		if(args.length == 1) {
			List<String> list = new ArrayList<String>();
			for(CmdEnum cmd : COMMANDS) {
				if(cmd.permission == null || sender.hasPermission(cmd.permission)) { //permission check
					// The prefix test is case-sensitive and matches either label, but only the
					// full label is offered. For example, "u" offers both "unmute" and "update".
					if(cmd.labelShort.startsWith(args[0]) || cmd.label.startsWith(args[0])) {
						list.add(cmd.label); //auto-complete main command
					}
				}
			}
			return list.size() > 0 ? list : null;
		}

		// get command info
		CmdEnum cmd = stringToCmdEnum(args[0], args.length);

		// See if command is valid
		if(cmd == null) {
			// The same checks as onCommand apply, so completion is only offered for an argument
			// position the command accepts.
			return null;
		}

		// Check permission
		if(cmd.permission != null && !sender.hasPermission(cmd.permission)) {
			return null;
		}

		// Check args
		if(args.length < cmd.minArgs || args.length > cmd.maxArgs) {
			return null;
		}

		//tab complete logic
		switch(cmd) {
			// List, Mute, UnMute, Info and DEBUG take no further arguments worth completing, so
			// they reach the default branch and return null.
			case Help:		return onTabHelp(sender, args);
			case Self:		return onTabSelf(sender, args);
			case Player:	return onTabPlayer(sender, args);
			case Behind:	return onTabBehind(sender, args);
			case Update:	return onTabUpdate(sender, args);
			default: return null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Command logic
	//
	boolean onCmdDebug(CommandSender s, String[] args) {
		// Any value other than "1" or "2" does nothing but still reports the command as handled.
		if(args[1].equals("1"))
			debugCmd1(s);
		else if(args[1].equals("2"))
			debugCmd2(s);

		return true;
	}

	boolean onCmdHelp(CommandSender sender, String label, String[] args) {
		// With argCount 0, no entry's range fits, so the first name match from the end of the enum
		// is returned. For example, "p" resolves to Update here, not Player.
		CmdEnum cmd = stringToCmdEnum(args[1], 0);

		if(cmd == null) {
			sender.sendMessage(String.format(MSGF_NOHELPFORYOU, args[1]));
		}
		else if(cmd == CmdEnum.Help) {
			// Asking for help on help gets a fixed reply and no usage line.
			sender.sendMessage(MSG_HELPCEPTION);
		}
		else if(cmd.permission != null && !sender.hasPermission(cmd.permission)) {
			sender.sendMessage(String.format(MSGF_NOHELPFORYOU, args[1]));
		}
		else {
			showCmdUsage(sender, cmd, label);
			// The description comes straight from the enum entry. For Help it is empty, but that
			// case was already handled above.
			sender.sendMessage(ChatColor.GOLD + cmd.description);
		}

		return true;
	}

	private boolean onCmdList(CommandSender sender) {
		sender.sendMessage(MSGP_SOUNDLISTHEADER);
		// The header and the list are sent as two separate messages.
		sender.sendMessage(MSG_SOUNDLIST);
		return true;
	}

	private boolean onCmdSelf(CommandSender sender, String[] args) {
		// Only a player has a location to play the sound at.
		if(!(sender instanceof Player)) {
			sender.sendMessage(MSG_NOTFROMCONSOLE);
			return true;
		}

		// Get the sound for the player
		Sound snd = stringToSound(args[1]);
		if(snd == null) {
			sender.sendMessage(String.format(MSGF_SOUNDNOTFOUND, args[1]));
			return true;
		}

		// Get volume & pitch
		VolPitchReply vp = handleVolPitch(sender, args, 2, 3);
		// A null reply means handleVolPitch has already told the sender which value was bad.
		if(vp == null) {
			return true;
		}

		// Play the sound
		Player self = (Player)sender;
		// Plays the sound only for this player, at their own location.
		self.playSound(self.getLocation(), snd, vp.vol, vp.pitch);
		self.sendMessage(String.format(MSGF_SOUNDPLAYEDFOR, snd.toString(), self.getName()));

		return true;
	}

	private boolean onCmdMute(CommandSender sender, String[] args) {
		// Ensure that the sender is a player
		if(!(sender instanceof Player)) {
			sender.sendMessage(MSG_NOTFROMCONSOLE);
			return true;
		}

		// Get my info
		Player self = (Player)sender;
		// The per-player mute and limit state is fetched through SCPlayerData.getMetadata, keyed
		// by this plugin.
		SCPlayerData scpd = SCPlayerData.getMetadata(self, this);

		// Mute the player
		if(scpd.isMuted()) {
			self.sendMessage(MSGP_ALREADYMUTED + secondsToTimeString(scpd.getMuteSeconds())); //msg exists to tell player an actual time span
			return true;
		}

		// Uses the value setMuteSeconds returns, not the configured time, so the message matches
		// what was stored.
		int secs = scpd.setMuteSeconds(mSCConfig.getMuteTime());
		self.sendMessage(MSGP_MUTE + secondsToTimeString(secs));

		return true;
	}

	private boolean onCmdUnMute(CommandSender sender, String[] args) {
		// Ensure that the sender is a player
		if(!(sender instanceof Player)) {
			sender.sendMessage(MSG_NOTFROMCONSOLE);
			return true;
		}

		// Get my info
		Player self = (Player)sender;
		SCPlayerData scpd = SCPlayerData.getMetadata(self, this);

		// Unmute self
		if(!scpd.isMuted()) {
			self.sendMessage(MSG_ALREADYUNMUTED);
			return true;
		}

		// Setting zero seconds is how the mute is cleared.
		scpd.setMuteSeconds(0);
		self.sendMessage(MSG_UNMUTED);

		return true;
	}

	private boolean onCmdInfo(CommandSender sender, String[] args) {
		// Ensure that the sender is a player
		if(!(sender instanceof Player)) {
			sender.sendMessage(MSG_NOTFROMCONSOLE);
			return true;
		}

		Player self = (Player)sender;
		SCPlayerData scpd = SCPlayerData.getMetadata(self, this);

		// Warn if muted
		if(scpd.isMuted()) {
			sender.sendMessage(String.format(MSGF_MUTEINFO, secondsToTimeString(scpd.getMuteSeconds())));
		}

		// Determine if there are any limits at all
		int sl = mSCConfig.getSendLimit();
		int st = mSCConfig.getSendTimeSpan();
		int rl = mSCConfig.getReceiveLimit();
		int rt = mSCConfig.getReceiveTimeSpan();
		// A limit counts as active only when both its count and its time span are nonzero. If
		// either is 0, that direction is reported as disabled.
		boolean sb = sl != 0 && st != 0;
		boolean rb = rl != 0 && rt != 0;

		if(sb || rb) {
			if(sb) {
				//send status
				int rwt = scpd.sendWaitTime();
				// rwt is the wait the player data reports for the next decrease, which is shown
				// only when something is counted and it is not negative.
				int rsc = scpd.getRecentSendCount();

				String s = String.format(MSGF_LIMITINFO, "sent", rsc, sl, secondsToTimeString(st));
				if(rsc > 0 && rwt >= 0) s += String.format(MSGF_DECREASETIME, secondsToTimeString(rwt));

				sender.sendMessage(s);
			}
			else sender.sendMessage(MSG_SENDLIMITOFF);

			if(rb) {
				//receive status
				int rwt = scpd.receiveWaitTime();
				int rrc = scpd.getRecentReceiveCount();

				String s = String.format(MSGF_LIMITINFO, "received", rrc, rl, secondsToTimeString(rt));
				if(rrc > 0 && rwt >= 0) s += String.format(MSGF_DECREASETIME, secondsToTimeString(rwt));

				sender.sendMessage(s);
			}
			else sender.sendMessage(MSG_RECEIVELIMITOFF);
		}
		else {
			//both limits off
			sender.sendMessage(MSG_BOTHLIMITSOFF);
		}

		return true;
	}

	private boolean handleSendingCmd(CommandSender sender, CmdEnum cmd, String[] args) {
		// This stays null for console senders, who skip the mute and send-limit checks and are
		// never counted.
		SCPlayerData senderData = null;

		if(sender instanceof Player) {
			//See if sender is muted
			senderData = SCPlayerData.getMetadata((Player)sender, this);

			// Sender checks come before any argument parsing, so a muted or limited sender gets
			// only that message, even if the arguments are also wrong.
			if(senderData.isMuted()) {
				sender.sendMessage(MSGP_SENDERMUTED + secondsToTimeString(senderData.getMuteSeconds()));
				return true;
			}

			//See if sender send-limit reached
			if(senderData.sendLimitReached()) {
				// The message shows the configured limit and span, plus the sender's own wait time
				// from their player data.
				sender.sendMessage(String.format(
					MSGF_SENDLIMITREACHED,
					mSCConfig.getSendLimit(),
					secondsToTimeString(mSCConfig.getSendTimeSpan()),
					secondsToTimeString(senderData.sendWaitTime())
					));
				return true;
			}
		}

		// Get receiver
		Player receiver = getServer().getPlayerExact(args[1]);
		// getPlayerExact needs the full online name. The completion list supplies such names.
		if(receiver == null) {
			sender.sendMessage(String.format(MSGF_PLAYERNOTFOUND, args[1]));
			return true;
		}

		// Get sound
		Sound snd = stringToSound(args[2]);
		if(snd == null) {
			sender.sendMessage(String.format(MSGF_SOUNDNOTFOUND, args[2]));
			return true;
		}

		// Get volume & pitch (optional)
		VolPitchReply vp = handleVolPitch(sender, args, 3, 4);
		// Volume and pitch are parsed before the receiver's limit is consulted, so bad input never
		// reaches tryReceive.
		if(vp == null) {
			return true;
		}

		// Get receiver player data
		SCPlayerData receiverData = SCPlayerData.getMetadata(receiver, this);

		//See if receiver is muted
		if(receiverData.isMuted()) {
			// The receiver's mute is checked before tryReceive, so a muted receiver is turned away
			// without consulting their limit.
			sender.sendMessage(String.format(MSGF_RECEIVERMUTED, receiver.getName()));
			return true;
		}

		//See if receiver receive-limit reached
		if(receiverData.tryReceive() == false) {
			// A false result from tryReceive is treated as the receiver's limit being reached, and
			// nothing is played.
			sender.sendMessage(String.format(
				MSGF_RECEIVELIMITREACHED,
				mSCConfig.getReceiveLimit(),
				secondsToTimeString(mSCConfig.getReceiveTimeSpan())
				));
			return true;
		}

		// Send sound
		switch(cmd) {
			case Player: {
				//Send sound to receiver location
				receiver.playSound(receiver.getLocation(), snd, vp.vol, vp.pitch);

				//Display msg to sender if possible
				sender.sendMessage(String.format(MSGF_SOUNDPLAYEDFOR, snd.toString(), receiver.getName()));

				//Increase send count of sender if possible
				if(senderData != null) senderData.sendUnchecked();
				// The sender's count goes up only after the sound has been played.
				return true;
			}
			case Behind: {
				//Send sound to random location behind receiver
				receiver.playSound(randomLocationBehind(receiver), snd, vp.vol, vp.pitch);

				//Display msg to sender if possible
				sender.sendMessage(String.format(MSGF_SOUNDPLAYEDBEHIND, snd.toString(), receiver.getName()));

				//Increase send count of sender if possible
				if(senderData != null) senderData.sendUnchecked();
				return true;
			}
			// onCommand routes only Player and Behind here, so this branch just logs and returns
			// false.
			default: {
				getLogger().warning("Sound what are u doing?? Sound stahp! (DEBUG: Something went wrong...)");
				sender.sendMessage("Sound what are u doing?? Sound stahp! (DEBUG: Something went wrong...)");
				return false;
			}
		}
	}

	private boolean onCmdUpdate(CommandSender sender, String[] args) {
		// Both the short and full forms are accepted, without regard to case. The result is
		// reported to whoever issued the command.
		if(args[1].equalsIgnoreCase("c") || args[1].equalsIgnoreCase("check")) {
			PluginUpdater.easyUpdate(this, getFile(), PROJECT_ID, PluginUpdater.EasyMode.Check_Only, updateTweak, sender);
		}
		else if(args[1].equalsIgnoreCase("d") || args[1].equalsIgnoreCase("download")) {
			// Same as the check branch, but in download mode.
			PluginUpdater.easyUpdate(this, getFile(), PROJECT_ID, PluginUpdater.EasyMode.Check_Download, updateTweak, sender);
		}
		else {
			sender.sendMessage(MSGP_UNKNOWNPARAM + args[1]);
		}

		return true;
	}

////////////////////////////////////////////////////////////////////////////////
// onTabComplete Command Logic
//
	private List<String> onTabHelp(CommandSender sender, String[] args) {
		List<String> list = new ArrayList<String>();
		for(CmdEnum cmd : COMMANDS) {
			if(cmd.permission == null || sender.hasPermission(cmd.permission)) { //permission check
				// This matches like first-argument completion, but on the word after "?".
				if(cmd.labelShort.startsWith(args[1]) || cmd.label.startsWith(args[1])) {
					list.add(cmd.label); //auto-complete main command
				}
			}
		}
		// An empty list becomes null.
		return list.size() > 0 ? list : null;
	}

	private List<String> onTabSelf(CommandSender sender, String[] args) {
		switch(args.length) {
			// args.length is the position being typed: 2 is the sound, 3 the volume, 4 the pitch.
			case 2: return stringToSoundNameList(args[1]);
			case 3: return stringToFloatList(args[2], mSCConfig.getDefaultVolume(), mRecentVolume);
			case 4: return stringToFloatList(args[3], mSCConfig.getDefaultPitch(), mRecentPitch);
			default: return null;
		}
	}

	private List<String> onTabPlayer(CommandSender sender, String[] args) {
		switch(args.length) {
			case 2: return stringToPlayerNameList(args[1]);
			case 3: return stringToSoundNameList(args[2]);
			// Player and Behind have the same layout, with the player name first and each later
			// argument shifted one place from self.
			case 4: return stringToFloatList(args[3], mSCConfig.getDefaultVolume(), mRecentVolume);
			case 5: return stringToFloatList(args[4], mSCConfig.getDefaultPitch(), mRecentPitch);
			default: return null;
		}
	}

	private List<String> onTabBehind(CommandSender sender, String[] args) {
		switch(args.length) {
			case 2: return stringToPlayerNameList(args[1]);
			case 3: return stringToSoundNameList(args[2]);
			case 4: return stringToFloatList(args[3], mSCConfig.getDefaultVolume(), mRecentVolume);
			case 5: return stringToFloatList(args[4], mSCConfig.getDefaultPitch(), mRecentPitch);
			default: return null;
		}
	}

	private List<String> onTabUpdate(CommandSender sender, String[] args) {
		String check = "check";
		String download = "download";

		List<String> list = new ArrayList<String>();
		// The argument is lowercased so that "C" or "Down" still match.
		String arg = args[1].toLowerCase();
		if(check.startsWith(arg)) {
			list.add(check);
		}
		if(download.startsWith(arg)) {
			list.add(download);
		}

		return list.size() > 0 ? list : null;
	}

////////////////////////////////////////////////////////////////////////////////
// Utility methods
//
	//shows usage message for the passed command
	private void showCmdUsage(CommandSender sender, CmdEnum cmd, String label) {
		// The pattern's %s becomes the typed label, e.g. "/soco player [player] [sound] {vol}
		// {pitch}".
		sender.sendMessage(MSG_USAGE + String.format(cmd.msgf_usage, label));
	}

	//match a string of floats with a series of auto-complete values (recent value first, then default)
	private List<String> stringToFloatList(String number, float fDefault, float fRecent) {
		// With no input yet, the recent value is offered ahead of the default. For example,
		// default 1.0 and recent 0.5 gives ["0.5", "1.0"], and equal values give one entry.
		if(number == null || number.isEmpty()) {
			//return auto-complete
			List<String> list;

			if(fDefault == fRecent) {
				list = new ArrayList<String>(1);
			} else {
				list = new ArrayList<String>(2);
				list.add(String.valueOf(fRecent));
			}

			list.add(String.valueOf(fDefault));
			return list;
		}

		//match auto-complete
		List<String> list = new ArrayList<String>(2);

		// Typed text is matched by string prefix against the values as String.valueOf prints them.
		// For example, with recent 0.5 and default 1.0, "1" yields ["1.0"] and "2" yields null.
		String s = String.valueOf(fRecent);
		if(s.startsWith(number)) {
			list.add(s);
		}
		// When the two values are equal, the default is skipped so it is not listed twice.
		if(fDefault != fRecent) {
			s = String.valueOf(fDefault);
			if(s.startsWith(number)) {
				list.add(s);
			}
		}

		return list.size() > 0 ? list : null;
	}

	//match a string with player names
	private List<String> stringToPlayerNameList(String player) {
		// Null and empty results both lead to null, so callers handle a single "no match" case.
		List<Player> players = getServer().matchPlayer(player);
		if(players == null || players.size() == 0) {
			return null;
		}

		List<String> list = new ArrayList<String>(players.size());
		for(Player p : players) {
			list.add(p.getName());
		}
		return list;
	}

	//match a string with sound names
	private List<String> stringToSoundNameList(String sound) {
		if(sound == null || sound.isEmpty()) {
			// The result is a fresh list copied from the tree, so callers get their own list and
			// not the shared set.
			List<String> list = new ArrayList<String>(TREE_SOUNDNAMES.size());
			for(String s : TREE_SOUNDNAMES) { //dupe tree and return
				list.add(s);
			}
			return list;
		}

		List<String> list = new ArrayList<String>();
		for(String s : TREE_SOUNDNAMES) {
			// The input is uppercased with a fixed locale, so prefix matching against the
			// upper-case names does not depend on the server's default locale.
			if(s.startsWith(sound.toUpperCase(Locale.ENGLISH))) { //all sound names are upper case
				list.add(s);
			}
		}

		return list.size() > 0 ? list : null;
	}

	//get a bukkit Sound from a string
	private Sound stringToSound(String soundName) {
		try {
			// Uppercasing makes the lookup case-insensitive. valueOf throws for an unknown name,
			// and the catch turns that into null.
			return Sound.valueOf(soundName.toUpperCase(Locale.ENGLISH)); //all sound names are upper case
		}
		catch(Exception e) {
			// Invalid enum name
		}
		return null;
	}

	//get a CmdEnum from a string command; of two sharing a short label ("p"), the one whose argument count fits
	private CmdEnum stringToCmdEnum(String cmdName, int argCount) {
		// Check if valid command
		CmdEnum match = null;
		// The scan runs from the last entry to the first, so among entries sharing a label, the
		// one later in the enum is taken first.
		for(int i = COMMANDS.length - 1; i >= 0; i--) {
			if(cmdName.equalsIgnoreCase(COMMANDS[i].labelShort)
			|| cmdName.equalsIgnoreCase(COMMANDS[i].label)) {
				// For example, "p" with 3 args: Update fails its 2..2 range and is kept as match,
				// then Player fits 3..5 and is returned. With 2 args, Update fits and is returned
				// at once.
				if(argCount >= COMMANDS[i].minArgs && argCount <= COMMANDS[i].maxArgs) return COMMANDS[i];
				if(match == null) match = COMMANDS[i];
			}
		}

		// If no entry's range fits, the first name match found is returned, so the caller can
		// still report a wrong argument count with that command's usage.
		return match;
	}

	//gets a string representation of a duration in seconds
	private String secondsToTimeString(int muteSeconds) {
		// Zero is shown as "<1s" instead of an empty string. A negative value appends nothing and
		// returns "".
		if(muteSeconds == 0) {
			return "<1s";
		}

		String s = "";
		// For example, 3725 seconds gives m=62 and h=1. After taking out the hours, 125 seconds
		// and 2 minutes remain, then 5 seconds, giving "1h2m5s".
		int m = muteSeconds / 60;
		int h = m / 60;

		if(h > 0) {
			muteSeconds -= h * 3600;
			m -= h * 60;
			s += h + "h";
		}
		if(m > 0) {
			muteSeconds -= m * 60;
			s += m + "m";
		}
		// Zero parts are left out, so 3600 gives "1h" and 60 gives "1m".
		if(muteSeconds > 0) {
			s += muteSeconds + "s";
		}

		return s;
	}

	private Location randomLocationBehind(Player player) {
		// The later add changes the location in place, so it works on a clone.
		Location loc = player.getLocation().clone();

		Vector dir1 = loc.getDirection();
		// A random direction is normalized so that the final offset length equals randomDist.
		Vector dir2 = Vector.getRandom();
		dir2.normalize();

		// dot is the cosine between the view direction and the random one. Its sign says whether
		// the random vector points forward or backward.
		float dot = (float)dir1.dot(dir2);
		// The distance is uniform between the configured minimum (inclusive) and maximum
		// (exclusive).
		float randomDist = mSCConfig.getBehindDistMin() + mRandom.nextFloat() * (mSCConfig.getBehindDistMax() - mSCConfig.getBehindDistMin());

		// A forward-pointing vector is flipped below. If it is too close to sideways, the view
		// direction is first blended in so that the flipped result leans clearly behind.
		if(dot >= 0f) { //the dir2 vector is pointing sort of in the same direction as the player's view
			if(dot < mSCConfig.getBehindDotMin()) {
				dir2.add(dir1); //add the view direction to move the vector away from the player's side
				dir2.normalize();
			}
			// The negation turns a forward direction into a backward one, scaled to the chosen
			// distance.
			dir2.multiply(-1f * randomDist);
		}
		else { //the dir2 vector is pointing sort of backwards compared to the player's view
			// This mirrors the forward case. A vector that is already backward but nearly sideways
			// is pushed further back by subtracting the view direction.
			if(dot > -mSCConfig.getBehindDotMin()) {
				dir2.subtract(dir1); //subtract the view direction to move the vector away from the player's side
				dir2.normalize();
			}
			dir2.multiply(randomDist);
		}

		// Location.add changes loc in place and returns it, so the clone itself becomes the
		// result.
		return loc.add(dir2);
	}

////////////////////////////////////////////////////////////////////////////////
// Reused code
//
	// Holds a volume and pitch values
	private class VolPitchReply {
		public float vol;
		public float pitch;

		/**
		 * The constructor records any non-default volume or pitch in the plugin's fields, so
		 * completion suggests it next. Default values leave the recent values unchanged.
		 */
		private VolPitchReply(float vol, float pitch) {
			this.vol = vol;
			this.pitch = pitch;

			if(vol != mSCConfig.getDefaultVolume()) {
				mRecentVolume = vol;
			}
			if(pitch != mSCConfig.getDefaultPitch()) {
				mRecentPitch = pitch;
			}
		}
	}

	// Common code for getting the volume and pitch from a command
	private VolPitchReply handleVolPitch(CommandSender sender, String[] args, int volIndex, int pitchIndex) {
		// Get volume
		float vol = handleVolPitchHelper(args, volIndex, mSCConfig.getDefaultVolume());
		// A parse failure also comes back as -1, so unparsable text and negative numbers get the
		// same message.
		if(vol < 0) {
			sender.sendMessage(String.format(MSGF_MUSTBEPOSITIVENUMBER, "{vol}"));
			return null;
		}

		// Get pitch
		float pitch = handleVolPitchHelper(args, pitchIndex, mSCConfig.getDefaultPitch());
		// Pitch is checked only after volume passes, so at most one error is sent.
		if(pitch < 0) {
			sender.sendMessage(String.format(MSGF_MUSTBEPOSITIVENUMBER, "{pitch}"));
			return null;
		}
		// The reply is built only when both values are valid, so only accepted values update the
		// recent ones.
		return new VolPitchReply(vol, pitch);
	}

	private float handleVolPitchHelper(String[] args, int index, float defaultValue) {
		// Absent optional arguments fall back to the default. Present but unparsable ones yield
		// -1, which callers reject.
		if(args.length > index) {
			try {
				return Float.parseFloat(args[index]);
			} catch(Exception e) {}
			return -1; //invalid input
		}
		else {
			return defaultValue;
		}
	}

////////////////////////////////////////////////////////////////////////////////
// Debug code
//
	private void debugCmd1(CommandSender s) {
		// Each round adds 0..i-1, then peeks and polls the same number of times, counting every
		// mismatch with the expected order. Rounds run for i = 1 to 12, so later rounds hold more
		// values than the constructor argument 5.
		BasicQueue<Long> q = new ArrayBlockQueueLong(5);
		int totalFails = 0;


		for(int i = 1; i <= 12; i++) {
			s.sendMessage("Add peek pull test " + i + " --------------");

			int[] expected = new int[i];
			int[] peeked = new int[i];
			int[] polled = new int[i];

			for(int j = 0; j < i; j++) {
				expected[j] = j;
				q.add((long)j);
			}

			// Size mismatches are added to the overall fail count here.
			if(q.size() == i) {
				s.sendMessage("Size OK. (" + q.size() + "/" + i + ")");
			}
			else {
				s.sendMessage("Size FAIL: (" + q.size() + "/" + i + ")");
				totalFails++;
			}

			String sa = "add:  ";
			String sb = "peek: ";
			String sc = "pull: ";
			int fails = 0;

			for(int j = 0; j < i; j++) {
				peeked[j] = q.peek().intValue();
				// Peek runs before poll, so both should see the same head value j.
				polled[j] = q.poll().intValue();

				if(expected[j] != peeked[j]) fails++;
				if(expected[j] != polled[j]) fails++;

				sa += expected[j] + ", ";
				sb += peeked[j] + ", ";
				sc += polled[j] + ", ";
			}

			s.sendMessage("Result: " + (fails > 0 ? "(FAILS: " + fails + " !)\n" : "\n") + sa + "\n" + sb + "\n" + sc);
			totalFails += fails;
		}

		s.sendMessage("==================== Fail count: " + (totalFails > 0 ? totalFails : "zero") + " ====================");
	}

	private void debugCmd2(CommandSender s) {
		// Unlike debugCmd1, each round advances the queue with thrash after peek, and only peek
		// values are compared.
		BasicQueue<Long> q = new ArrayBlockQueueLong(1);
		int totalFails = 0;

		for(int i = 1; i <= 8; i++) {
			s.sendMessage("Add peek thrash test " + i + " --------------");

			int[] expected = new int[i];
			int[] peeked = new int[i];

			for(int j = 0; j < i; j++) {
				expected[j] = j;
				q.add((long)j);
			}

			if(q.size() == i) {
				s.sendMessage("Size OK. (" + q.size() + "/" + i + ")");
			}
			else {
				// Here a size mismatch is only reported and is not added to totalFails.
				s.sendMessage("Size FAIL: (" + q.size() + "/" + i + ")");
			}

			String sa = "add:  ";
			String sb = "peek: ";
			int fails = 0;

			for(int j = 0; j < i; j++) {
				peeked[j] = q.peek().intValue();
				q.thrash();

				if(expected[j] != peeked[j]) fails++;

				sa += expected[j] + ", ";
				sb += peeked[j] + ", ";
			}

			s.sendMessage("Result: " + (fails > 0 ? "(FAILS: " + fails + " !)\n" : "\n") + sa + "\n" + sb);
			totalFails += fails;
		}

		// A total of zero is printed as the word "zero".
		s.sendMessage("==================== Fail count: " + (totalFails > 0 ? totalFails : "zero") + " ====================");
	}
}
