package com.callebex.nprotect.engine;

public final class NumberChecker {
	/**
	 * True when the text is a non-empty run of decimal digits, so Integer.parseInt can read it
	 * (as long as it fits an int).
	 */
	public static boolean isNumeric(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
