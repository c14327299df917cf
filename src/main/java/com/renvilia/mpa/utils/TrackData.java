/*
 * Parses a swiped magnetic-stripe string into track texts and, from track 1's caret-separated
 * fields, into the card number, holder name and a four-character expiry. The constructor does all
 * the parsing with the static helpers split, noOfOccurances and replaceString. The setters and
 * deleteTrackData let callers overwrite the parsed values afterwards.
 */
package com.renvilia.mpa.utils;

public class TrackData {
	private String ccNumber;
	private String expiryDate;
	private String cardHolderName;
	private String[] customerInfo;
	private String track1;
	private String track2;
	private String[] trackDetails;

	public String getCCNumber() {
		return ccNumber;
	}
	
	public String getCardHolderName() {
		return cardHolderName;
	}
	
	public String getExpiryDate() {
		return expiryDate;
	}

	public String getTrack1() {
		return track1;
	}
	
	public String getTrack2() {
		return track2;
	}
	
	public void setCardHolderName(String cardHlderName) {
		this.cardHolderName = cardHlderName;
	}
	
	public void setCcNumber(String ccNumber) {
		this.ccNumber = ccNumber;
	}
	
	public void setCustomerInfo(String[] customerInfo) {
		this.customerInfo = customerInfo;
	}
	
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public void setTrack1(String track1) {
		this.track1 = track1;
	}
	
	public void setTrack2(String track2) {
		this.track2 = track2;
	}
	
	public void setTrackDetails(String[] trackDetails) {
		this.trackDetails = trackDetails;
	}
	
	/**
	 * Overwrites the number, expiry and both tracks with the given value, leaving holder name,
	 * customerInfo and trackDetails as they were.
	 */
	public void deleteTrackData(String swipedData) {
		ccNumber = swipedData;
		expiryDate = swipedData;
		track1 = swipedData;
		track2 = swipedData;
	}
	
	/**
	 * A leading "%B" marks track 1 and ";" marks track 2, and '?' ends each track.
	 */
	public TrackData(String trackData) {

		if (trackData.indexOf("?") != -1) {
			// For example, "%B123^NAME^2512?;123=2512?" splits into two pieces, giving track1
			// "123^NAME^2512" and track2 "123=2512".
			trackDetails = split('?', trackData);

			if (trackDetails.length > 1) {
				track1 = replaceString(trackDetails[0], "%B", "");
				track2 = replaceString(trackDetails[1], ";", "");
			} else {

				// With a single piece, its prefix decides which track it is, and the other track
				// is left empty.
				if (trackDetails[0].startsWith("%B")) {
					track1 = replaceString(trackDetails[0], "%B", "");
					track2 = "";
				} else {
					track1 = "";
					track2 = replaceString(trackDetails[0], ";", "");
				}

			}

		} else {
			if (trackData.startsWith("%B")) {
				track1 = replaceString(trackData, "%B", "");
				track2 = "";
			} else {
				track1 = "";
				track2 = replaceString(trackData, ";", "");
			}
		}

		if(!track1.equals("")){
			// Needs at least three caret fields, with a third field of four or more characters, or
			// it throws; the example above gives "123", "NAME" and "2512".
			customerInfo = split('^', track1);
			ccNumber = customerInfo[0].trim();
			cardHolderName = customerInfo[1].trim();
			expiryDate = customerInfo[2].substring(0, 4);
		}
	}

	/**
	 * Returns noOfOccurances pieces. Each step cuts up to the next delimiter or, when none is
	 * left, takes the rest. For example, "a^^b" gives "a", "" and "b", and a trailing delimiter
	 * adds no empty last piece.
	 */
	public static String[] split(char delimiter, String message) {

		int elements = noOfOccurances(delimiter, message);
		String[] tmp = new String[elements];
		for (int i = 0; i < elements; i++) {
			int endDel;
			if (message.indexOf(delimiter) != -1)
				endDel = message.indexOf(delimiter);
			else
				endDel = message.length();

			tmp[i] = message.substring(0, endDel);
			// When no delimiter remains, indexOf is -1 and substring(0) keeps the whole text,
			// which only happens after the last piece.
			message = message.substring(message.indexOf(delimiter) + 1);
		}
		return tmp;
	}

	/**
	 * Counts the delimiters and adds one when text follows the last delimiter or when there is no
	 * delimiter at all; "" yields 0, so split then returns an empty array.
	 */
	public static int noOfOccurances(char delimeter, String message) {

		int cnt = 0;
		for (int i = 0; i < message.length(); i++) {
			if (message.charAt(i) == delimeter)
				cnt++;
		}

		if (message.lastIndexOf(delimeter) < message.length() - 1) {
			cnt++;
		}

		return cnt;
	}

	/**
	 * Replaces only the first occurrence of strOld; with no match, the source comes back
	 * unchanged.
	 */
	public static String replaceString(String strSource, String strOld,
			String strNew) {

		int iStartIndex = strSource.indexOf(strOld);

		StringBuffer strBuff = new StringBuffer(strSource);

		if (iStartIndex != -1) {
			strBuff.delete(iStartIndex, strOld.length() + iStartIndex);
			strBuff.insert(iStartIndex, strNew);
		}

		return strBuff.toString();
	}

}
