/*
 * Tracks, per player, a mute deadline and two sliding windows of System.nanoTime stamps that limit
 * how many sounds the player receives and sends. The window spans and counts are static and shared
 * by every instance, and their setters clamp the value and return what was stored. Each query
 * first calls removeOldTimeStamps to drop stamps that have left the window, then reads the queue.
 * A zero count or zero span turns that window off.
 */
package nu.brivotra.obsidian.SoundCommands;

import nu.brivotra.obsidian.aztb.bukkit.FinalMetadata;
import nu.brivotra.obsidian.aztb.collections.ArrayBlockQueueLong;
import nu.brivotra.obsidian.aztb.collections.BasicQueue;

import org.bukkit.entity.Player;

public final class SCPlayerData
{
    private static final String META_KEY = "SoundCData";
    private static final long ONE_SECOND_NANO = 1000000000;

    /**
     * Bound for secondsClamp: 43200 seconds, twelve hours; even at this bound the nanosecond
     * offset in setMuteSeconds stays well inside the long range.
     */
    public static final int secondsMax = 3600 * 12;
    public static final int countMax = 64;

    /**
     * Nanosecond deadline; the player is muted until System.nanoTime passes it. Checks subtract
     * instead of comparing directly, so nanoTime wraparound does not flip the result.
     */
    private long muteTime;
    private BasicQueue<Long> timeStampsReceive = new ArrayBlockQueueLong(8);
    private BasicQueue<Long> timeStampsSend = new ArrayBlockQueueLong(8);

    public SCPlayerData()
    {
        muteTime = System.nanoTime();
    }

    private static int sReceiveTimeSpan = 60 * 60; // seconds. assumed: (receiveTimeSpan >= 0)
    private static int sReceiveCountMax = 16;      // number. assumed: (receiveCountMax >= 0)
    private static int sSendTimeSpan = 20 * 60;    // seconds. assumed: (sendTimeSpan >= 0)
    private static int sSendCountMax = 12;         // number. assumed: (sendCountMax >= 0)

    public static int getReceiveTimeSpan() { return sReceiveTimeSpan; }
    public static int getSendTimeSpan() { return sSendTimeSpan; }
    public static int getReceiveCountMax() { return sReceiveCountMax; }
    public static int getSendCountMax() { return sSendCountMax; }

    public static int setReceiveTimeSpan(int timeSpan) { return sReceiveTimeSpan = secondsClamp(timeSpan); }
    public static int setSendTimeSpan(int timeSpan) { return sSendTimeSpan = secondsClamp(timeSpan); }

    public static int setReceiveCountMax(int count) { return sReceiveCountMax = countClamp(count); }
    public static int setSendCountMax(int count) { return sSendCountMax = countClamp(count); }

    public static SCPlayerData getMetadata(Player player, SoundCommands plugin)
    {
        return FinalMetadata.getData(player, META_KEY, plugin, SCPlayerData.class);
    }

    public boolean isMuted()
    {
        return ((System.nanoTime() - muteTime) <= 0);
    }

    public int setMuteSeconds(int seconds)
    {
        seconds = SCPlayerData.secondsClamp(seconds);
        // Seconds are clamped first, e.g. -5 becomes 0 and the mute ends at once.
        muteTime = System.nanoTime() + (ONE_SECOND_NANO * seconds);
        return seconds;
    }

    public int getMuteSeconds()
    {
        // Integer division truncates, so 1.9 seconds left reports 1; a passed deadline gives a
        // negative value, reported as 0.
        final long s = (muteTime - System.nanoTime()) / ONE_SECOND_NANO;
        return (s < 0) ? 0 : (int)s;
    }

    public boolean tryReceive()
    {
        final long currentTime = removeOldTimeStamps(sReceiveTimeSpan, timeStampsReceive);

        // A zero timespan or count disables the limit; nothing is recorded and only the mute
        // decides.
        if (sReceiveTimeSpan == 0 || sReceiveCountMax == 0)
            return isNotMuted(currentTime);

        // A stamp is recorded only when the receive is allowed, so rejected attempts do not extend
        // the wait.
        if (isNotMuted(currentTime) && timeStampsReceive.size() < sReceiveCountMax)
            return timeStampsReceive.add(currentTime);
        else
            return false;
    }

    public int sendWaitTime()
    {
        final long currentTime = removeOldTimeStamps(sSendTimeSpan, timeStampsSend);

        if (sSendTimeSpan == 0 || sSendCountMax == 0 || timeStampsSend.isEmpty())
            return -1;

        // peek is the oldest stamp still in the window. Example: span 1200 and oldest stamp 300.4
        // seconds old gives -300 + 1200 = 900 seconds until it drops out.
        return (int)((timeStampsSend.peek() - currentTime) / ONE_SECOND_NANO) + sSendTimeSpan;
    }

    public boolean sendLimitReached()
    {
        removeOldTimeStamps(sSendTimeSpan, timeStampsSend);
        return (sSendCountMax > 0 && timeStampsSend.size() >= sSendCountMax);
    }

    public int receiveWaitTime()
    {
        final long currentTime = removeOldTimeStamps(sReceiveTimeSpan, timeStampsReceive);

        if (sReceiveTimeSpan == 0 || sReceiveCountMax == 0 || timeStampsReceive.isEmpty())
            return -1;

        return (int)((timeStampsReceive.peek() - currentTime) / ONE_SECOND_NANO) + sReceiveTimeSpan;
    }

    public void sendUnchecked()
    {
        // While the window is off, nothing is recorded.
        if (sSendTimeSpan == 0 || sSendCountMax == 0)
            return;

        final long currentTime = removeOldTimeStamps(sSendTimeSpan, timeStampsSend);

        timeStampsSend.add(currentTime);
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

    /**
     * Strict inverse of isMuted, using the caller's time reading so pruning and the mute check see
     * the same instant.
     */
    private boolean isNotMuted(long currentTime) { return ((currentTime - muteTime) > 0); }

    private static int secondsClamp(int seconds)
    {
        return (seconds < 0) ? 0 : (seconds > secondsMax) ? secondsMax : seconds;
    }

    private static int countClamp(int count)
    {
        return (count < 0) ? 0 : (count > countMax) ? countMax : count;
    }

    private long removeOldTimeStamps(int timeSpan, BasicQueue<Long> timeStamps)
    {
        // Ages are compared in whole seconds: with a 60-second span a stamp 60.9 seconds old is
        // kept (60 - 60 = 0) and one 61 seconds old is removed. Stamps are appended in time order,
        // so pruning stops at the first one still inside the window.
        final long currentTime = System.nanoTime();
        final long targetTime = SCPlayerData.secondsClamp(timeSpan);

        // remove old time stamps from the begining of the queue
        while (timeStamps.size() > 0 && ((currentTime - timeStamps.peek()) / ONE_SECOND_NANO) - targetTime > 0)
            timeStamps.thrash();

        return currentTime;
    }
}
