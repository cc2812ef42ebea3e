package com.rallanix.krishnaringtoneshd;

/**
 * Turns player times into the labels and the 0 to 100 seek bar position that MPA shows.
 */
public class TimeFormatter {

	/**
	 * Minutes and two-digit seconds ("1:05"), with hours in front only when there are any
	 * ("1:02:05").
	 */
	public String formatTime(long ms) {
		long hours = ms / 3600000;
		long minutes = (ms % 3600000) / 60000;
		// Leftover milliseconds are dropped: 65999 ms gives 1:05.
		long seconds = (ms % 60000) / 1000;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * The share of the tone played, 0 to 100; 0 while the length is not known.
	 */
	public int getProgressPercentage(long current, long total) {
		if (total <= 0)
			return 0;
		// Multiplies before dividing so integer division keeps the share: 15000 * 100 / 60000 =
		// 25.
		return (int) (current * 100 / total);
	}

	/**
	 * The time in ms at a 0 to 100 seek bar position.
	 */
	public int progressToTimer(int progress, int totalDuration) {
		// Long math, since 50 * 60000000 overflows int.
		return (int) ((long) progress * totalDuration / 100);
	}
}
