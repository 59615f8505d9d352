/*
 * Holds the sound, pitch, volume and blip delay for each detector signal level, plus the activate
 * and deactivate sounds. scoreToBlipData divides a score by the configured blip scale and caps it
 * at 1, then picks one of the ten BLIP levels with nested thresholds. The delay falls from 99 at
 * the lowest level to 44 at the highest.
 */
package nu.brivotra.obsidian.oredetectors;

import org.bukkit.Sound;

// Signal
enum BlipEnum {
	BLIP_00 (Sound.NOTE_BASS_DRUM, 0.5f, 0.38f, 99),
	BLIP_01 (Sound.NOTE_BASS_DRUM, 0.7f, 0.50f, 80),
	BLIP_02 (Sound.NOTE_BASS_DRUM, 0.9f, 0.55f, 73),
	BLIP_03 (Sound.NOTE_BASS_DRUM, 1.1f, 0.60f, 67),
	BLIP_04 (Sound.NOTE_BASS_DRUM, 1.3f, 0.64f, 62),
	BLIP_05 (Sound.NOTE_BASS_DRUM, 1.5f, 0.68f, 57),
	BLIP_06 (Sound.NOTE_BASS_DRUM, 1.7f, 0.72f, 53),
	BLIP_07 (Sound.NOTE_BASS_DRUM, 1.9f, 0.76f, 49),
	BLIP_08 (Sound.NOTE_BASS_DRUM, 2.0f, 0.85f, 46),
	BLIP_99 (Sound.NOTE_BASS_DRUM, 2.0f, 1.00f, 44),
	ACTIVATE (Sound.NOTE_STICKS, 1.0f, 0.6f, 50),
	DEACTIVATE (Sound.NOTE_STICKS, 0.8f, 0.5f, 100)
	;

	final Sound sound;
	final float pitch;
	final float vol; // [0.0, 1.0]
	final long delay;
	private BlipEnum(Sound sound, float pitch, float vol, long delay)
	{
		this.sound=sound;
		this.pitch=pitch;
		this.vol=vol;
		this.delay=delay;
	}
	public static BlipEnum scoreToBlipData(float score)
	{
		float p, score2Scale = OD_Config.Floats.ADVANCED_BLIPSCALE.getFloat();
		// Example: with a scale of 100, a score of 1.059 gives p ≈ 0.0106, which is below 0.09 and
		// not zero, so BLIP_01. A score at or above the scale gives BLIP_99.
		p = score<score2Scale ? score/score2Scale : 1f;	// Scale by the configured value, cap value to [0, 1]
		// Only p exactly 0 gives BLIP_00. The other cut points are 0.09, 0.19, 0.3, 0.42, 0.55,
		// 0.69, 0.84 and 1.
		if(p < 0.42f) {
			if(p < 0.19f) {
				if(p < 0.09f)
					return (p==0) ? BLIP_00 : BLIP_01;
				else
					return BLIP_02;
			} else {
				if(p < 0.3f)
					return BLIP_03;
				else
					return BLIP_04;
			}
		} else {
			if(p < 0.69f) {
				if(p < 0.55f)
					return BLIP_05;
				else
					return BLIP_06;
			} else {
				if(p < 0.84f)
					return BLIP_07;
				else if(p < 1f)
					return BLIP_08;
				else
					return BLIP_99;
			}
		}
	}
}
