/*
 * Drives MainActivity's Settings page under Robolectric. Each test signs in through AppRun and
 * opens Settings with toSettings, then does one job: adding, setting as default, removing or
 * test-printing Bluetooth printers, cleaning stored transactions by day, changing the password, or
 * letting the idle and swipe timeouts fire. Printers are ShadowBluetoothDevice instances sent to
 * the activity as ACTION_FOUND broadcasts followed by ACTION_DISCOVERY_FINISHED, through scan, and
 * chosen by tap, which clicks the device-list row whose text matches. Outcomes are read from
 * MainActivity's static page getters, from stored records read as "name|address" strings, and from
 * printed, which drains the MPS socket's output sink. Every test keeps app.finish in a finally
 * block, so it runs even when an assertion fails.
 */
package com.renvilia.mpa.app;

import static com.renvilia.mpa.app.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Fixed Bluetooth addresses of the two printers the tests add; they differ in the last byte,
	 * so the stored records and getBTAddress tell the printers apart.
	 */
	private static final String MPS = "00:11:22:33:44:01", WOO = "00:11:22:33:44:02";
	/**
	 * Card number typed by the manual sales in the clean-database tests.
	 */
	private static final String VISA = "4111111111111111";

	/**
	 * Full add path: with the adapter off, the add icon starts an ACTION_REQUEST_ENABLE request; a
	 * granted result starts discovery; the scan's non-printer is left out of the list; tapping a
	 * printer connects and stores it.
	 */
	@Test
	public void addPrinterEnablesBluetoothScansPairsAndStoresDefault() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			adapter().setEnabled(false);
			app.click(R.id.adddevice_icon);
			IntentForResult rq = shadowOf(app.activity).getNextStartedActivityForResult();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, rq.intent.getAction());
			// Turned on before the result is delivered, so the adapter's state matches a granted
			// request when the result handler runs.
			adapter().setEnabled(true);
			shadowOf(app.activity).receiveResult(rq.intent, Activity.RESULT_OK, null);
			assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
			scan(app, device("MPS-100", MPS), device("Headset", "00:11:22:33:44:09"), device("WOO-7", WOO));
			assertEquals(DISCOVERED_DEVICES, MainActivity.getCurrentPage());
			assertEquals(Arrays.asList("MPS-100", "WOO-7"), rows(app, R.id.deviceList, R.id.text));
			tap(app, "MPS-100");
			// The link comes up asynchronously, so waitFor polls until the static connected flag
			// and the activity's stored address both point at MPS.
			app.waitFor(() -> MainActivity.isBTConnected && MPS.equals(app.activity.getBTAddress()));
			assertTrue(printed().contains("Service Discovered\nfor MPS-100\n"));
			// One connect writes the printer to two tables: the list of known printers and the
			// last-used, default record.
			assertEquals(Arrays.asList("MPS-100|" + MPS), app.records(MainActivity.mDbServiceURLsInfo));
			assertEquals(Arrays.asList("MPS-100|" + MPS), app.records(MainActivity.mDbLastURLInfo));
			// A second printer through Settings while the first is linked.
			ShadowBluetoothDevice.reset();
			// ShadowBluetoothDevice.reset clears Robolectric's static Bluetooth device state
			// before the second printer connects.
			app.back();
			addPrinter(app, "WOO-7", WOO);
			assertEquals(Arrays.asList("MPS-100|" + MPS, "WOO-7|" + WOO), app.records(MainActivity.mDbServiceURLsInfo));
			// The second printer is appended to the known list but replaces the last-used record,
			// so WOO-7 alone is now the default.
			assertEquals(Arrays.asList("WOO-7|" + WOO), app.records(MainActivity.mDbLastURLInfo));
		} finally {
			app.finish();
		}
	}

	/**
	 * addTwoPrinters leaves WOO-7 as the default. The set-as-default list puts it first and names
	 * it in the label; tapping MPS-100 rewrites the last-used table to hold MPS-100 alone.
	 */
	@Test
	public void setDefaultAndRemoveDefaultAfterConfirming() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			addTwoPrinters(app);
			app.back();
			app.click(R.id.setasdefault_icon);
			assertEquals(Arrays.asList("WOO-7", "MPS-100"), rows(app, R.id.deviceList, R.id.text));
			assertEquals("WOO-7 is the default device", app.text(R.id.setAsDefaultMsglbl));
			tap(app, "MPS-100");
			assertEquals("MPS-100 has been set as default", app.text(R.id.setAsDefaultMsglbl));
			assertEquals(Arrays.asList("MPS-100|" + MPS), app.records(MainActivity.mDbLastURLInfo));
			app.back();
			app.click(R.id.removedevice_icon);
			tap(app, "MPS-100");
			// Removing the default printer opens a confirmation dialog; nothing is deleted until
			// its positive button is pressed.
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.activity.getString(R.string.removedevice_confirmMsg), shadowOf(confirm).getMessage().toString());
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// idle lets the main looper run the dialog's click handler before the lists are read.
			app.idle(10);
			assertEquals(Arrays.asList("WOO-7"), rows(app, R.id.deviceList, R.id.text));
			assertEquals(Arrays.asList("WOO-7|" + WOO), app.records(MainActivity.mDbServiceURLsInfo));
			// Removing the default empties the last-used table and resets the activity's stored
			// address to the empty string.
			assertEquals(new ArrayList<String>(), app.records(MainActivity.mDbLastURLInfo));
			assertEquals("", app.activity.getBTAddress());
		} finally {
			app.finish();
		}
	}

	@Test
	public void testPrintReachesPrinterAndReturnsToSettings() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			addPrinter(app, "MPS-100", MPS);
			// Drains what connecting sent to the printer, so the check below sees only the test
			// print's output.
			printed();
			app.back();
			// Clicked without idling: the printer's answer may already be on the main looper.
			app.view(R.id.testprint_icon).performClick();
			assertEquals(TEST_PRINT, MainActivity.getCurrentPage());
			// The test print returns to Settings when it is done; waitPage blocks until then.
			app.waitPage(CONFIGURATION_PAGE);
			assertTrue(printed().contains("Test Print"));
		} finally {
			app.finish();
		}
	}

	@Test
	public void cleanDatabaseShowsAndDeletesTransactionsUpToDay() throws Exception {
		AppRun app = new AppRun();
		try {
			app.signInToMenu();
			app.manualSale(VISA, "12.00");
			// The sale left exactly one transaction at the gateway; its id is what the report row
			// must show.
			String id = app.gateway.transactions.keySet().iterator().next();
			assertEquals(1, app.signatures().size());
			app.back();
			app.back();
			app.click(R.id.settings_icon);
			app.click(R.id.cleandb_icon);
			app.click(R.id.btnShowRecords);
			assertEquals(SHOW_REPORT_PAGE, MainActivity.getCurrentPage());
			assertEquals(Arrays.asList(id), rows(app, R.id.searchList, R.id.transId));
			app.back();
			// A cutoff of tomorrow includes today's sale, so both the transaction and its
			// signature are deleted.
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			pickDay(app, tomorrow);
			app.click(R.id.btnDeleteRecords);
			// The previous page differs between this delete outcome (47) and the keep outcome (48)
			// in cleanDatabaseKeepsTransactionsAfterTheDay.
			assertEquals(47, MainActivity.getPreviousPage());
			assertEquals(app.activity.getString(R.string.dbcleanup_msg4), app.alertText());
			assertEquals(new ArrayList<String>(), app.records(MainActivity.mDbTransIDsInfo));
			assertEquals(0, app.signatures().size());
		} finally {
			app.finish();
		}
	}

	@Test
	public void passwordChangeFromSettingsTakesNewPassword() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			app.click(R.id.changepass_icon);
			assertEquals(CONFIG_CHANGE_PIN_PAGE, MainActivity.getCurrentPage());
			// Arguments are the old password, the new one and its confirmation. Newpass2& has
			// upper and lower case, a digit and a symbol, so it passes the policy that rejects
			// newpass22 below.
			app.changePassword("Secret1!", "Newpass2&", "Newpass2&");
			app.waitPage(LOGIN_PAGE);
			assertEquals(6, MainActivity.getPreviousPage());
			assertEquals(app.activity.getString(R.string.changepassstatus_msg), app.alertText());
			// Logging in with the new password reaches the configure-device prompt, which shows
			// the gateway accepted the change.
			app.logIn("clerk1", "Newpass2&");
			app.waitPage(CONFIGURE_DEVICE_PAGE);
		} finally {
			app.finish();
		}
	}

	@Test
	public void idleTimeoutLogsOutAndFinishes() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			// Starting a Waiter with the short argument 100 lets the timeout fire within the test;
			// once it fires, the activity finishes and the stored login flag becomes N.
			new Waiter(app.activity, 100).start();
			app.waitFor(() -> app.activity.isFinishing());
			assertEquals(Arrays.asList("N"), app.records(MainActivity.mDbLoginInfo));
		} finally {
			app.finish();
		}
	}

	@Test
	public void pendingSwipeTimesOutToSaleMenu() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			addPrinter(app, "MPS-100", MPS);
			app.back();
			app.back();
			app.click(R.id.sale_icon);
			app.click(R.id.swipe_icon);
			// The swipe must be pending before its start time is moved back.
			app.waitFor(() -> app.activity.isCardReaderReady);
			// Backdating the start by 31000 ms puts it past the limit the app checks, so the
			// pending swipe gives up, shows the Time out toast and returns to the sale menu.
			app.activity.swipeStartTime = System.currentTimeMillis() - 31000;
			app.waitPage(SALE_OPTION);
			assertEquals("Time out.", ShadowToast.getTextOfLatestToast());
		} finally {
			app.finish();
		}
	}

	@Test
	public void withoutPrinterNothingIsStoredAndTestPrintAlerts() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			adapter().setEnabled(false);
			app.click(R.id.adddevice_icon);
			// Cancelling the enable request leaves the app on Settings instead of opening the
			// discovery list.
			shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
					Activity.RESULT_CANCELED, null);
			assertEquals(CONFIGURATION_PAGE, MainActivity.getCurrentPage());
			adapter().setEnabled(true);
			app.click(R.id.adddevice_icon);
			scan(app, device("Headset", "00:11:22:33:44:09"));
			// A scan that finds only a non-printer shows a single placeholder row. Tapping it
			// leaves the printer service's state at 0 and stores nothing.
			assertEquals(Arrays.asList("No new devices found"), rows(app, R.id.deviceList, R.id.text));
			tap(app, "No new devices found");
			assertEquals(0, app.activity.btPrinterService.getState());
			assertEquals(new ArrayList<String>(), app.records(MainActivity.mDbServiceURLsInfo));
			app.back();
			// With no stored printer, the test print icon only shows an alert and the app stays on
			// Settings.
			app.click(R.id.testprint_icon);
			assertEquals(CONFIGURATION_PAGE, MainActivity.getCurrentPage());
			assertEquals(app.activity.getString(R.string.testprint_msg), app.alertText());
		} finally {
			app.finish();
		}
	}

	@Test
	public void removingDefaultCanBeRefusedAndOtherPrintersGoAtOnce() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			addTwoPrinters(app);
			app.back();
			app.click(R.id.removedevice_icon);
			tap(app, "WOO-7");
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			// Refusing the confirmation keeps both printers stored.
			confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			app.idle(10);
			assertEquals(Arrays.asList("MPS-100|" + MPS, "WOO-7|" + WOO), app.records(MainActivity.mDbServiceURLsInfo));
			// MPS-100 is not the default, so it is removed at once.
			tap(app, "MPS-100");
			// The latest dialog is still the refused one, which shows that removing MPS-100 opened
			// no new confirmation.
			assertTrue(confirm == ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(Arrays.asList("WOO-7"), rows(app, R.id.deviceList, R.id.text));
			assertEquals(Arrays.asList("WOO-7|" + WOO), app.records(MainActivity.mDbServiceURLsInfo));
			assertEquals(Arrays.asList("WOO-7|" + WOO), app.records(MainActivity.mDbLastURLInfo));
		} finally {
			app.finish();
		}
	}

	@Test
	public void cleanDatabaseKeepsTransactionsAfterTheDay() throws Exception {
		AppRun app = new AppRun();
		try {
			app.signInToMenu();
			app.manualSale(VISA, "12.00");
			app.back();
			app.back();
			app.click(R.id.settings_icon);
			app.click(R.id.cleandb_icon);
			// A cutoff of yesterday excludes today's sale, so its record stays and a different
			// message is shown.
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			pickDay(app, yesterday);
			app.click(R.id.btnDeleteRecords);
			assertEquals(48, MainActivity.getPreviousPage());
			assertEquals(app.activity.getString(R.string.dbcleanup_msg2), app.alertText());
			assertEquals(1, app.records(MainActivity.mDbTransIDsInfo).size());
		} finally {
			app.finish();
		}
	}

	@Test
	public void passwordChangeRefusesMismatchAndWeakPassword() throws Exception {
		AppRun app = new AppRun();
		try {
			toSettings(app);
			app.click(R.id.changepass_icon);
			// A confirmation that differs gets the mismatch alert. newpass22 then matches its
			// confirmation but has no capital or symbol and gets the policy alert. The page never
			// leaves the change form.
			app.changePassword("Secret1!", "Newpass2@", "Newpass2#");
			assertEquals(app.activity.getString(R.string.changepass_matchpassErrMsg), app.alertText());
			app.changePassword("Secret1!", "newpass22", "newpass22");
			assertEquals(app.activity.getString(R.string.changepass_policyErrMsg), app.alertText());
			assertEquals(CONFIG_CHANGE_PIN_PAGE, MainActivity.getCurrentPage());
		} finally {
			app.finish();
		}
	}

	/** Signs in, passes the configure prompt and opens Settings (page 9), with Bluetooth on and allowed. */
	private static void toSettings(AppRun app) throws InterruptedException {
		// Turns Bluetooth on before signing in, so the Settings jobs start from an enabled
		// adapter.
		AppRun.bluetoothOn();
		app.signInToMenu();
		app.click(R.id.settings_icon);
		// Fails early if Settings did not open, so later failures are not blamed on the job under
		// test.
		assertEquals(CONFIGURATION_PAGE, MainActivity.getCurrentPage());
	}

	/** From Settings: Add device, a scan that finds the printer, and a tap on it until it is stored. */
	private static void addPrinter(AppRun app, String name, String address) throws InterruptedException {
		// Expects the adapter to be on; with it off, this click starts an enable request instead
		// of discovery, as the first test shows.
		app.click(R.id.adddevice_icon);
		scan(app, device(name, address));
		tap(app, name);
		// Returns only after the activity holds this address and the link is up, so callers act on
		// a connected, stored printer.
		app.waitFor(() -> address.equals(app.activity.getBTAddress()) && MainActivity.isBTConnected);
	}

	/** MPS-100 through Settings, then WOO-7 through the list's Discover button (each printer has its own socket). */
	private static void addTwoPrinters(AppRun app) throws InterruptedException {
		addPrinter(app, "MPS-100", MPS);
		// Resets the shadow device state between the two connects, as in the first test.
		ShadowBluetoothDevice.reset();
		// The second printer is added through the device list's Discover button, not the Settings
		// add icon.
		app.click(R.id.btnDiscoverDevice);
		scan(app, device("WOO-7", WOO));
		tap(app, "WOO-7");
		app.waitFor(() -> WOO.equals(app.activity.getBTAddress()) && MainActivity.isBTConnected);
	}

	/**
	 * The default adapter's Robolectric shadow, used to switch Bluetooth on and off.
	 */
	private static ShadowBluetoothAdapter adapter() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter());
	}

	private static BluetoothDevice device(String name, String address) {
		// An unbonded, named shadow device; the name is what list rows show and what tap matches.
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		shadowOf(d).setBondState(BluetoothDevice.BOND_NONE);
		return d;
	}

	/** The discovery broadcasts: each device found, then the end of the scan. */
	private static void scan(AppRun app, BluetoothDevice... found) {
		for (BluetoothDevice d : found) {
			app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		}
		app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// idle lets the registered receiver handle the queued broadcasts before the list is read.
		app.idle(10);
	}

	/** What the printer has received since the last call. */
	private static String printed() throws IOException {
		// Robolectric's shadow device hands out one socket per address, so this returns the socket
		// the app's connect used, whatever UUID is passed, and its sink holds what the app wrote.
		InputStream sink = shadowOf(ShadowBluetoothDevice.newInstance(MPS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
		// Reads only what is available now, and reading consumes it, so the next call returns only
		// newer output; ISO-8859-1 maps each byte to one char.
		byte[] b = new byte[sink.available()];
		sink.read(b);
		return new String(b, "ISO-8859-1");
	}

	/** The texts a list shows, row by row. */
	private static List<String> rows(AppRun app, int list, int text) {
		ListView v = (ListView) app.view(list);
		ListAdapter a = v.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row view is built from the adapter, not taken from on-screen children, so rows
			// outside the visible area count too.
			texts.add(((TextView) a.getView(i, null, v).findViewById(text)).getText().toString());
		}
		return texts;
	}

	/** Taps the row of the device list that shows the name. */
	private static void tap(AppRun app, String row) {
		ListView v = (ListView) app.view(R.id.deviceList);
		int i = rows(app, R.id.deviceList, R.id.text).indexOf(row);
		// Fails with the row's text in the message when no row matches.
		assertTrue(row + " is listed", i >= 0);
		// indexOf gives the first matching row; its index is passed as both position and id.
		v.performItemClick(v.getAdapter().getView(i, null, v), i, i);
		app.idle(10);
	}

	/** Opens the day slider from its button, sets it to the day and presses OK. */
	private static void pickDay(AppRun app, Calendar day) {
		app.click(R.id.dbcleanupbtnDate);
		Dialog d = ShadowDialog.getLatestDialog();
		// The slider layout holds the day, month and year pickers at children 0, 1 and 2; the
		// month is Calendar's zero-based value, passed as it is.
		ViewGroup pickers = (ViewGroup) d.findViewById(R.id.dateSliderMainLayout);
		((NumberPicker) pickers.getChildAt(2)).setValue(day.get(Calendar.YEAR));
		((NumberPicker) pickers.getChildAt(1)).setValue(day.get(Calendar.MONTH));
		((NumberPicker) pickers.getChildAt(0)).setValue(day.get(Calendar.DAY_OF_MONTH));
		d.findViewById(R.id.dateSliderOkButton).performClick();
		// idle lets the OK handler store the chosen day before the caller clicks on.
		app.idle(10);
	}
}
