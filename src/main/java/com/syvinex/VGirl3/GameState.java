package com.syvinex.VGirl3;

/** What the game knows of the player's messages. */
public class GameState {

	public static boolean hasUnreadEmail;

	public static boolean hasUnreadSms;
}
