/*
 * Bukkit plugin that lets players play game sounds on themselves or on other players, with
 * per-player muting and send and receive limits. onCommand resolves the first argument to a
 * CmdEnum through stringToCmdEnum, checks the permission and the argument count, then hands off to
 * one handler. onTabComplete runs the same resolution and checks before it delegates to an onTab
 * handler. Sound names are read once from the Sound enum into a sorted set, which backs both the
 * list message and the completions. Volume and pitch typed into commands are remembered
 * plugin-wide in mRecentVolume and mRecentPitch and offered back during completion, while mute and
 * limit state comes from SCPlayerData metadata.
 */
package nu.brivotra.obsidian.SoundCommands;

import java.io.IOException;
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
import org.mcstats.MetricsLite;

public final class SoundCommands extends JavaPlugin {
	private static final int PROJECT_ID = 68101;
	/**
	 * MSG_ constants are complete messages, sent as they are.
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

	/**
	 * MSGP_ constants are prefixes: callers append a value with +, such as the time string from
	 * secondsToTimeString.
	 */
	private final String MSGP_SOUNDLISTHEADER = "Valid sound names are:\n--------------------------";
	private final String MSGP_ALREADYMUTED = ChatColor.GRAY + "You are already muted. Time remaining: ";
	private final String MSGP_MUTE = ChatColor.GRAY + "SoundCommands muted for ";
	private final String MSGP_SENDERMUTED = ChatColor.GRAY + "Can't send sounds to others while muted! Time remaining: ";
	private final String MSGP_UNKNOWNPARAM = ChatColor.GRAY + "Unrecognized parameter: ";

	/**
	 * MSGF_ constants are String.format templates, and each caller must pass arguments matching
	 * their placeholders.
	 */
	private final String MSGF_MUSTBEPOSITIVENUMBER = ChatColor.GRAY + "%s must be a positive number.";
	private final String MSGF_SOUNDPLAYEDFOR = ChatColor.GRAY + "Sound %s played for player %s.";
	private final String MSGF_SOUNDPLAYEDBEHIND = ChatColor.GRAY + "Sound %s played behind player %s.";
	private final String MSGF_SOUNDNOTFOUND = ChatColor.GRAY + "A sound with the name \"%s\" could not be found.";
	private final String MSGF_PLAYERNOTFOUND = ChatColor.GRAY + "Could not find player \"%s\".";
	private final String MSGF_RECEIVERMUTED = ChatColor.GRAY + "Player \"%s\" is muted.";
	/**
	 * Filled with the verb, the recent count, the limit and the span, e.g. "You have sent 3/10
	 * sounds the last 1m".
	 */
	private final String MSGF_LIMITINFO = ChatColor.GRAY + "You have %s %d/%d sounds the last %s";
	private final String MSGF_MUTEINFO = ChatColor.GRAY + "You are muted!" + ChatColor.DARK_AQUA + " (%s)";
	private final String MSGF_UNAVALIBLECOMMAND = ChatColor.GRAY + "Either \"%s\" is not a recognized command or you don't have permission to use it";
	private final String MSGF_NOHELPFORYOU = ChatColor.DARK_AQUA + "Sorry, can't help you use \"%s\".";
	private final String MSGF_SENDLIMITREACHED = ChatColor.GRAY + "You have reached your send-limit of %d sounds per %s. Please wait %s before trying to send a sound again.";
	private final String MSGF_RECEIVELIMITREACHED = ChatColor.GRAY + "That player has reached the receive-limit of %d sounds per %s. Try again later...";

