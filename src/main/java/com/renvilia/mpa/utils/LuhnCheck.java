package com.renvilia.mpa.utils;

public class LuhnCheck {

	/**
	 * Luhn (mod 10) check of a card number. False for an empty string or for any character
	 * that is not a digit.
	 */
	public static boolean isValid(String number) {
		if (number == null || number.length() == 0) {
			return false;
		}
		int sum = 0;
		boolean doubleIt = false;
		// From the rightmost digit, every second digit is doubled and 9 taken off when over 9.
		for (int x = number.length() - 1; x >= 0; x--) {
			char ch = number.charAt(x);
			if (ch < '0' || ch > '9') {
				return false;
			}
			int digit = ch - '0';
			if (doubleIt) {
				digit = digit * 2;
				if (digit > 9) {
					digit = digit - 9;
				}
			}
			sum = sum + digit;
			doubleIt = !doubleIt;
		}
		return sum % 10 == 0;
	}

}
