/*
 * Supplies a fixed swipe-card command byte sequence and has no cancel command (null).
 */
package com.renvilia.mpa.printer;

public class MobileProPrinter extends Printer {

	@Override
	public byte[] getSwipeCardCommand() {
		return new byte[] {(byte)0x1B, (byte)0x3F};
	}

	@Override
	public byte[] getCancelSwipeCardCommand() {
		return null;
	}
}
