package com.renvilia.mpa.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import com.renvilia.mpa.utils.job.JobReverseRequest;

import gateway.GatewayStub;

/**
 * The sale jobs of issue 11 driven through MainActivity's pages, signed in against the gateway
 * stand-in: manual sale, force auth, partial approval, address book and the reversal retry.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

	private static final String VISA = "4111111111111111";
	private static final String MASTER = "5555555555554444";

	@Test
	public void manualSaleIsApprovedSignedAndMailed() throws Exception {
		final AppRun app = new AppRun();
		try {
			menu(app);
			app.click(R.id.sale_icon);
			app.click(R.id.manual_icon);
			app.type(R.id.txtCardNumber, VISA);
			app.type(R.id.txtCVV2Text, "123");
			pickExpiry(app, R.id.expirybtn, year() + 1, Calendar.MARCH);
			assertEquals((year() + 1) + " March", app.text(R.id.expirybtn));
			app.click(R.id.btnNext);
			app.type(R.id.txtZipcode, "12345");
			app.type(R.id.txtAmount, "21.50");
			app.type(R.id.txtTips, "2");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnSignature);
			sign(app);
			until(app, new Callable<Boolean>() {
				public Boolean call() {
					return app.view(R.id.summery_transidtxt) != null;
				}
			});
			assertEquals(26, MainActivity.getCurrentPage());
			GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			assertEquals("SALE", t.kind);
			assertEquals(t.id, app.text(R.id.summery_transidtxt));
			assertEquals("XXXX XXXX XXXX 1111", app.text(R.id.summery_ccnumbertxt));
			assertEquals("Visa Card", app.text(R.id.summery_cardtypetxt));
			assertEquals("23.50 (21.50+2.00)", app.text(R.id.summery_amounttxt));
			assertEquals(t.auth, app.text(R.id.summery_authcodetxt));
			assertEquals("buyer@example.com", app.gateway.receipts.get(0)[0]);
			assertEquals(t.id, app.gateway.receipts.get(0)[1]);
			assertEquals(t.id, lastSignatureId());
		} finally {
			app.finish();
		}
	}

	@Test
	public void forceAuthIsApprovedWithTheTypedAuthCode() throws Exception {
		AppRun app = new AppRun();
		try {
			menu(app);
			app.click(R.id.sale_icon);
			app.click(R.id.forceauth_icon);
			app.type(R.id.txtAuthCardNo, VISA);
			pickExpiry(app, R.id.authExpirybtn, year() + 2, Calendar.JUNE);
			app.type(R.id.txtAuthcode, "XY1234");
			app.click(R.id.btnAuthNext);
			app.type(R.id.txtAmount, "40");
			((Spinner) app.view(R.id.receiptType)).setSelection(2, false);
			app.idle(100);
			app.click(R.id.btnSignature);
			assertEquals(62, MainActivity.getCurrentPage());
			sign(app);
			app.waitPage(19);
			GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			assertEquals("FORCED", t.kind);
			assertEquals(t.id, app.text(R.id.summery_transidtxt));
			assertEquals("40.00", app.text(R.id.summery_amounttxt));
			assertEquals("XY1234", app.text(R.id.summery_authcodetxt));
			assertEquals(t.id, lastSignatureId());
		} finally {
			app.finish();
		}
	}

	@Test
	public void partialApprovalPaysTheBalanceUnderTheSameTask() throws Exception {
		final AppRun app = new AppRun();
		try {
			menu(app);
			toPad(app, VISA, "600", "buyer@example.com");
			sign(app);
			app.waitPage(67);
			GatewayStub.Txn first = app.gateway.transactions.values().iterator().next();
			ShadowDialog.getLatestDialog().findViewById(R.id.btnPayBalance).performClick();
			app.waitPage(68);
			until(app, new Callable<Boolean>() {
				public Boolean call() {
					return app.gateway.receipts.size() == 1;
				}
			});
			assertEquals(first.id, app.gateway.receipts.get(0)[1]);
			assertEquals("500.00", app.text(R.id.summery_amounttxt));
			app.click(R.id.summerybtnContinue);
			assertEquals(14, MainActivity.getCurrentPage());
			assertEquals("Pay balance of 100", app.text(R.id.txtMessage));
			app.payManually(MASTER, null);
			app.waitPage(26);
			GatewayStub.Txn balance = app.gateway.transactions.get(app.text(R.id.summery_transidtxt));
			assertEquals(MASTER, balance.card);
			assertEquals(10000, balance.requested);
			assertEquals(first.task, balance.task);
		} finally {
			app.finish();
		}
	}

	@Test
	public void addressBookFillsTheEmailOrOffersAChoice() throws Exception {
		AppRun app = new AppRun();
		try {
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
			menu(app);
			app.click(R.id.sale_icon);
			app.click(R.id.manual_icon);
			app.type(R.id.txtCardNumber, VISA);
			app.type(R.id.txtCVV2Text, "123");
			app.click(R.id.btnNext);
			pickContact(app, "1");
			assertEquals("one@example.com", app.text(R.id.email));
			pickContact(app, "2");
			AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(2, choice.getListView().getAdapter().getCount());
			shadowOf(choice).clickOnItem(1);
			assertEquals("work@example.com", app.text(R.id.email));
		} finally {
			app.finish();
		}
	}

	@Test
	public void unansweredSaleIsReversedOnceTheGatewayAnswers() throws Exception {
		AppRun app = new AppRun();
		GatewayStub back = null;
		int port = new URL(app.gateway.url()).getPort();
		// While the gateway is away, its port takes the sale and ends it without a reply.
		ServerSocket away = new ServerSocket();
		try {
			menu(app);
			toPad(app, VISA, "10", null);
			app.gateway.stop();
			away.bind(new InetSocketAddress("127.0.0.1", port));
			away.setSoTimeout(20000);
			sign(app);
			Socket sale = away.accept();
			final String ext = externalIds().split("#")[0];
			away.close();
			back = GatewayStub.start(port);
			sale.shutdownOutput();
			// Page 5 is an alert over the login page (1).
			app.waitPage(1);
			sale.close();
			assertEquals("We were  unable to process your request.", alertText());
			final GatewayStub gateway = back;
			// The job's thread deletes the stored id before it marks the queue free again.
			until(app, new Callable<Boolean>() {
				public Boolean call() {
					return gateway.reversals.contains(ext) && JobReverseRequest.flgExecuted;
				}
			});
			assertEquals(Collections.singletonList(ext), back.reversals);
			assertFalse(externalIds().contains(ext));
		} finally {
			away.close();
			app.finish();
			if (back != null) {
				back.stop();
			}
		}
	}

	@Test
	public void badCardsAndFieldsAreRefusedWithTheirAlerts() throws Exception {
		AppRun app = new AppRun();
		try {
			menu(app);
			app.click(R.id.sale_icon);
			app.click(R.id.manual_icon);
			app.type(R.id.txtCardNumber, "4111111111111112");
			app.type(R.id.txtCVV2Text, "123");
			app.click(R.id.btnNext);
			assertEquals(app.activity.getString(R.string.creditcarddetails_ccInvalidErrMsg), alertText());
			app.type(R.id.txtCardNumber, VISA);
			app.type(R.id.txtCVV2Text, "");
			app.click(R.id.btnNext);
			assertEquals(app.activity.getString(R.string.creditcarddetails_cvvEmptyErrMsg), alertText());
			app.type(R.id.txtCVV2Text, "123");
			Calendar past = Calendar.getInstance();
			past.add(Calendar.MONTH, -1);
			pickExpiry(app, R.id.expirybtn, past.get(Calendar.YEAR), past.get(Calendar.MONTH));
			app.click(R.id.btnNext);
			assertEquals(app.activity.getString(past.get(Calendar.YEAR) == year() ? R.string.creditcarddetails_ccMonthInvalidErrMsg
					: R.string.creditcarddetails_ccYearInvalidErrMsg), alertText());
			assertEquals(15, MainActivity.getCurrentPage());
			pickExpiry(app, R.id.expirybtn, year() + 1, Calendar.JANUARY);
			app.click(R.id.btnNext);
			app.type(R.id.txtZipcode, "1234567");
			app.type(R.id.txtAmount, "5");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnSignature);
			assertEquals(app.activity.getString(R.string.saleamount_zipInvalidErrMsg), alertText());
			app.type(R.id.txtZipcode, "");
			app.type(R.id.txtAmount, "0.00");
			app.click(R.id.btnSignature);
			assertEquals(app.activity.getString(R.string.saleamount_amoutErrMsg), alertText());
			app.type(R.id.txtAmount, "5");
			app.type(R.id.email, "buyer.example.com");
			app.click(R.id.btnSignature);
			assertEquals(app.activity.getString(R.string.saleamount_emailErrMsg), alertText());
			assertEquals(16, MainActivity.getCurrentPage());
		} finally {
			app.finish();
		}
	}

	@Test
	public void authOnlyWithoutCvvReachesTheGatewayAsAuthOnly() throws Exception {
		AppRun app = new AppRun();
		try {
			menu(app);
			app.click(R.id.sale_icon);
			app.click(R.id.manual_icon);
			app.type(R.id.txtCardNumber, VISA);
			app.type(R.id.txtCVV2Text, "123");
			((Spinner) app.view(R.id.CVV2Options)).setSelection(1, false);
			((Spinner) app.view(R.id.processType)).setSelection(1, false);
			app.idle(100);
			assertEquals("", app.text(R.id.txtCVV2Text));
			app.click(R.id.btnNext);
			app.type(R.id.txtAmount, "15");
			((Spinner) app.view(R.id.receiptType)).setSelection(2, false);
			app.idle(100);
			app.click(R.id.btnSignature);
			sign(app);
			app.waitPage(26);
			assertEquals("AUTHONLY", app.gateway.transactions.get(app.text(R.id.summery_transidtxt)).kind);
		} finally {
			app.finish();
		}
	}

	@Test
	public void declinedCardShowsTheGatewayMessage() throws Exception {
		AppRun app = new AppRun();
		try {
			menu(app);
			app.manualSale(VISA, "500");
			app.click(R.id.summerybtnDone);
			app.click(R.id.sale_icon);
			app.payManually(VISA, "1");
			app.waitPage(15);
			assertEquals("Declined: no open-to-buy left on this card", alertText());
			assertEquals(1, app.gateway.transactions.size());
		} finally {
			app.finish();
		}
	}

	@Test
	public void partialCancelIsReversedAndOtherModeGoesToTheMenu() throws Exception {
		final AppRun app = new AppRun();
		try {
			menu(app);
			app.click(R.id.sale_icon);
			app.payManually(VISA, "600");
			app.waitPage(67);
			final GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			assertTrue(transactionIds().contains(t.id));
			ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
			assertEquals(14, MainActivity.getCurrentPage());
			assertFalse(app.view(R.id.txtMessage).isShown());
			assertFalse(transactionIds().contains(t.id));
			until(app, new Callable<Boolean>() {
				public Boolean call() {
					return app.gateway.reversals.contains(t.externalRef) && JobReverseRequest.flgExecuted;
				}
			});
			assertEquals("REVERSED", t.state);
			app.payManually(MASTER, "600");
			app.waitPage(67);
			ShadowDialog.getLatestDialog().findViewById(R.id.btnPayByOther).performClick();
			assertEquals(3, MainActivity.getCurrentPage());
		} finally {
			app.finish();
		}
	}

	/** Signs in and goes on to the main menu (page 3). */
	private static void menu(AppRun app) throws InterruptedException {
		app.signIn();
		if (MainActivity.getCurrentPage() == 2) {
			app.click(R.id.btnConfigDeviceNo);
		}
		assertEquals(3, MainActivity.getCurrentPage());
	}

	/** From page 3 or 14, a manual sale up to the signature pad: e-mail receipt, or none when email is null. */
	private static void toPad(AppRun app, String card, String amount, String email) {
		if (MainActivity.getCurrentPage() == 3) {
			app.click(R.id.sale_icon);
		}
		app.click(R.id.manual_icon);
		app.type(R.id.txtCardNumber, card);
		app.type(R.id.txtCVV2Text, "123");
		app.click(R.id.btnNext);
		app.type(R.id.txtAmount, amount);
		if (email != null) {
			app.type(R.id.email, email);
		} else {
			((Spinner) app.view(R.id.receiptType)).setSelection(2, false);
			app.idle(100);
		}
		app.click(R.id.btnSignature);
	}

	/** Draws a stroke on the signature pad and presses its Done. */
	private static void sign(AppRun app) {
		app.idle(100);
		SignatureView pad = app.activity.mView;
		float w = pad.getWidth(), h = pad.getHeight(), bar = 32 * pad.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		float[][] touches = { { MotionEvent.ACTION_DOWN, w / 4, h / 4 }, { MotionEvent.ACTION_MOVE, w / 2, h / 3 },
				{ MotionEvent.ACTION_UP, w / 2, h / 3 }, { MotionEvent.ACTION_DOWN, w * 5 / 6, h - bar },
				{ MotionEvent.ACTION_UP, w * 5 / 6, h - bar } };
		for (float[] e : touches) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], e[2], 0));
		}
	}

	/** Opens the month-year slider from the button, sets it to the month (0-11) and year, and presses OK. */
	private static void pickExpiry(AppRun app, int button, int year, int month) {
		app.click(button);
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup pickers = (ViewGroup) d.findViewById(R.id.dateSliderMainLayout);
		((NumberPicker) pickers.getChildAt(0)).setValue(month);
		((NumberPicker) pickers.getChildAt(1)).setValue(year);
		d.findViewById(R.id.dateSliderOkButton).performClick();
		app.idle(10);
	}

	/** Presses the address-book button and answers the pick with that contact. */
	private static void pickContact(AppRun app, String contactId) {
		app.click(R.id.btnAddressbook);
		ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
		app.idle(10);
	}

	/** Text of the alert on screen, which it then closes. */
	private static String alertText() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		TextView text = (TextView) d.findViewById(R.id.text);
		d.dismiss();
		return text.getText().toString();
	}

	private static int year() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	private static String lastSignatureId() {
		MainActivity.mDbImageAdapter.open();
		Cursor c = MainActivity.mDbImageAdapter.fetchAllRecords();
		c.moveToLast();
		String id = c.getString(c.getColumnIndex("_transid"));
		c.close();
		MainActivity.mDbImageAdapter.close();
		return id;
	}

	/** The stored external-id records, each "id#flag", one a line. */
	private static String externalIds() {
		return records(MainActivity.mDbExternalIDInfo, MainActivity.KEY_EXTERNALID);
	}

	/** The stored transaction-log records, one a line. */
	private static String transactionIds() {
		return records(MainActivity.mDbTransIDsInfo, MainActivity.KEY_TRANSID);
	}

	private static synchronized String records(com.renvilia.mpa.database.DbAdapter db, String column) {
		StringBuilder sb = new StringBuilder();
		db.open();
		Cursor c = db.fetchAllRecords();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndex(column))).append('\n');
		}
		c.close();
		db.close();
		return sb.toString();
	}

	/** Idles the main looper until the condition holds (at most 20 s). */
	private static void until(AppRun app, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			app.idle(100);
			Thread.sleep(20);
		}
	}

	/** The host's address book: contact 1 has one e-mail address, contact 2 two. */
	public static class Contacts extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				c.addRow(new Object[] { uri.getLastPathSegment() });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			if (args[0].equals("1")) {
				c.addRow(new Object[] { "one@example.com" });
			} else {
				c.addRow(new Object[] { "home@example.com" });
				c.addRow(new Object[] { "work@example.com" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