	/**
	 * Each constant describes one subcommand: its long and short label, the allowed range of
	 * args.length, the permission, the usage template and the help text.
	 */
	private enum CmdEnum {
		DEBUG("debug", "d", 2, 2, "soundcommands.debug", "N/A", "N/A"), // @formatter:off
		/**
		 * A null permission makes Help available to every sender in onCommand, onTabComplete and
		 * onTabHelp.
		 */
		Help("?", "?", 2, 2, null, "/%s ? [command]", ""),
		List("list", "l", 1, 1, "soundcommands.list", "/%s list", "Displays a list of all valid sound names (l)"),
		Mute("mute", "m", 1, 1, "soundcommands.mute", "/%s mute", "Blocks sending and receiving of sounds for a limited time (m)"),
		UnMute("unmute", "u", 1, 1, "soundcommands.mute", "/%s unmute", "Unmutes you if you are muted... (u)"),
		Info("info", "i", 1, 1, "soundcommands.info", "/%s info", "Shows your recent personal stats for this plugin (i)"),
		Self("self", "s", 2, 4, "soundcommands.self", "/%s self [sound] {pitch} {vol}", "Test a sound on yourself (s)"),
		Player("player", "p", 3, 5, "soundcommands.player", "/%s player [player] [sound] {pitch} {vol}", "Plays [sound] for [player] (p)"),
		Behind("behind", "b",3,5, "soundcommands.behind", "/%s behind [player] [sound] {pitch} {vol}", "Plays [sound] at a random location behind [player] (b)"),
		Update("update", "p", 2,2, "soundcommands.update", "/%s update [check/download]", "Checks for or downloads an update (p)");
		// @formatter:on
		private final String label;
		private final String labelShort;
		/**
		 * minArgs and maxArgs count the whole args array, subcommand included, so Self's 2 to 4
		 * covers "self", sound, pitch and vol.
		 */
		private final int minArgs;
		private final int maxArgs;
		private final String permission;
		/**
		 * Takes one %s, which showCmdUsage fills with the alias the sender typed.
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

	/**
	 * Cached in declaration order; stringToCmdEnum walks this array from the end, so the order
	 * decides which constant wins when labels collide.
	 */
	private final CmdEnum[] COMMANDS = CmdEnum.values();
	/**
	 * TreeSet keeps the names sorted, so the list message and sound completions come out in
	 * alphabetical order.
	 */
	private final TreeSet<String> TREE_SOUNDNAMES;
	private final String MSG_SOUNDLIST;

	private final Random mRandom = new Random();
	private final SoundCommandsConfig mSCConfig;

	/**
	 * Shared by all players, not kept per player: the last non-default volume and pitch that
	 * anyone used, offered first in completions.
	 */
	private float mRecentVolume;
	private float mRecentPitch;

	private PluginUpdater updater;
	private final PluginUpdater.AnnounceTweak updateTweak;

	/**
	 * Appended to a limit line in onCmdInfo when the count is above zero.
	 */
	private final String MSGF_DECREASETIME = ChatColor.DARK_AQUA + " (Deacreases in %s)";

	/**
	 * The sound set and the list message are built once here, from the Sound enum alone. The
	 * config object is created here but is only filled by loadConfig in onEnable.
	 */
	public SoundCommands() {
		mSCConfig = new SoundCommandsConfig();
		TREE_SOUNDNAMES = buildSoundNameTree();
		MSG_SOUNDLIST = buildSoundListMsg(TREE_SOUNDNAMES);

		updateTweak = new PluginUpdater.AnnounceTweak();
		updateTweak.setAvailableSuffix(MSG_HOWTODOWNLOAD);
	}

	@Override
	public void onEnable() {
		// saveConfig then writes the plugin's configuration to disk after it has been loaded.
		mSCConfig.loadConfig(this);
		saveConfig();
		
		// Recent values start at the defaults, so until someone uses another value, completion
		// offers only the default.
		mRecentVolume = mSCConfig.getDefaultVolume();
		mRecentPitch = mSCConfig.getDefaultPitch();
		
		// With the startup check on, the check result goes to the console sender; otherwise the
		// updater is only fetched.
		if (mSCConfig.isUpdateCheckOnStartEnabled()) {
			updater = PluginUpdater
					.easyUpdate(this, this.getFile(), PROJECT_ID, PluginUpdater.EasyMode.Check_Only,
							this.updateTweak, this.getServer().getConsoleSender());
		} else {
			updater = PluginUpdater.getUpdater(this);
		}
		// An IOException while starting metrics is swallowed, so enabling the plugin still
		// finishes.
		try {
			new MetricsLite(this).start();
		} catch (IOException e) {
		}
	}

	private TreeSet<String> buildSoundNameTree() {
		TreeSet<String> tree = new TreeSet<String>();
		for (Sound snd : Sound.values()) {
			tree.add(snd.name());
		}
		return tree;
	}

