package com.renvilia.mpa.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import com.renvilia.mpa.utils.job.JobReverseRequest;

import gateway.GatewayStub;

/**
 * Runs the app as its host does for a test: the gateway stand-in on 127.0.0.1, then MainActivity built,
 * pointed at it, created and idled past its splash to page 53. Call finish() at the end of each test.
 */
public class AppRun {

	public final GatewayStub gateway;
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	public AppRun() throws Exception {
		gateway = GatewayStub.start(0);
		MainActivity.MODE = -1;
		MainActivity.isBTConnected = false;
		JobReverseRequest.flgExecuted = true;
		controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity.BASEURL = gateway.url();
		activity = controller.create().start().resume().visible().get();
		idle(2100);
	}

	/** Runs the main looper's tasks due within the given time. */
	public void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the app shows the page, as its worker threads post their results. */
	public void waitPage(int page) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (MainActivity.getCurrentPage() != page && System.currentTimeMillis() < end) {
			idle(100);
			Thread.sleep(20);
		}
		idle(100);
		if (MainActivity.getCurrentPage() != page) {
			throw new AssertionError("page " + MainActivity.getCurrentPage() + ", expected " + page);
		}
	}

	public View view(int id) {
		return activity.findViewById(id);
	}

	public void click(int id) {
		view(id).performClick();
		idle(10);
	}

	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Demo page → Sign in → merchant registration with the gateway's first operator → page 2 or 3. */
	public void signIn() throws InterruptedException {
		click(R.id.signinbutton);
		type(R.id.txtMid, "100200300");
		type(R.id.txtTid, "100200300001");
		type(R.id.txtUsername, "clerk1");
		type(R.id.txtPassword, "Secret1!");
		click(R.id.btnSubmit);
		long end = System.currentTimeMillis() + 20000;
		while (MainActivity.getCurrentPage() != 2 && MainActivity.getCurrentPage() != 3 && System.currentTimeMillis() < end) {
			idle(100);
			Thread.sleep(20);
		}
	}

	/**
	 * From where signIn leaves (page 2, answered No, or page 3): a manual sale of the amount on the card (expiry this month, CVV
	 * 123, no receipt), signed with one stroke and Done on the pad, up to the approved summary (page 26).
	 */
	public void manualSale(String card, String amount) throws InterruptedException {
		click(R.id.sale_icon);
		payManually(card, amount);
		waitPage(26);
	}

	/**
	 * The same from the sale menu (page 14), up to Done on the pad; a null amount keeps the one the
	 * page shows (the balance after a partial approval).
	 */
	public void payManually(String card, String amount) {
		click(R.id.manual_icon);
		type(R.id.txtCardNumber, card);
		type(R.id.txtCVV2Text, "123");
		click(R.id.btnNext);
		if (amount != null)
			type(R.id.txtAmount, amount);
		// The real spinner hands the page's listener its row view (Robolectric's default passes null).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		((Spinner) view(R.id.receiptType)).setSelection(2);
		System.clearProperty("robolectric.useRealSpinnerSelection");
		idle(100);
		click(R.id.btnSignature);
		idle(100);
		View pad = activity.mView;
		float w = pad.getWidth(), h = pad.getHeight(), bar = 32 * pad.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		float[][] touches = { { MotionEvent.ACTION_DOWN, w / 4, h / 4 }, { MotionEvent.ACTION_MOVE, w / 2, h / 3 },
				{ MotionEvent.ACTION_UP, w / 2, h / 3 }, { MotionEvent.ACTION_DOWN, w * 5 / 6, h - bar },
				{ MotionEvent.ACTION_UP, w * 5 / 6, h - bar } };
		for (float[] e : touches) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], e[2], 0));
		}
	}

	public void finish() {
		controller.pause().stop().destroy();
		gateway.stop();
	}
}
