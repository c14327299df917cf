/*
 * Classifies a card number by its leading digits and length, returning a two-element array of a
 * brand name and a one-letter code, or the fallback marker with an empty code.
 */
package com.renvilia.mpa.utils;

public class CreditCard {

	/**
	 * checks for type of card
	 * @param CardNumber
	 * @return index 0 Card Name ex Visa, index 1 port abbreviation
	 */
	public static String[] getCardType(String CardNumber) {
		// Branches are tried in order. For example, 3412345678901234 fails the first test on
		// length and reaches the fourth, which gives code J. Any input shorter than four
		// characters throws StringIndexOutOfBoundsException from substring, and a non-digit prefix
		// can make parseInt throw NumberFormatException.
		String cardTypeName;
		String portAbbrivation;

		// A "34" or "37" prefix, 15 digits long.
		if ((CardNumber.substring(0, 2).equals("34")
				|| CardNumber.substring(0, 2).equals("37"))
				&& CardNumber.length() == 15)
		{
			cardTypeName = "AmericanExpress";
			portAbbrivation = "X";
		} else if ((CardNumber.substring(0, 2).equals("36")
				|| CardNumber.substring(0, 2).equals("38")
				|| Integer.parseInt(CardNumber.substring(0, 3)) >= 300
				&& Integer.parseInt(CardNumber.substring(0, 3)) <= 305)
				&& CardNumber.length() == 14) {
			// Because && binds tighter than ||, the 300 to 305 range on the first three digits is
			// a third alternative to the 36 and 38 prefixes, and all three require 14 digits; for
			// example, 30512345678901 gives code I.
			cardTypeName = "DinersClubInternational";
			portAbbrivation = "I";
		} else if (CardNumber.substring(0, 4).equals("6011")
				&& CardNumber.length() == 16) {
			cardTypeName = "Discover";
			portAbbrivation = "R";
		} else if (CardNumber.startsWith("3") && CardNumber.length() == 16
				|| (CardNumber.startsWith("2131") || CardNumber
						.startsWith("1800"))
				&& CardNumber.length() == 15) {
			cardTypeName = "JCB";
			portAbbrivation = "J";
		} else if (Integer.parseInt(CardNumber.substring(0, 2)) >= 51
				&& Integer.parseInt(CardNumber.substring(0, 2)) <= 55
				&& CardNumber.length() == 16) {
			cardTypeName = "MasterCard";
			portAbbrivation = "M";
		} else if (CardNumber.substring(0, 1).equals("4")
				&& CardNumber.length() >= 13 && CardNumber.length() <= 16) {
			// A leading 4 with 13 to 16 digits, the widest length range of any branch.
			cardTypeName = "Visa";
			portAbbrivation = "V";
		} else {
			cardTypeName = "INVAILD";
			portAbbrivation = "";
		}

		return new String[] { cardTypeName, portAbbrivation };
	}

}