	/**
	 * Joins the names with ", " after a leading space, and the count-down of size keeps a comma
	 * off the last name: {A, B} gives " A, B". size * 19 only sets the starting capacity, and the
	 * buffer grows if it is too small.
	 */
	private String buildSoundListMsg(TreeSet<String> soundNameTree) {
		int size = soundNameTree.size();
		StringBuffer msg = new StringBuffer(size * 19);
		msg.append(" ");
		for (String sndName : soundNameTree) {
			msg.append(sndName);
			if (--size > 0) {
				msg.append(", ");
			}
		}
		return msg.toString();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Returning false with no arguments lets Bukkit show the usage declared for the command.
		if (args.length == 0) {
			return false;
		}

		if (!command.getName().equalsIgnoreCase("soundcommand")) {
			return false;
		}

		// args.length is passed so that labels shared by two commands resolve to the one whose
		// argument range fits.
		CmdEnum cmd = stringToCmdEnum(args[0], args.length);
		if (cmd == null) {
			sender.sendMessage(String.format(MSGF_UNAVALIBLECOMMAND, args[0]));
			return true;
		}

		// A missing permission sends the same message as an unknown command, so both cases look
		// alike to the sender.
		if (cmd.permission != null && !sender.hasPermission(cmd.permission)) {
			sender.sendMessage(String.format(MSGF_UNAVALIBLECOMMAND, args[0]));
			return true;
		}

		// Reached only when no command sharing the label fits the count, because stringToCmdEnum
		// prefers one that does; the usage shown is for the fallback constant.
		if (args.length < cmd.minArgs || args.length > cmd.maxArgs) {
			sender.sendMessage(MSG_INCORRECTNUMARGS);
			showCmdUsage(sender, cmd, label);
			return true;
		}

		switch (cmd) {
		case DEBUG:
			return onCmdDebug(sender, args);
		case Help:
			return onCmdHelp(sender, label, args);
		case List:
			return onCmdList(sender);
		case Mute:
			return onCmdMute(sender, args);
		case UnMute:
			return onCmdUnMute(sender, args);
		case Info:
			return onCmdInfo(sender, args);

		case Self:
			return onCmdSelf(sender, args);
		case Player:
		case Behind:
			return handleSendingCmd(sender, cmd, args);
		case Update:
			return onCmdUpdate(sender, args);
		}

		// Not reached while every CmdEnum constant has a case above.
		return false;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		if (!command.getName().equalsIgnoreCase("soundcommand")) {
			return null;
		}

		// While the first word is being typed, offer the long label of each permitted command
		// whose long or short label starts with the text. This prefix match is case-sensitive,
		// unlike stringToCmdEnum.
		if (args.length == 1) {
			List<String> list = new ArrayList<String>();
			for (CmdEnum cmd : COMMANDS) {
				if ((cmd.permission == null || sender.hasPermission(cmd.permission)) &&
						(cmd.labelShort.startsWith(args[0]) || cmd.label.startsWith(args[0]))) {
					list.add(cmd.label);
				}
			}
			// Null instead of an empty list lets Bukkit fall back to its default completion.
			return list.size() > 0 ? list : null;
		}

		// Uses the count of words typed so far, so "/soco p " (2 args) resolves to Update and
		// completes check/download, while "/soco p alice " (3 args) resolves to Player.
		CmdEnum cmd = stringToCmdEnum(args[0], args.length);
		if (cmd == null) {
			return null;
		}

		if (cmd.permission != null && !sender.hasPermission(cmd.permission)) {
			return null;
		}

		if (args.length < cmd.minArgs || args.length > cmd.maxArgs) {
			return null;
		}

		switch (cmd) { // @formatter:off
		case Help: return onTabHelp(sender, args);
		case Self: return onTabSelf(sender, args);
		case Player: return onTabPlayer(sender, args);
		case Behind: return onTabBehind(sender, args);
		case Update: return onTabUpdate(sender, args);
		// @formatter:on
		}

		return null;
	}

	// # onCommand Command handlers
	boolean onCmdDebug(CommandSender s, String[] args) {
		// Values other than "1" and "2" do nothing, but the command still reports success.
		if (args[1].equals("1")) {
			debugCmd1(s);
		} else if (args[1].equals("2")) {
			debugCmd2(s);
		}
		return true;
	}

	boolean onCmdHelp(CommandSender sender, String label, String[] args) {
		// An argCount of 0 fits no command's range, so a shared label falls back to the later
		// constant: "/soco ? p" shows help for Update.
		CmdEnum cmd = stringToCmdEnum(args[1], 0);
		if (cmd == null) {
			sender.sendMessage(String.format(MSGF_NOHELPFORYOU, args[1]));
		} else if (cmd == CmdEnum.Help) {
			sender.sendMessage(MSG_HELPCEPTION);
		} else if (cmd.permission != null && !sender.hasPermission(cmd.permission)) {
			sender.sendMessage(String.format(MSGF_NOHELPFORYOU, args[1]));
		} else {
			showCmdUsage(sender, cmd, label);
			sender.sendMessage(ChatColor.GOLD + cmd.description);
		}
		return true;
	}

	// list
	private boolean onCmdList(CommandSender sender) {
		sender.sendMessage(MSGP_SOUNDLISTHEADER);
		sender.sendMessage(MSG_SOUNDLIST);
		return true;
	}

