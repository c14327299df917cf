/*
 * Returns a fixed three-byte swipe-card command and null for the cancel command.
 */
package com.renvilia.mpa.printer;

public class WoosimPrinter extends Printer {

	@Override
	public byte[] getSwipeCardCommand() {
		return new byte[] {(byte) 0x1b, (byte) 0x4d, (byte) 0x45};
	}

	@Override
	public byte[] getCancelSwipeCardCommand() {
		return null;
	}
}
