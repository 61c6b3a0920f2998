/*
 * Follows the invitation email from its unread-mail notice, through reading both emails, to a
 * written invitation whose sending schedules a date that the calendar then lists.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;


public class InvitationTest {

	@Test
	public void theNoticeUntilTheMailIsReadThenTheInvitationThenBusy() {
		startDating();
		closeMap();
		open("Request Computer Email", "Computer Email");
		press(-5);
		waitFor(() -> shows("Read your email"), 1000);
		press(-5);
		waitFor(() -> !shows("Read your email"), 1000);
		press(-7);
		waitFor(() -> showing("Computer 1"), 3000);

		readBoth("Email Box", "Good morning!", "Our dance night");

		open("Request Computer Email", "Computer Email");
		press(-5);
		waitFor(() -> shows("Dear Bree,") && shows("The right soft"), 1000);
		assertTrue(shows("Your invitation is written."));
		int asked = server.log.size();
		press(-7);
		waitFor(() -> sentSince(asked).contains("Request Generate Email"), 3000);
		waitFor(() -> showing("Computer Email") && !start().isBlocked(), 3000);
		press(-5);
		// A second try finds a date already planned.
		waitFor(() -> shows("You already have"), 1000);

		open("Request Calendar", "Calendar");
		assertTrue(shows("Day 1, 19:00     Date"));
		press(-2, -5);
		waitFor(() -> shows("Date night at Day 1,") && shows("19:00. Leave at Day") && shows("1, 17:00"), 3000);
	}
}