	// self
	private boolean onCmdSelf(CommandSender sender, String[] args) {
		// [1] sound, [2] pitch (optional), [3] vol (optional)
		if (!(sender instanceof Player)) {
			sender.sendMessage(MSG_NOTFROMCONSOLE);
			return true;
		}

		// stringToSound upper-cases the name, so "click" and "CLICK" both work.
		Sound snd = stringToSound(args[1]);
		if (snd == null) {
			sender.sendMessage(String.format(MSGF_SOUNDNOTFOUND, args[1]));
			return true;
		}

		// For self, pitch sits at args[2] and vol at args[3], matching "/self [sound] {pitch}
		// {vol}".
		VolPitchReply vp = handleVolPitch(sender, args, 3, 2);
		if (vp == null) {
			return true;
		}

		Player self = (Player) sender;
		self.playSound(self.getLocation(), snd, vp.vol, vp.pitch);
		self.sendMessage(String.format(MSGF_SOUNDPLAYEDFOR, snd.toString(), self.getName()));

		return true;
	}

	// mute
	private boolean onCmdMute(CommandSender sender, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(MSG_NOTFROMCONSOLE);
			return true;
		}

		Player self = (Player) sender;
		SCPlayerData scpd = SCPlayerData.getMetadata(self, this);
		if (scpd.isMuted()) {
			self.sendMessage(MSGP_ALREADYMUTED + secondsToTimeString(scpd.getMuteSeconds()));
			return true;
		}

		// The time shown is the value setMuteSeconds returns for the configured mute time.
		self.sendMessage(MSGP_MUTE + secondsToTimeString(scpd.setMuteSeconds(mSCConfig.getMuteTime())));

		return true;
	}

	// unmute
	private boolean onCmdUnMute(CommandSender sender, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(MSG_NOTFROMCONSOLE);
			return true;
		}

		Player self = (Player) sender;
		SCPlayerData scpd = SCPlayerData.getMetadata(self, this);
		if (!scpd.isMuted()) {
			self.sendMessage(MSG_ALREADYUNMUTED);
			return true;
		}

		// Zero seconds is what clears the mute; isMuted is checked first, so an unmuted player
		// only gets a notice.
		scpd.setMuteSeconds(0);
		self.sendMessage(MSG_UNMUTED);

