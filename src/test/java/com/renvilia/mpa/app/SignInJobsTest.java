package com.renvilia.mpa.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import com.renvilia.mpa.database.DbAdapter;

/**
 * The sign-in and account jobs (issue 10) driven through MainActivity, with the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	@Test
	public void demoModeRunsASaleOnCannedReplies() throws Exception {
		AppRun app = new AppRun();
		try {
			app.click(R.id.demobutton);
			assertEquals(3, MainActivity.getCurrentPage());
			assertEquals(View.VISIBLE, app.view(R.id.demomode).getVisibility());
			app.click(R.id.sale_icon);
			app.click(R.id.manual_icon);
			assertEquals(15, MainActivity.getCurrentPage());
			app.type(R.id.txtCardNumber, "5555555555554444");
			app.click(R.id.expirybtn);
			ViewGroup pickers = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dateSliderMainLayout);
			int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
			((NumberPicker) pickers.getChildAt(0)).setValue(Calendar.MARCH);
			((NumberPicker) pickers.getChildAt(1)).setValue(year);
			ShadowDialog.getLatestDialog().findViewById(R.id.dateSliderOkButton).performClick();
			assertEquals(year + " March", app.text(R.id.expirybtn));
			app.type(R.id.txtCVV2Text, "737");
			app.click(R.id.btnNext);
			assertEquals(16, MainActivity.getCurrentPage());
			app.type(R.id.txtAmount, "21.50");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnSignature);
			assertEquals(60, MainActivity.getCurrentPage());
			SignatureView pad = app.activity.mView;
			app.idle(100); // lays the pad out
			touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
			touch(pad, MotionEvent.ACTION_MOVE, 200, 150);
			touch(pad, MotionEvent.ACTION_UP, 200, 150);
			float density = pad.getResources().getDisplayMetrics().density;
			float doneX = pad.getWidth() * 5 / 6f;
			float doneY = pad.getHeight() - 32 * density;
			touch(pad, MotionEvent.ACTION_DOWN, doneX, doneY);
			touch(pad, MotionEvent.ACTION_UP, doneX, doneY);
			// Page 26 shows once the receipt request has returned.
			waitFor(app, () -> app.view(R.id.summery_ccnumbertxt) != null);
			assertEquals(26, MainActivity.getCurrentPage());
			assertEquals("XXXX XXXX XXXX 4444", app.text(R.id.summery_ccnumbertxt));
			assertEquals("21.50", app.text(R.id.summery_amounttxt));
			// The sale never reached the gateway; only its receipt did.
			assertTrue(app.gateway.transactions.isEmpty());
			assertArrayEquals(new String[] { "buyer@example.com", app.text(R.id.summery_transidtxt) },
					app.gateway.receipts.get(0));
		} finally {
			app.finish();
		}
	}

	@Test
	public void contactButtonsCallSupport() throws Exception {
		telephony();
		AppRun app = new AppRun();
		try {
			app.click(R.id.democontactbutton);
			Intent call = shadowOf(app.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:18005550100", call.getDataString());
			app.click(R.id.signinbutton);
			app.click(R.id.contactlongbutton);
			call = shadowOf(app.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:1-800-555-0100", call.getDataString());
		} finally {
			app.finish();
		}
	}

	@Test
	public void merchantRegistrationStoresTheMerchant() throws Exception {
		AppRun app = new AppRun();
		try {
			app.click(R.id.signinbutton);
			assertEquals(0, MainActivity.getCurrentPage());
			app.type(R.id.txtMid, "100200300");
			app.type(R.id.txtTid, "100200300001");
			app.type(R.id.txtUsername, "clerk1");
			app.type(R.id.txtPassword, "Secret1!");
			app.click(R.id.btnSubmit);
			app.waitPage(2);
			assertEquals("100200300#100200300001", merchant());
			assertEquals("Y", loginFlag());
		} finally {
			app.finish();
		}
	}

	@Test
	public void loginWithStoredMerchantLogsOutFirst() throws Exception {
		AppRun app = new AppRun();
		app.signIn();
		app.finish();
		app = new AppRun();
		try {
			assertEquals("Y", loginFlag());
			app.click(R.id.signinbutton);
			assertEquals(1, MainActivity.getCurrentPage());
			app.type(R.id.txtLoginUsername, "clerk1");
			app.type(R.id.txtLoginPassword, "Secret1!");
			app.view(R.id.btnLogin).performClick();
			// The logout's reply comes first. While the test holds the gateway (its handler is
			// synchronized) the login sent after it waits there, so the flag can be read in between.
			String flagAfterLogout = null;
			for (int i = 0; i < 1000 && flagAfterLogout == null; i++) {
				Thread.sleep(20);
				synchronized (app.gateway) {
					app.idle(10);
					if ("Logged out".equals(MainActivity.bean.getRb_confMessage())) {
						flagAfterLogout = loginFlag();
					}
				}
			}
			assertEquals("N", flagAfterLogout);
			app.waitPage(2);
			assertEquals("Y", loginFlag());
		} finally {
			app.finish();
		}
	}

	@Test
	public void forcedPasswordChange() throws Exception {
		AppRun app = new AppRun();
		try {
			register(app, "clerk2", "Change1!");
			app.waitPage(49);
			assertEquals(app.activity.getString(R.string.forcechangepass_msg), alertText());
			changePassword(app, "Change1!", "Better2#", "Better2#");
			app.waitPage(1);
			assertEquals(app.activity.getString(R.string.changepassstatus_msg), alertText());
			app.type(R.id.txtLoginUsername, "clerk2");
			app.type(R.id.txtLoginPassword, "Better2#");
			app.click(R.id.btnLogin);
			app.waitPage(2);
		} finally {
			app.finish();
		}
	}

	@Test
	public void configureDevicePrompt() throws Exception {
		AppRun app = new AppRun();
		app.signIn();
		assertEquals(2, MainActivity.getCurrentPage());
		app.click(R.id.btnConfigDeviceNo);
		assertEquals(3, MainActivity.getCurrentPage());
		assertEquals(View.VISIBLE, app.view(R.id.sale_icon).getVisibility());
		app.finish();
		app = new AppRun();
		try {
			app.click(R.id.signinbutton);
			app.type(R.id.txtLoginUsername, "clerk1");
			app.type(R.id.txtLoginPassword, "Secret1!");
			app.click(R.id.btnLogin);
			app.waitPage(2);
			app.click(R.id.btnConfigDeviceYes);
			assertEquals(50, MainActivity.getCurrentPage());
			Intent enable = shadowOf(app.activity).getNextStartedActivity();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		} finally {
			app.finish();
		}
	}

	@Test
	public void logoutEndsTheApp() throws Exception {
		AppRun app = new AppRun();
		try {
			app.signIn();
			app.click(R.id.btnConfigDeviceNo);
			app.click(R.id.logout_icon);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(app, () -> app.activity.isFinishing());
			assertEquals("N", loginFlag());
		} finally {
			app.finish();
		}
	}

	// Rules the jobs rest on

	@Test
	public void contactButtonsHiddenWithoutTelephony() throws Exception {
		AppRun app = new AppRun();
		try {
			assertEquals(View.INVISIBLE, app.view(R.id.democontactbutton).getVisibility());
			app.click(R.id.signinbutton);
			assertEquals(View.INVISIBLE, app.view(R.id.contactlongbutton).getVisibility());
		} finally {
			app.finish();
		}
	}

	@Test
	public void registrationAlertsForEmptyFieldsAndGatewayRefusal() throws Exception {
		AppRun app = new AppRun();
		try {
			app.click(R.id.signinbutton);
			int[] fields = { R.id.txtMid, R.id.txtTid, R.id.txtUsername, R.id.txtPassword };
			int[] alerts = { R.string.merchant_midErrMsg, R.string.merchant_tidErrMsg, R.string.merchant_usernameErrMsg,
					R.string.merchant_passwordErrMsg };
			String[] values = { "100200300", "100200300001", "clerk1", "Wrong1!x" };
			for (int i = 0; i < fields.length; i++) {
				app.click(R.id.btnSubmit);
				assertEquals(app.activity.getString(alerts[i]), alertText());
				app.type(fields[i], values[i]);
			}
			AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
			app.click(R.id.btnSubmit);
			waitFor(app, () -> ShadowAlertDialog.getLatestAlertDialog() != last);
			assertEquals(0, MainActivity.getCurrentPage());
			assertEquals("Wrong password", alertText());
			assertEquals(null, merchant());
		} finally {
			app.finish();
		}
	}

	@Test
	public void passwordChangeEnforcesPolicyAndConfirmation() throws Exception {
		AppRun app = new AppRun();
		try {
			register(app, "clerk2", "Change1!");
			app.waitPage(49);
			changePassword(app, "Change1!", "Better2#", "Better3#");
			assertEquals(app.activity.getString(R.string.changepass_matchpassErrMsg), alertText());
			for (String weak : new String[] { "Bet2#", "better2#", "BETTER2#", "Better#!", "Better22" }) {
				changePassword(app, "Change1!", weak, weak);
				assertEquals(weak, app.activity.getString(R.string.changepass_policyErrMsg), alertText());
			}
			assertEquals(49, MainActivity.getCurrentPage());
		} finally {
			app.finish();
		}
	}

	/** Idles the main looper until done holds (worker threads post their results). */
	private static void waitFor(AppRun app, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			app.idle(100);
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void telephony() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		FeatureInfo feature = new FeatureInfo();
		feature.name = PackageManager.FEATURE_TELEPHONY;
		shadowOf(pm).addSystemAvailableFeature(feature);
	}

	private static void register(AppRun app, String user, String password) {
		app.click(R.id.signinbutton);
		app.type(R.id.txtMid, "100200300");
		app.type(R.id.txtTid, "100200300001");
		app.type(R.id.txtUsername, user);
		app.type(R.id.txtPassword, password);
		app.click(R.id.btnSubmit);
	}

	private static void changePassword(AppRun app, String old, String password, String confirm) {
		app.type(R.id.txtOldpass, old);
		app.type(R.id.txtNewpass, password);
		app.type(R.id.txtConfpass, confirm);
		app.click(R.id.btnConfSubmit);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The text of the latest alert (the app's alert_dialog layout). */
	private static String alertText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
	}

	/** The stored merchant as "mid#tid", or null. */
	private static String merchant() {
		return firstRow(MainActivity.mDbMerInfo, MainActivity.KEY_MID, MainActivity.KEY_TID);
	}

	private static String loginFlag() {
		return firstRow(MainActivity.mDbLoginInfo, MainActivity.KEY_LOGIN);
	}

	/** The columns of the table's first row joined by '#', or null when it has none. */
	private static String firstRow(DbAdapter db, String... columns) {
		db.open();
		Cursor c = db.fetchAllRecords();
		String value = null;
		if (c.moveToFirst()) {
			value = c.getString(c.getColumnIndex(columns[0]));
			for (int i = 1; i < columns.length; i++) {
				value += "#" + c.getString(c.getColumnIndex(columns[i]));
			}
		}
		c.close();
		db.close();
		return value;
	}
}
