/*
 * Abstract pair of getters that each subclass implements to return swipe-card and cancel command
 * bytes.
 */
package com.renvilia.mpa.printer;

public abstract class Printer {
	public abstract byte[] getSwipeCardCommand();
	public abstract byte[] getCancelSwipeCardCommand();
}
