/*
 * Plain JUnit with no Robolectric runner, since TimeFormatter uses no Android classes.
 */
package com.rallanix.krishnaringtoneshd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	private final TimeFormatter formatter = new TimeFormatter();

	@Test
	public void formatsMinutesWithTwoDigitSecondsAndHoursOnlyWhenThereAreAny() {
		assertEquals("0:00", formatter.formatTime(0));
		// 65999 ms is 1 minute and 5.999 s; the seconds truncate to 05 rather than round to 06.
		assertEquals("1:05", formatter.formatTime(65999));
		assertEquals("1:02:05", formatter.formatTime(3725000));
	}

	@Test
	public void givesThePercentagePlayedAndZeroWhileTheLengthIsUnknown() {
		assertEquals(25, formatter.getProgressPercentage(15000, 60000));
		assertEquals(100, formatter.getProgressPercentage(60000, 60000));
		assertEquals(0, formatter.getProgressPercentage(500, 0));
	}

	@Test
	public void turnsAPercentageBackIntoTime() {
		assertEquals(30000, formatter.progressToTimer(50, 60000));
		// 50 * 60000000 would overflow an int, so progressToTimer widens to long before
		// multiplying.
		assertEquals(30000000, formatter.progressToTimer(50, 60000000));
	}
}
