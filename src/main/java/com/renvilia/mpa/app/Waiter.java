package com.renvilia.mpa.app;

/**
 * Background thread that stops itself and refreshes the UI once no activity
 * has been recorded for the given period. It also resets the card reader when
 * a swipe has been pending for too long.
 */
public class Waiter extends Thread implements Constants {

	private static final String TAG = Waiter.class.getName();
	private long lastUsed;
	private long period;
	private MainActivity mainactivity;
	private volatile boolean stop;

	/**
	 * Creates a new instance of waiter.
	 * 
	 * @param mainactivity
	 *            the activity whose UI is refreshed on timeout.
	 * @param period
	 *            the idle time in milliseconds after which the waiter stops.
	 */
	public Waiter(MainActivity mainactivity, long period) {
		this.mainactivity = mainactivity;
		this.period = period;
		stop = false;
	}

	@Override
	public void run() {
		long idle = 0;
		this.touch();
		do {
			try {
				Thread.sleep(5 * 1000);
				idle = System.currentTimeMillis() - lastUsed;

				if ((MainActivity.getCurrentPage() == SWIPE_PAGE)
						&& mainactivity.isCardReaderReady) {

					long currentTime = System.currentTimeMillis();
					// A swipe left pending on page 57 for more than 30 seconds is cancelled.
					if (currentTime - mainactivity.swipeStartTime > 30000) {
						mainactivity.swipeStartTime = 0;
						mainactivity.isCardReaderReady = false;
						mainactivity.refreshUI();
					}
				}

			} catch (InterruptedException e) {
				MainActivity.showLog("Waiter==> Waiter interrupted!");
			}

			if (idle > period) {
				idle = 0;

				stopWaiter();
				mainactivity.refreshUI();
			}

		} while (!stop);

		MainActivity.showLog("Waiter==> Finishing Waiter thread");
	}

	public synchronized void touch() {
		lastUsed = System.currentTimeMillis();
	}

	public synchronized void forceInterrupt() {
		interrupt();
	}

	public synchronized void stopWaiter() {
		stop = true;
		MainActivity.showLog("Waiter==> Stop1 called");
	}

	public synchronized void setPeriod(long period) {
		this.period = period;
	}
}
