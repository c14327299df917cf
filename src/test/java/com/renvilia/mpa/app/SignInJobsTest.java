/*
 * Drives sign-in and account flows through MainActivity under Robolectric: demo mode, support
 * calls, merchant registration, login, forced and policy-checked password changes, the
 * configure-device prompt and logout. Each test starts an AppRun, clicks and types through the
 * pages, and waits for the gateway's replies with waitPage or waitFor. It then checks the current
 * page, the alert text, the transactions and receipts the gateway recorded, and stored records
 * such as the login flag read by loginFlag. Two tests run one AppRun after another, so records the
 * first run writes are seen by the second.
 */
package com.renvilia.mpa.app;

import static com.renvilia.mpa.app.Constants.*;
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
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * The sign-in and account jobs driven through MainActivity, with the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	@Test
	public void demoModeRunsASaleOnCannedReplies() throws Exception {
		AppRun app = new AppRun();
		try {
			app.click(R.id.demobutton);
			assertEquals(MENU_PAGE, MainActivity.getCurrentPage());
			assertEquals(View.VISIBLE, app.view(R.id.demomode).getVisibility());
			// A height above zero checks that the demo row is laid out, not just visible.
			assertTrue(app.view(R.id.demoRow).getHeight() > 0);
			app.click(R.id.sale_icon);
			app.click(R.id.manual_icon);
			assertEquals(CREDITCARD_DETAILS_FORM, MainActivity.getCurrentPage());
			app.type(R.id.txtCardNumber, "5555555555554444");
			// An expiry two years ahead stays valid whenever the test runs.
			int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
			app.pickExpiry(R.id.expirybtn, year, Calendar.MARCH);
			// The expiry button shows the year, then the month name.
			assertEquals(year + " March", app.text(R.id.expirybtn));
			app.type(R.id.txtCVV2Text, "737");
			app.click(R.id.btnNext);
			assertEquals(ENTER_AMOUNT_EMAIL, MainActivity.getCurrentPage());
			app.type(R.id.txtAmount, "21.50");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnSignature);
			assertEquals(SALE_SIGNATURE_PAGE, MainActivity.getCurrentPage());
			app.sign();
			// Page 26 shows once the receipt request has returned.
			app.waitFor(() -> app.view(R.id.summery_ccnumbertxt) != null);
			assertEquals(TRANSACTION_SUMMARY_PAGE, MainActivity.getCurrentPage());
			assertEquals("XXXX XXXX XXXX 4444", app.text(R.id.summery_ccnumbertxt));
			assertEquals("21.50", app.text(R.id.summery_amounttxt));
			// The sale never reached the gateway; only its receipt did.
			assertTrue(app.gateway.transactions.isEmpty());
			// The receipt entry is the email, then the transaction id shown on the summary.
			assertArrayEquals(new String[] { "buyer@example.com", app.text(R.id.summery_transidtxt) },
					app.gateway.receipts.get(0));
		} finally {
			app.finish();
		}
	}

	@Test
	public void contactButtonsCallSupport() throws Exception {
		// Telephony must be set before AppRun starts the activity, or both contact buttons stay
		// invisible, as contactButtonsHiddenWithoutTelephony checks.
		telephony();
		AppRun app = new AppRun();
		try {
			app.click(R.id.democontactbutton);
			Intent call = shadowOf(app.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			// The demo button and the sign-in page's button dial differently formatted numbers.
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
			assertEquals(MERCHANT_PAGE, MainActivity.getCurrentPage());
			app.type(R.id.txtMid, "100200300");
			app.type(R.id.txtTid, "100200300001");
			app.type(R.id.txtUsername, "clerk1");
			app.type(R.id.txtPassword, "Secret1!");
			app.click(R.id.btnSubmit);
			app.waitPage(CONFIGURE_DEVICE_PAGE);
			// Merchant id and terminal id are stored together as one record, and the login flag
			// becomes Y.
			assertEquals(Arrays.asList("100200300|100200300001"), app.records(MainActivity.mDbMerInfo));
			assertEquals("Y", loginFlag(app));
		} finally {
			app.finish();
		}
	}

	@Test
	public void loginWithStoredMerchantLogsOutFirst() throws Exception {
		AppRun app = new AppRun();
		// The first run signs in and ends, leaving a stored merchant and login flag Y for the
		// second run.
		app.signIn();
		app.finish();
		app = new AppRun();
		try {
			assertEquals("Y", loginFlag(app));
			app.click(R.id.signinbutton);
			assertEquals(LOGIN_PAGE, MainActivity.getCurrentPage());
			app.type(R.id.txtLoginUsername, "clerk1");
			app.type(R.id.txtLoginPassword, "Secret1!");
			// performClick is used instead of app.click, so no replies are processed before the
			// loop below.
			app.view(R.id.btnLogin).performClick();
			// The logout's reply comes first. While the test holds the gateway (its handler is
			// synchronized) the login sent after it waits there, so the flag can be read in between.
			String flagAfterLogout = null;
			// Polls up to 1000 times, 20 ms apart (about 20 s), and idles only while holding the
			// gateway's lock, so the login cannot be answered during a check.
			for (int i = 0; i < 1000 && flagAfterLogout == null; i++) {
				Thread.sleep(20);
				synchronized (app.gateway) {
					app.idle(10);
					// Once the logout reply's message is in the bean, the flag is read before the
					// login reply can set it back to Y.
					if ("Logged out".equals(MainActivity.bean.getRb_confMessage())) {
						flagAfterLogout = loginFlag(app);
					}
				}
			}
			assertEquals("N", flagAfterLogout);
			app.waitPage(CONFIGURE_DEVICE_PAGE);
			assertEquals("Y", loginFlag(app));
		} finally {
			app.finish();
		}
	}

	@Test
	public void forcedPasswordChange() throws Exception {
		AppRun app = new AppRun();
		try {
			// Registering clerk2 ends on the change-password page with the forced-change alert,
			// which the next lines wait for and check.
			app.register("clerk2", "Change1!");
			app.waitPage(CHANGE_PIN_PAGE);
			assertEquals(app.activity.getString(R.string.forcechangepass_msg), app.alertText());
			app.changePassword("Change1!", "Better2#", "Better2#");
			app.waitPage(LOGIN_PAGE);
			assertEquals(app.activity.getString(R.string.changepassstatus_msg), app.alertText());
			app.logIn("clerk2", "Better2#");
			app.waitPage(CONFIGURE_DEVICE_PAGE);
		} finally {
			app.finish();
		}
	}

	@Test
	public void configureDevicePrompt() throws Exception {
		AppRun app = new AppRun();
		// The first run gets past the configure prompt into the menu; the second logs in with the
		// stored merchant and answers yes at the prompt.
		app.signInToMenu();
		assertEquals(View.VISIBLE, app.view(R.id.sale_icon).getVisibility());
		app.finish();
		app = new AppRun();
		try {
			app.click(R.id.signinbutton);
			app.logIn("clerk1", "Secret1!");
			app.waitPage(CONFIGURE_DEVICE_PAGE);
			app.click(R.id.btnConfigDeviceYes);
			assertEquals(DISCOVER_DEVICES, MainActivity.getCurrentPage());
			// Yes opens the discovery page and starts an enable request.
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
			app.signInToMenu();
			app.click(R.id.logout_icon);
			// Confirming the logout dialog finishes the activity and sets the stored flag to N.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.waitFor(() -> app.activity.isFinishing());
			assertEquals("N", loginFlag(app));
		} finally {
			app.finish();
		}
	}

	// Rules the jobs rest on

	@Test
	public void contactButtonsHiddenWithoutTelephony() throws Exception {
		// Telephony is not set here, so both contact buttons stay invisible.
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
			// Parallel arrays: each submit alerts about the first empty field, and then that field
			// is filled, so four submits bring up the four alerts in order.
			int[] fields = { R.id.txtMid, R.id.txtTid, R.id.txtUsername, R.id.txtPassword };
			int[] alerts = { R.string.merchant_midErrMsg, R.string.merchant_tidErrMsg, R.string.merchant_usernameErrMsg,
					R.string.merchant_passwordErrMsg };
			// The last value is a wrong password, so the fifth submit reaches the gateway and is
			// refused.
			String[] values = { "100200300", "100200300001", "clerk1", "Wrong1!x" };
			for (int i = 0; i < fields.length; i++) {
				app.click(R.id.btnSubmit);
				assertEquals(app.activity.getString(alerts[i]), app.alertText());
				app.type(fields[i], values[i]);
			}
			// Keeps the last alert, so waitFor can tell when the gateway's refusal arrives as a
			// new dialog.
			AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
			app.click(R.id.btnSubmit);
			app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last);
			assertEquals(MERCHANT_PAGE, MainActivity.getCurrentPage());
			assertEquals("Wrong password", app.alertText());
			// A refused registration stores no merchant.
			assertEquals(Collections.emptyList(), app.records(MainActivity.mDbMerInfo));
			// A logout that the gateway never answers shows the connection's error, not the last reply.
			values[3] = "Secret1!";
			for (int i = 0; i < fields.length; i++) {
				app.type(fields[i], values[i]);
			}
			app.click(R.id.btnSubmit);
			app.waitPage(CONFIGURE_DEVICE_PAGE);
			app.click(R.id.btnConfigDeviceNo);
			// Stopping the gateway leaves the coming logout request without a reply.
			app.gateway.stop();
			app.click(R.id.logout_icon);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
			// Page 5 is an alert over the login page (1).
			assertEquals(LOGIN_PAGE, MainActivity.getCurrentPage());
			assertEquals("We were  unable to process your request.", app.alertText());
		} finally {
			app.finish();
		}
	}

	@Test
	public void passwordChangeEnforcesPolicyAndConfirmation() throws Exception {
		AppRun app = new AppRun();
		try {
			app.register("clerk2", "Change1!");
			app.waitPage(CHANGE_PIN_PAGE);
			app.changePassword("Change1!", "Better2#", "Better3#");
			assertEquals(app.activity.getString(R.string.changepass_matchpassErrMsg), app.alertText());
			// Each weak password matches its confirmation but breaks one rule: Bet2# is five
			// characters, better2# has no capital, BETTER2# no lowercase, Better#! no digit and
			// Better22 no symbol.
			for (String weak : new String[] { "Bet2#", "better2#", "BETTER2#", "Better#!", "Better22" }) {
				app.changePassword("Change1!", weak, weak);
				// The weak password is the assertion message, so a failure names the case.
				assertEquals(weak, app.activity.getString(R.string.changepass_policyErrMsg), app.alertText());
			}
			assertEquals(CHANGE_PIN_PAGE, MainActivity.getCurrentPage());
		} finally {
			app.finish();
		}
	}

	private static void telephony() {
		// Sets telephony in both places PackageManager reports features from: the hasSystemFeature
		// flag and the list of available features.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		FeatureInfo feature = new FeatureInfo();
		feature.name = PackageManager.FEATURE_TELEPHONY;
		shadowOf(pm).addSystemAvailableFeature(feature);
	}

	/** The stored login flag, Y or N. */
	private static String loginFlag(AppRun app) {
		// First stored login record; the call fails if no login record exists.
		return app.records(MainActivity.mDbLoginInfo).get(0);
	}
}
