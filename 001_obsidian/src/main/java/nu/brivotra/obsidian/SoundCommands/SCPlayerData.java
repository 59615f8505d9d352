package nu.brivotra.obsidian.SoundCommands;

import nu.brivotra.obsidian.aztb.bukkit.FinalMetadata;
import nu.brivotra.obsidian.aztb.collections.ArrayBlockQueueLong;
import nu.brivotra.obsidian.aztb.collections.BasicQueue;

import org.bukkit.entity.Player;

// per-player data, tied to the player through FinalMetadata
public final class SCPlayerData
{
	// metadata key and nanoseconds per second
	private static final String META_KEY = "SoundCData";
	private static final long ONE_SECOND_NANO = 1000000000;
	
	
	// final constants for bounds of certain values where applicable
	public static final int secondsMax = 43200;
	public static final int countMax = 64;
	
	// mute time value
	private long muteTime;
	
	// time stamp queue for receiving limiting system
	private BasicQueue<Long> timeStampsReceive = new ArrayBlockQueueLong(8);
	
	// time stamp queue for sending limiting system
	private BasicQueue<Long> timeStampsSend = new ArrayBlockQueueLong(8);
	
	
	// various receive and send limiting data, time spans in seconds
	private static int sReceiveTimeSpan = 3600;
	private static int sReceiveCountMax = 16;
	
	private static int sSendTimeSpan = 1200;
	private static int sSendCountMax = 12;
	
	// Static Getters and Setters for modifying the receive and send limits at runtime
	public static int getReceiveTimeSpan()  { return sReceiveTimeSpan; }
	public static int getSendTimeSpan()     { return sSendTimeSpan; }
	public static int getReceiveCountMax()  { return sReceiveCountMax; } 
	public static int getSendCountMax()     { return sSendCountMax; }
	
	// setters for the limits
	public static int setReceiveTimeSpan(int timeSpan)  { return sReceiveTimeSpan = secondsClamp(timeSpan); }
	public static int setSendTimeSpan(int timeSpan)     { return sSendTimeSpan = secondsClamp(timeSpan); }
	public static int setReceiveCountMax(int count)     { return sReceiveCountMax = countClamp(count); }
	public static int setSendCountMax(int count)        { return sSendCountMax = countClamp(count); }
	
	// Constructor for this and the final metadata class
	public SCPlayerData() { muteTime = System.nanoTime(); }
	
	// static getter for FinalMetadata to build the class for this and others
	public static SCPlayerData getMetadata(Player player, SoundCommands plugin)
	{
		// The instance is created by FinalMetadata, which needs the public no-argument
		// constructor.
		return FinalMetadata.getData(player, META_KEY, plugin, SCPlayerData.class);
	}
	
	// for determining if the player is muted
	public boolean isMuted() { if (System.nanoTime() - muteTime <= 0) return true; else return false; }
	
	// for muting the player
	public int setMuteSeconds(int seconds)
	{
		seconds = secondsClamp(seconds);
		// Clamping to at most 43200 seconds keeps this product near 4.3e13 ns, far from long
		// overflow.
		muteTime = System.nanoTime() + (ONE_SECOND_NANO * seconds);
		return seconds;
	}
	/**
	 * Dividing truncates toward zero, so 2.9 s left reads as 2. An expired mute gives a negative
	 * value, which is returned as 0.
	 */
	public int getMuteSeconds() { long s = (muteTime - System.nanoTime()) / ONE_SECOND_NANO; return s < 0 ? 0 : (int)s; }
	
	// Special calls for controlling SoundCommands
	
	// try to receive a sound, recording it if the limits allow
	public boolean tryReceive()
	{
		// gets time of func call to allow for treating time objects as same between calls
		long currentTime = removeOldTimeStamps(sReceiveTimeSpan, timeStampsReceive);
		
		// with limiting off only the mute decides, and nothing is recorded
		if ( sReceiveTimeSpan == 0 || sReceiveCountMax == 0) return isNotMuted(currentTime);
		
		// check to see if it passed the basic mute test and the count limit
		if (isNotMuted(currentTime) && timeStampsReceive.size() < sReceiveCountMax) return timeStampsReceive.add(currentTime);
		
		else return false;
	}
	
	public int sendWaitTime()
	{
		long currentTime = removeOldTimeStamps(sSendTimeSpan, timeStampsSend);
		
		// early out for finding if there can be a null or 0 error
		if ( sSendTimeSpan == 0 || sSendCountMax == 0 || timeStampsSend.isEmpty() ) return -1;
		
		// Both wait times are in whole seconds: the oldest stamp's age (a negative value) plus the
		// span. With a span of 1200 and a stamp 300.7 s old, (-300.7 s) truncates to -300, giving
		// 900.
		return (int)((timeStampsSend.peek() - currentTime) / ONE_SECOND_NANO) + sSendTimeSpan;
	}
	
	public boolean sendLimitReached()
	{
		removeOldTimeStamps(sSendTimeSpan, timeStampsSend);
		
		// A count max of zero never reports the limit, which matches sendWaitTime treating zero as
		// off.
		if (sSendCountMax > 0 && timeStampsSend.size() >= sSendCountMax) return true;
		return false;		
	}
	
	public int receiveWaitTime()
	{
		long currentTime = removeOldTimeStamps(sReceiveTimeSpan, timeStampsReceive);
		
		// early out for finding if there can be a null or 0 error
		if ( sReceiveTimeSpan == 0 || sReceiveCountMax == 0 || timeStampsReceive.isEmpty() ) return -1;
		
		return (int)((timeStampsReceive.peek() - currentTime) / ONE_SECOND_NANO) + sReceiveTimeSpan;
	}
	
	// Unchecked way of sending without checking for limit
	public void sendUnchecked()
	{
		// When limiting is off nothing is recorded, so no stale stamps are left to count if the
		// limits are turned back on.
		if ( !(sSendTimeSpan == 0 || sSendCountMax == 0) )
		{
			long currentTime = removeOldTimeStamps(sSendTimeSpan, timeStampsSend);
			
			timeStampsSend.add(currentTime);
		}
	}
	
	public int getRecentSendCount()
	{
		removeOldTimeStamps(sSendTimeSpan, timeStampsSend);
		return timeStampsSend.size();
	}
	public int getRecentReceiveCount()
	{
		removeOldTimeStamps(sReceiveTimeSpan, timeStampsReceive);
		return timeStampsReceive.size();
	}
	
	// Helpers
	
	// checks time to see if the player should be considered muted
	private boolean isNotMuted(long currentTime) { if (currentTime - muteTime > 0) return true; else return false; }
	
	// clamp function that takes in a value and returns a clamped one to prevent values too large
	private static int secondsClamp(int seconds) { return seconds < 0 ? 0 : (seconds > secondsMax ? secondsMax : seconds); }
	private static int countClamp(int count) {    return count < 0 ? 0 : (count > countMax ? countMax : count); }
	
	// drops time stamps older than the time span and returns the current time
	private long removeOldTimeStamps(int timeSpan, BasicQueue<Long> timeStamps)
	{
		long currentTime = System.nanoTime();
		// Use long for storing result to allow for conversions in the comparison
		long targetTime = secondsClamp(timeSpan);
		
		// remove stamps from the front while they are older than the time span
		while(timeStamps.size() > 0 && (( (currentTime - timeStamps.peek()) / ONE_SECOND_NANO) - targetTime) > 0 ) timeStamps.thrash();
		
		return currentTime;
	}
}
