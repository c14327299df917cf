package com.renvilia.mpa.app;

import static com.renvilia.mpa.app.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.renvilia.mpa.database.DbAdapter;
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
		// The real spinner hands the page's listener its row view (Robolectric's default passes null).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		gateway = GatewayStub.start(0);
		MainActivity.MODE = -1;
		MainActivity.isBTConnected = false;
		JobReverseRequest.flgExecuted = true;
		controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity.BASEURL = gateway.url();
		activity = controller.create().start().resume().visible().get();
		idle(2100);
	}

	/** Grants the Bluetooth permissions and turns the adapter on. */
	public static void bluetoothOn() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Runs the main looper's tasks due within the given time. */
	public void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the app shows the page, as its worker threads post their results. */
	public void waitPage(int page) throws InterruptedException {
		until(() -> MainActivity.getCurrentPage() == page);
		idle(100);
		if (MainActivity.getCurrentPage() != page) {
			throw new AssertionError("page " + MainActivity.getCurrentPage() + ", expected " + page);
		}
	}

	/** Idles the main looper until done holds; fails after 20 s. */
	public void waitFor(BooleanSupplier done) throws InterruptedException {
		until(done);
		assertTrue("timed out", done.getAsBoolean());
	}

	private void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			idle(100);
			Thread.sleep(20);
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

	/** The Back key, as the device sends it. */
	public void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(10);
	}

	/** The text of the latest alert (the app's alert_dialog layout). */
	public String alertText() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString();
	}

	/** Demo page → Sign in → merchant registration with the operator, submitted. */
	public void register(String user, String password) {
		click(R.id.signinbutton);
		type(R.id.txtMid, "100200300");
		type(R.id.txtTid, "100200300001");
		type(R.id.txtUsername, user);
		type(R.id.txtPassword, password);
		click(R.id.btnSubmit);
	}

	/** Registers with the gateway's first operator and waits for page 2 or 3. */
	public void signIn() throws InterruptedException {
		register("clerk1", "Secret1!");
		until(() -> MainActivity.getCurrentPage() == CONFIGURE_DEVICE_PAGE || MainActivity.getCurrentPage() == MENU_PAGE);
	}

	/** signIn, then No to the printer prompt (page 2): the main menu (page 3). */
	public void signInToMenu() throws InterruptedException {
		signIn();
		waitPage(CONFIGURE_DEVICE_PAGE);
		click(R.id.btnConfigDeviceNo);
		assertEquals(MENU_PAGE, MainActivity.getCurrentPage());
	}

	/** On the login page (1): types the operator and presses Login. */
	public void logIn(String user, String password) {
		type(R.id.txtLoginUsername, user);
		type(R.id.txtLoginPassword, password);
		click(R.id.btnLogin);
	}

	/** On the change-password page: fills its three fields and presses Submit. */
	public void changePassword(String old, String password, String confirm) {
		type(R.id.txtOldpass, old);
		type(R.id.txtNewpass, password);
		type(R.id.txtConfpass, confirm);
		click(R.id.btnConfSubmit);
	}

	/**
	 * From the main menu (page 3): a manual sale of the amount on the card (expiry this month, CVV 123,
	 * no receipt), signed with one stroke and Done on the pad, up to the approved summary (page 26).
	 */
	public void manualSale(String card, String amount) throws InterruptedException {
		click(R.id.sale_icon);
		payManually(card, amount);
		waitPage(TRANSACTION_SUMMARY_PAGE);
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
		((Spinner) view(R.id.receiptType)).setSelection(2);
		idle(100);
		click(R.id.btnSignature);
		sign();
	}

	/** Opens the month-year slider from the button, sets it to the month (0-11) and year, and presses OK. */
	public void pickExpiry(int button, int year, int month) {
		click(button);
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup pickers = (ViewGroup) d.findViewById(R.id.dateSliderMainLayout);
		((NumberPicker) pickers.getChildAt(0)).setValue(month);
		((NumberPicker) pickers.getChildAt(1)).setValue(year);
		d.findViewById(R.id.dateSliderOkButton).performClick();
		idle(10);
	}

	/** Draws a stroke on the signature pad, then presses its Done (the right third of the bottom bar). */
	public void sign() {
		idle(100);
		SignatureView pad = activity.mView;
		float w = pad.getWidth(), h = pad.getHeight(), bar = h - 32 * pad.getResources().getDisplayMetrics().density;
		touch(pad, MotionEvent.ACTION_DOWN, w / 4, h / 4);
		touch(pad, MotionEvent.ACTION_MOVE, w / 2, h / 3);
		touch(pad, MotionEvent.ACTION_UP, w / 2, h / 3);
		assertFalse(pad.isEmpty());
		touch(pad, MotionEvent.ACTION_DOWN, w * 5 / 6, bar);
		touch(pad, MotionEvent.ACTION_UP, w * 5 / 6, bar);
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The table's rows, the fields of each after the row id joined with '|'. */
	public List<String> records(DbAdapter db) {
		List<String> rows = new ArrayList<String>();
		db.open();
		Cursor c = db.fetchAllRecords();
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < c.getColumnCount(); i++) {
				sb.append(i > 1 ? "|" : "").append(c.getString(i));
			}
			rows.add(sb.toString());
		}
		c.close();
		db.close();
		return rows;
	}

	/** The transaction ids of the stored signatures, oldest first. */
	public List<String> signatures() {
		List<String> ids = new ArrayList<String>();
		MainActivity.mDbImageAdapter.open();
		Cursor c = MainActivity.mDbImageAdapter.fetchAllRecords();
		while (c.moveToNext()) {
			ids.add(c.getString(c.getColumnIndex("_transid")));
		}
		c.close();
		MainActivity.mDbImageAdapter.close();
		return ids;
	}

	public void finish() {
		controller.pause().stop().destroy();
		gateway.stop();
	}
}