		return true;
	}

	private boolean onCmdInfo(CommandSender sender, String[] args) {
		// @formatter:off
		if (!(sender instanceof Player)) { 
			sender.sendMessage(MSG_NOTFROMCONSOLE);
			return true;
		}

		Player self = (Player) sender;
		SCPlayerData scpd = SCPlayerData.getMetadata(self, this);
		if(scpd.isMuted()) {
			sender.sendMessage(String.format(MSGF_MUTEINFO, secondsToTimeString(scpd.getMuteSeconds())));
		}
		
		// Doing some getting and caching these 
		int sl = mSCConfig.getSendLimit();
		int st = mSCConfig.getSendTimeSpan();
		
		int rl = mSCConfig.getReceiveLimit();
		int rt = mSCConfig.getReceiveTimeSpan();
		
		boolean sb = sl != 0 && st != 0;
		boolean rb = rl != 0 && rt != 0;
		
		if(!sb && !rb) {
			sender.sendMessage(MSG_BOTHLIMITSOFF);
		} else {
			if(sb) {
				int rwt = scpd.sendWaitTime();
				int rsc = scpd.getRecentSendCount();
				
				String s = String.format(MSGF_LIMITINFO, "sent", rsc, sl, secondsToTimeString(st));
				// The "decreases in" suffix is added only with at least one recent send and a wait
				// time that is not negative; secondsToTimeString would return "" for negatives.
				if(rsc > 0 && rwt >= 0) {
					s += String.format(MSGF_DECREASETIME, secondsToTimeString(rwt));
				}
				sender.sendMessage(s);
			} else {
				sender.sendMessage(MSG_SENDLIMITOFF);
			}
			
			if(rb) {
				int rwt = scpd.receiveWaitTime();
				int rrc = scpd.getRecentReceiveCount();
				
				String s = String.format(MSGF_LIMITINFO, "received", rrc, rl, secondsToTimeString(rt));
				if(rrc > 0 && rwt >= 0) {
					s += String.format(MSGF_DECREASETIME, secondsToTimeString(rwt));
				}
				sender.sendMessage(s);
				
			} else {
				sender.sendMessage(MSG_RECEIVELIMITOFF);
			}
		}
		return true;
		// @formatter:on
	}

	// player, behind
	private boolean handleSendingCmd(CommandSender sender, CmdEnum cmd, String[] args) {
		// [1] player, [2] sound, [3] pitch (optional), [4] vol (optional)
		SCPlayerData senderData;
		// Only player senders carry SCPlayerData; the console gets null and skips every mute and
		// limit check below.
		if (sender instanceof Player) {
			senderData = SCPlayerData.getMetadata((Player) sender, this);
			if (senderData != null) {
				if (senderData.isMuted()) {
					sender.sendMessage(MSGP_SENDERMUTED + secondsToTimeString(senderData.getMuteSeconds()));
					return true;
				}
				if (senderData.sendLimitReached()) {
					sender.sendMessage(String.format(MSGF_SENDLIMITREACHED, mSCConfig.getSendLimit(),
							secondsToTimeString(mSCConfig.getSendTimeSpan()), secondsToTimeString(senderData.sendWaitTime())));
					return true;
				}
			}
		} else {
			senderData = null;
		}

		Player receiver = getServer().getPlayerExact(args[1]);
		if (receiver == null) {
			sender.sendMessage(String.format(MSGF_PLAYERNOTFOUND, args[1]));
			return true;
		}

		Sound snd = stringToSound(args[2]);
		if (snd == null) {
			sender.sendMessage(String.format(MSGF_SOUNDNOTFOUND, args[2]));
			return true;
		}

		VolPitchReply vp = handleVolPitch(sender, args, 4, 3);
		if (vp == null) {
			return true;
		}

		SCPlayerData receiverData;
		// Receiver checks run only for player senders, so sounds sent from the console ignore the
		// receiver's mute and receive limit.
		if (senderData == null) {
			receiverData = null;
		} else {
			receiverData = SCPlayerData.getMetadata(receiver, this);
			if (receiverData != null && receiverData.isMuted()) {
				sender.sendMessage(String.format(MSGF_RECEIVERMUTED, receiver.getName()));
				return true;
			}
		}

		// tryReceive comes after all argument validation, so a bad player name, sound or number
		// never reaches it; a false return stops the send.
		if (receiverData != null && !receiverData.tryReceive()) {
			sender.sendMessage(String.format(MSGF_RECEIVELIMITREACHED, mSCConfig.getReceiveLimit(),
					secondsToTimeString(mSCConfig.getReceiveTimeSpan())));
			return true;
		}

		// The send is recorded with sendUnchecked only after the sound plays, since
		// sendLimitReached was already checked at the start.
		switch (cmd) {
		case Player:
			receiver.playSound(receiver.getLocation(), snd, vp.vol, vp.pitch);
			sender.sendMessage(String.format(MSGF_SOUNDPLAYEDFOR, snd.toString(), receiver.getName()));
			if (senderData != null) {
				senderData.sendUnchecked();
			}
			return true;
		case Behind:
			receiver.playSound(randomLocationBehind(receiver), snd, vp.vol, vp.pitch);
			sender.sendMessage(String.format(MSGF_SOUNDPLAYEDBEHIND, snd.toString(), receiver.getName()));
			if (senderData != null) {
				senderData.sendUnchecked();
			}
			return true;
		// onCommand passes only Player and Behind here, so this branch is not reached from there.
		default:
			this.getLogger().warning("Sound what are u doing?? Sound stahp! (DEBUG: Something went wrong...)");
			sender.sendMessage("Sound what are u doing?? Sound stahp! (DEBUG: Something went wrong...)");
			return false;
		}
	}

	// update
	private boolean onCmdUpdate(CommandSender sender, String[] args) {
		// Both spellings are compared case-insensitively; the updater reports its result to the
		// sender, not the console.
		if (args[1].equalsIgnoreCase("c") || args[1].equalsIgnoreCase("check")) {
			PluginUpdater.easyUpdate(
					this, // plugin
					this.getFile(), // get this plugins file location
					PROJECT_ID, // our projectID
					PluginUpdater.EasyMode.Check_Only, // we want to check and give results
					this.updateTweak, // give our updateTweak to add customization
					sender // send result to the command sender
					);
		} else if (args[1].equalsIgnoreCase("d") || args[1].equalsIgnoreCase("download")) {
			PluginUpdater.easyUpdate(
					this, // plugin
					this.getFile(), // get this plugins file location
					PROJECT_ID, // our projectID
					PluginUpdater.EasyMode.Check_Download, // we want to check, and if an update is available, download it
					this.updateTweak, // give our updateTweak to add customization
					sender // send result to the command sender
					);
		} else {
			sender.sendMessage(MSGP_UNKNOWNPARAM + args[1]);
		}
		return true;
	}

	// # onTabComplete handlers
	private List<String> onTabHelp(CommandSender sender, String[] args) {
		// Same filter as the first-word completion in onTabComplete, applied to the help target in
		// args[1].
		List<String> list = new ArrayList<String>();
		for (CmdEnum cmd : COMMANDS) {
			if ((cmd.permission == null || sender.hasPermission(cmd.permission)) &&
					(cmd.labelShort.startsWith(args[1]) || cmd.label.startsWith(args[1]))) {
				list.add(cmd.label);
			}
		}
		return list.size() > 0 ? list : null;
	}

	private List<String> onTabSelf(CommandSender sender, String[] args) {
		// args.length is the position being typed: 2 is the sound, 3 the pitch, 4 the volume.
		switch (args.length) {
		case 2:
			return stringToSoundNameList(args[1]);
		case 3:
			return stringToFloatList(args[2], mSCConfig.getDefaultPitch(), mRecentPitch);
		case 4:
			return stringToFloatList(args[3], mSCConfig.getDefaultVolume(), mRecentVolume);
		}
		return null;
	}

	private List<String> onTabPlayer(CommandSender sender, String[] args) {
		// One more argument than self, because args[1] is the target player.
		switch (args.length) {
		case 2:
			return stringToPlayerNameList(args[1]);
		case 3:
			return stringToSoundNameList(args[2]);
		case 4:
			return stringToFloatList(args[3], mSCConfig.getDefaultPitch(), mRecentPitch);
		case 5:
			return stringToFloatList(args[4], mSCConfig.getDefaultVolume(), mRecentVolume);
		}
		return null;
	}

	private List<String> onTabBehind(CommandSender sender, String[] args) {
		switch (args.length) {
		case 2:
			return stringToPlayerNameList(args[1]);
		case 3:
			return stringToSoundNameList(args[2]);
		case 4:
			return stringToFloatList(args[3], mSCConfig.getDefaultPitch(), mRecentPitch);
		case 5:
			return stringToFloatList(args[4], mSCConfig.getDefaultVolume(), mRecentVolume);
		}
		return null;
	}

	private List<String> onTabUpdate(CommandSender sender, String[] args) {
		String check = "check";
		String download = "download";
		List<String> list = new ArrayList<String>();
		// Lower-casing lets "CH" complete to check; an empty argument matches and offers both
		// words.
		String arg = args[1].toLowerCase();
		if (check.startsWith(arg)) {
			list.add(check);
		}
		if (download.startsWith(arg)) {
			list.add(download);
		}
		return (list.size() > 0 ? list : null);
	}

	// # onTabComplete/onCommand helper methods
	private void showCmdUsage(CommandSender sender, CmdEnum cmd, String label) {
		sender.sendMessage(MSG_USAGE + String.format(cmd.msgf_usage, label));
	}

	// deterministic for 0 matches -> returns null
	// recent value first, default value second (only once if they are equal)
	private List<String> stringToFloatList(String number, float fDefault, float fRecent) {
		if (number == null || number.isEmpty()) {
			List<String> list;
			if (fDefault == fRecent) {
				list = new ArrayList<String>(1);
			} else {
				list = new ArrayList<String>(2);
				list.add(String.valueOf(fRecent));
			}
			list.add(String.valueOf(fDefault));
			return list;
		}
		List<String> list = new ArrayList<String>(2);
		String s = String.valueOf(fRecent);
		if (s.startsWith(number)) {
			list.add(s);
		}
		if (fDefault != fRecent) {
			s = String.valueOf(fDefault);
			if (s.startsWith(number)) {
				list.add(s);
			}
		}
		return (list.size() > 0 ? list : null);
	}

	// deterministic for 0 matches -> returns null
	private List<String> stringToPlayerNameList(String player) {
		// matchPlayer does partial name matching, so a short prefix can complete to several online
		// players.
		List<Player> players = getServer().matchPlayer(player);
		if (players == null || players.size() == 0) {
			return null;
		}
		List<String> list = new ArrayList<String>(players.size());
		for (Player p : players) {
			list.add(p.getName());
		}
		return list;
	}

	// deterministic for 0 matches -> returns null
	private List<String> stringToSoundNameList(String sound) {
		// an empty prefix lists every sound name
		if (sound == null || sound.isEmpty()) {
			List<String> list = new ArrayList<String>(TREE_SOUNDNAMES.size());
			for (String s : TREE_SOUNDNAMES) {
				list.add(s);
			}
			return list;
		}

		List<String> list = new ArrayList<String>();
		for (String s : TREE_SOUNDNAMES) {
			// Typed text is upper-cased with a fixed locale to match the upper-case constant names
			// in the set.
			if (s.startsWith(sound.toUpperCase(Locale.ENGLISH))) {
				list.add(s);
			}
		}
		return (list.size() > 0 ? list : null);
	}

	// other methods
	private Sound stringToSound(String soundName) {
		try {
			// Sound constants are upper case; a fixed locale keeps the conversion independent of the server locale
			return Sound.valueOf(soundName.toUpperCase(Locale.ENGLISH));
		} catch (Exception e) {
			return null;
		}
	}

	private CmdEnum stringToCmdEnum(String cmdName, int argCount) {
		// When two commands share a short label, the one whose argument count fits wins: "/soco p
		// alice CLICK" reaches Player and "/soco p d" reaches Update. If none fits, the later
		// constant wins, so the caller can show its usage.
		CmdEnum match = null;
		// Walking from the last constant backward means that, with no range fitting, match keeps
		// the last declared constant with that label.
		for (int i = COMMANDS.length - 1; i >= 0; --i) {
			if (cmdName.equalsIgnoreCase(COMMANDS[i].labelShort) || cmdName.equalsIgnoreCase(COMMANDS[i].label)) {
				if (argCount >= COMMANDS[i].minArgs && argCount <= COMMANDS[i].maxArgs) {
					return COMMANDS[i];
				}
				if (match == null) {
					match = COMMANDS[i];
				}
			}
		}
		return match;
	}

	/**
	 * Splits seconds into hours, minutes and seconds and leaves out zero parts: 3725 gives m=62,
	 * h=1, then "1h", 125-120 leaves 5, so "1h2m5s"; 3600 gives "1h". Zero returns "<1s", and a
	 * negative input returns "" because no part is above zero.
	 */
	private String secondsToTimeString(int muteSeconds) {
		if (muteSeconds == 0) {
			return "<1s";
		}
		String s = "";
		int m = muteSeconds / 60; // get minutes
		int h = m / 60; // get hours

		if (h > 0) {
			muteSeconds -= 3600 * h;
			m -= 60 * h;
			s += h + "h";
		}
		if (m > 0) {
			muteSeconds -= 60 * m;
			s += m + "m";
		}
		if (muteSeconds > 0) {
			s += muteSeconds + "s";
		}

		return s;
	}

	private Location randomLocationBehind(Player player) {
		// Cloned so that adding the offset later does not change the Location object returned by
		// getLocation.
		Location loc = player.getLocation().clone();

		// dir1 is the unit facing direction; dir2 becomes a random unit vector, and their dot
		// product in [-1, 1] tells how far dir2 points forward or backward.
		Vector dir1 = loc.getDirection();
		Vector dir2 = Vector.getRandom();
		dir2.normalize();
		float dot = (float) dir1.dot(dir2);

		// nextFloat is in [0, 1), so the distance falls in [min, max) from the config.
		float randomDist = mSCConfig.getBehindDistMin()
				+ ((mSCConfig.getBehindDistMax() - mSCConfig.getBehindDistMin()) * mRandom.nextFloat());
		// A forward-pointing dir2 is flipped by the negative scale. If it is too close to sideways
		// (dot below behindDotMin), dir1 is first added so the flip lands further behind. Example:
		// facing (1,0,0) with dir2 (0,1,0) gives dot 0, dir2 becomes (0.71, 0.71, 0), and the
		// result is (-0.71d, -0.71d, 0).
		if (dot >= 0) {
			if (dot < mSCConfig.getBehindDotMin()) {
				dir2.add(dir1);
				dir2.normalize();
			}
			dir2.multiply(-1 * randomDist);
		} else {
			// dir2 already points backward; if it is too sideways, subtracting dir1 pulls it
			// further behind before it is scaled by the positive distance.
			if (dot > -mSCConfig.getBehindDotMin()) {
				dir2.subtract(dir1);
				dir2.normalize();
			}
			dir2.multiply(randomDist);
		}

		return loc.add(dir2);
	}

	/**
	 * Returns null after telling the sender which value was bad, and callers stop on null. Zero
	 * passes, since only values below zero are rejected.
	 */
	private VolPitchReply handleVolPitch(CommandSender sender, String[] args, int volIndex, int pitchIndex) {
		float vol = handleVolPitchHelper(args, volIndex, mSCConfig.getDefaultVolume());
		if (vol < 0) {
			sender.sendMessage(String.format(MSGF_MUSTBEPOSITIVENUMBER, "{vol}"));
			return null;
		}

		float pitch = handleVolPitchHelper(args, pitchIndex, mSCConfig.getDefaultPitch());
		if (pitch < 0) {
			sender.sendMessage(String.format(MSGF_MUSTBEPOSITIVENUMBER, "{pitch}"));
			return null;
		}

		return new VolPitchReply(vol, pitch);
	}

	/**
	 * A missing argument yields the default; text that doesn't parse yields -1, which
	 * handleVolPitch reports the same way as a negative number.
	 */
	private float handleVolPitchHelper(String[] args, int index, float defaultValue) {
		if (args.length <= index) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(args[index]);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Inner, non-static class: its constructor writes the plugin's recent volume and pitch. It is
	 * built only after both values pass validation, so rejected input never changes the completion
	 * hints.
	 */
	private class VolPitchReply {
		public float vol;
		public float pitch;

		private VolPitchReply(float vol, float pitch) {
			this.vol = vol;
			this.pitch = pitch;
			// A value equal to the default is not stored, so typing the default keeps the previous
			// recent value.
			if (vol != mSCConfig.getDefaultVolume()) {
				mRecentVolume = vol;
			}
			if (pitch != mSCConfig.getDefaultPitch()) {
				mRecentPitch = pitch;
			}
		}
	}

	// debug

	// Manual tests
	private void debugCmd1(CommandSender s) { //add peek pull
		// The same queue is reused across all 12 rounds; each round adds 0 to i-1 and then peeks
		// and polls every element, so a passing round leaves it empty for the next.
		BasicQueue<Long> q = new ArrayBlockQueueLong(5);
		int totalFails = 0;
		for (int i = 1; i <= 12; i++) {
			s.sendMessage("Add peek pull test " + i + " --------------");
			int expected[] = new int[i], peeked[] = new int[i], polled[] = new int[i];
			for (int j = 0; j < i; ++j) {
				expected[j] = j;
				q.add((long) j);
			}
			if (q.size() == i) {
				s.sendMessage("Size OK. (" + q.size() + "/" + i + ")");
			} else {
				s.sendMessage("Size FAIL: (" + q.size() + "/" + i + ")");
				++totalFails;
			}
			String sa = "add:  ";
			String sb = "peek: ";
			String sc = "pull: ";
			int fails = 0;
			for (int j = 0; j < i; ++j) {
				// Each peek must equal the value the following poll returns and the value added at
				// that position, giving up to two fails per element.
				peeked[j] = (int) q.peek().longValue();
				polled[j] = (int) q.poll().longValue();
				if (expected[j] != peeked[j]) {
					++fails;
				}
				if (expected[j] != polled[j]) {
					++fails;
				}
				sa += expected[j] + ", ";
				sb += peeked[j] + ", ";
				sc += polled[j] + ", ";
			}
			s.sendMessage("Result: " + (fails > 0 ? "(FAILS: " + fails + " !)\n" : "\n") +
					sa + '\n' +
					sb + '\n' +
					sc);
			totalFails += fails;
		}
		s.sendMessage("==================== Fail count: " + (totalFails > 0 ? totalFails : "zero") + " ====================");
	}

	private void debugCmd2(CommandSender s) { //add peek thrash
		// Same round structure as debugCmd1 with 8 rounds, but removal uses thrash.
		BasicQueue<Long> q = new ArrayBlockQueueLong(1);
		int totalFails = 0;
		for (int i = 1; i <= 8; i++) {
			s.sendMessage("Add peek thrash test " + i + " --------------");
			int expected[] = new int[i], peeked[] = new int[i];
			for (int j = 0; j < i; ++j) {
				expected[j] = j;
				q.add((long) j);
			}
			if (q.size() == i) {
				s.sendMessage("Size OK. (" + q.size() + "/" + i + ")");
			} else {
				s.sendMessage("Size FAIL: (" + q.size() + "/" + i + ")");
			}
			String sa = "add:  ";
			String sb = "peek: ";
			int fails = 0;
			for (int j = 0; j < i; ++j) {
				peeked[j] = (int) q.peek().longValue();
				// The next peek is compared with the next expected value, so the round passes only
				// if thrash removes the head element.
				q.thrash();
				if (expected[j] != peeked[j]) {
					++fails;
				}
				sa += expected[j] + ", ";
				sb += peeked[j] + ", ";
			}
			s.sendMessage("Result: " + (fails > 0 ? "(FAILS: " + fails + " !)\n" : "\n") +
					sa + '\n' +
					sb);
			totalFails += fails;
		}
		// Prints "zero" instead of 0 when no comparison failed across all rounds.
		s.sendMessage("==================== Fail count: " + (totalFails > 0 ? totalFails : "zero") + " ====================");
	}
}
