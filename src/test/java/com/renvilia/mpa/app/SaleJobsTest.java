package com.renvilia.mpa.app;

import static com.renvilia.mpa.app.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Spinner;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import com.renvilia.mpa.utils.job.JobReverseRequest;

import gateway.GatewayStub;

/**
 * The sale jobs driven through MainActivity's pages, signed in against the gateway
 * stand-in: manual sale, force auth, partial approval, address book and the reversal retry.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

	/**
	 * VISA pays most sales; MASTER is the second card in the partial tests.
	 */
	private static final String VISA = "4111111111111111";
	private static final String MASTER = "5555555555554444";

	@Test
	public void manualSaleIsApprovedSignedAndMailed() throws Exception {
		AppRun app = new AppRun();
		try {
			cardForm(app, VISA);
			// An expiry next March, which the button shows as the year followed by "March".
			app.pickExpiry(R.id.expirybtn, year() + 1, Calendar.MARCH);
			assertEquals((year() + 1) + " March", app.text(R.id.expirybtn));
			app.click(R.id.btnNext);
			app.type(R.id.txtZipcode, "12345");
			app.type(R.id.txtAmount, "19.99");
			app.type(R.id.txtTips, "2");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnSignature);
			app.sign();
			// Signing starts the request, and the summary view appears only once the reply is
			// handled.
			app.waitFor(() -> app.view(R.id.summery_transidtxt) != null);
			assertEquals(TRANSACTION_SUMMARY_PAGE, MainActivity.getCurrentPage());
			// The stub holds only this one transaction.
			GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			assertEquals("SALE", t.kind);
			// The requested amount is 19.99 in cents; the tip is not part of it.
			assertEquals(1999, t.requested);
			assertEquals(t.id, app.text(R.id.summery_transidtxt));
			assertEquals("XXXX XXXX XXXX 1111", app.text(R.id.summery_ccnumbertxt));
			assertEquals("Visa Card", app.text(R.id.summery_cardtypetxt));
			// The summary adds the 2 tip to 19.99: 21.99, with both parts shown.
			assertEquals("21.99 (19.99+2.00)", app.text(R.id.summery_amounttxt));
			assertEquals(t.auth, app.text(R.id.summery_authcodetxt));
			assertEquals("buyer@example.com", app.gateway.receipts.get(0)[0]);
			assertEquals(t.id, app.gateway.receipts.get(0)[1]);
			// The stub holds exactly one signature, stored under this sale's id.
			assertEquals(Arrays.asList(t.id), app.signatures());
			assertFalse(t.signature.isEmpty());
		} finally {
			app.finish();
		}
	}

	/** On a German device, with the expiry left at this month. */
	@Test
	public void forceAuthIsApprovedWithTheTypedAuthCode() throws Exception {
		// German formats use a decimal comma.
		Locale.setDefault(Locale.GERMANY);
		AppRun app = new AppRun();
		try {
			app.signInToMenu();
			app.click(R.id.sale_icon);
			app.click(R.id.forceauth_icon);
			app.type(R.id.txtAuthCardNo, VISA);
			app.type(R.id.txtAuthcode, "XY1234");
			app.click(R.id.btnAuthNext);
			// A lone "." is not an amount and must raise the amount alert.
			app.type(R.id.txtAmount, ".");
			app.click(R.id.btnSignature);
			assertEquals(app.activity.getString(R.string.saleamount_amoutErrMsg), closeAlert(app));
			app.type(R.id.txtAmount, "40");
			((Spinner) app.view(R.id.receiptType)).setSelection(2, false);
			app.idle(100);
			app.click(R.id.btnSignature);
			assertEquals(FORCE_SIGNATURE_PAGE, MainActivity.getCurrentPage());
			app.sign();
			app.waitPage(FORCE_AUTH__TRANSACTION_SUCCESSFUL_PAGE);
			GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			assertEquals("FORCED", t.kind);
			assertEquals(t.id, app.text(R.id.summery_transidtxt));
			// The amount is shown with a dot even under the German locale.
			assertEquals("40.00", app.text(R.id.summery_amounttxt));
			// The summary shows the typed auth code as it was entered.
			assertEquals("XY1234", app.text(R.id.summery_authcodetxt));
			assertEquals(Arrays.asList(t.id), app.signatures());
		} finally {
			app.finish();
			Locale.setDefault(Locale.US);
		}
	}

	/** On a German device: the expiry is left at this month, and the balance has cents. */
	@Test
	public void partialApprovalPaysTheBalanceUnderTheSameTask() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		AppRun app = new AppRun();
		try {
			// 600.50 with a tip of 4 and an e-mail receipt.
			toPad(app, VISA, "600.50", "4", "buyer@example.com");
			app.sign();
			app.waitPage(TRANSACTION_PARTIALLY_AUTHORIZED);
			GatewayStub.Txn first = app.gateway.transactions.values().iterator().next();
			ShadowDialog.getLatestDialog().findViewById(R.id.btnPayBalance).performClick();
			app.waitPage(PARTIAL_TRANSACTION_SUMMARY_PAGE);
			// The receipt for the approved part is sent before the balance is paid.
			app.waitFor(() -> app.gateway.receipts.size() == 1);
			assertEquals(first.id, app.gateway.receipts.get(0)[1]);
			// The stub approved 500.00 of the 600.50.
			assertEquals("500.00", app.text(R.id.summery_amounttxt));
			app.click(R.id.summerybtnContinue);
			assertEquals(SALE_OPTION, MainActivity.getCurrentPage());
			// 600.50 − 500.00 = 100.50, shown with the German comma as "100,5", and the tip is
			// carried to the balance.
			assertEquals("Pay balance of 100,5 + Tips 4", app.text(R.id.txtMessage));
			app.payManually(MASTER, null);
			app.waitPage(TRANSACTION_SUMMARY_PAGE);
			GatewayStub.Txn balance = app.gateway.transactions.get(app.text(R.id.summery_transidtxt));
			assertEquals(MASTER, balance.card);
			// The balance reaches the stub as 10050 cents.
			assertEquals(10050, balance.requested);
			assertEquals(first.task, balance.task);
			// The tip goes only with the balance: 4 becomes 400 cents there and 0 on the first
			// payment.
			assertEquals(0, first.tip);
			assertEquals(400, balance.tip);
		} finally {
			app.finish();
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void addressBookFillsTheEmailOrOffersAChoice() throws Exception {
		AppRun app = new AppRun();
		try {
			// Registers Contacts under the contacts authority, so the app's queries reach it.
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
			cardForm(app, VISA);
			app.click(R.id.btnNext);
			// Contact 1 has one address, which fills the field directly.
			pickContact(app, "1");
			assertEquals("one@example.com", app.text(R.id.email));
			pickContact(app, "2");
			// Contact 2 has two addresses, so the app offers a choice.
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
			toPad(app, VISA, "10", null, null);
			app.gateway.stop();
			// Bound only after the stub has stopped, on the same port the app posts to.
			away.bind(new InetSocketAddress("127.0.0.1", port));
			// accept waits at most 20 s; a sale that never connects ends the test with a timeout.
			away.setSoTimeout(20000);
			app.sign();
			Socket sale = away.accept();
			// The external id is already stored while the sale waits unanswered; it is what the
			// reversal must carry.
			String ext = app.records(MainActivity.mDbExternalIDInfo).get(0).split("#")[0];
			// With the listener closed, later posts to the port are refused.
			away.close();
			// Ends the stream with no reply, so the app sees the sale unanswered.
			sale.shutdownOutput();
			// Page 5 is an alert over the login page (1).
			app.waitPage(LOGIN_PAGE);
			sale.close();
			assertEquals("We were  unable to process your request.", closeAlert(app));
			// The port refuses the reversal posts for a while; each failed one is queued again.
			Thread.sleep(500);
			back = GatewayStub.start(port);
			final GatewayStub gateway = back;
			// The job's thread deletes the stored id before it marks the queue free again.
			app.waitFor(() -> gateway.reversals.contains(ext) && JobReverseRequest.flgExecuted);
			// Exactly one reversal arrives, although failed posts were queued again.
			assertEquals(Collections.singletonList(ext), back.reversals);
			// The reversed id is gone from the stored external records.
			assertFalse(app.records(MainActivity.mDbExternalIDInfo).toString().contains(ext));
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
			// Differs from VISA only in its last digit and fails the card-number check.
			cardForm(app, "4111111111111112");
			app.click(R.id.btnNext);
			assertEquals(app.activity.getString(R.string.creditcarddetails_ccInvalidErrMsg), closeAlert(app));
			app.type(R.id.txtCardNumber, VISA);
			app.type(R.id.txtCVV2Text, "");
			app.click(R.id.btnNext);
			assertEquals(app.activity.getString(R.string.creditcarddetails_cvvEmptyErrMsg), closeAlert(app));
			app.type(R.id.txtCVV2Text, "123");
			Calendar past = Calendar.getInstance();
			past.add(Calendar.MONTH, -1);
			// The expiry is set to last month.
			app.pickExpiry(R.id.expirybtn, past.get(Calendar.YEAR), past.get(Calendar.MONTH));
			app.click(R.id.btnNext);
			// From February to December, last month is in this year and the month alert is shown;
			// in January, last month falls in last year and the year alert is shown.
			assertEquals(app.activity.getString(past.get(Calendar.YEAR) == year() ? R.string.creditcarddetails_ccMonthInvalidErrMsg
					: R.string.creditcarddetails_ccYearInvalidErrMsg), closeAlert(app));
			assertEquals(CREDITCARD_DETAILS_FORM, MainActivity.getCurrentPage());
			app.pickExpiry(R.id.expirybtn, year() + 1, Calendar.JANUARY);
			app.click(R.id.btnNext);
			// A seven-digit zip is refused.
			app.type(R.id.txtZipcode, "1234567");
			app.type(R.id.txtAmount, "5");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnSignature);
			assertEquals(app.activity.getString(R.string.saleamount_zipInvalidErrMsg), closeAlert(app));
			// An empty zip passes, so the next alert is the amount's.
			app.type(R.id.txtZipcode, "");
			app.type(R.id.txtAmount, "0.00");
			app.click(R.id.btnSignature);
			assertEquals(app.activity.getString(R.string.saleamount_amoutErrMsg), closeAlert(app));
			app.type(R.id.txtAmount, "5");
			// An address without '@' is refused.
			app.type(R.id.email, "buyer.example.com");
			app.click(R.id.btnSignature);
			assertEquals(app.activity.getString(R.string.saleamount_emailErrMsg), closeAlert(app));
			assertEquals(ENTER_AMOUNT_EMAIL, MainActivity.getCurrentPage());
		} finally {
			app.finish();
		}
	}

	@Test
	public void authOnlyWithoutCvvReachesTheGatewayAsAuthOnly() throws Exception {
		AppRun app = new AppRun();
		try {
			cardForm(app, VISA);
			((Spinner) app.view(R.id.CVV2Options)).setSelection(1, false);
			((Spinner) app.view(R.id.processType)).setSelection(1, false);
			app.idle(100);
			assertEquals("", app.text(R.id.txtCVV2Text));
			app.click(R.id.btnNext);
			app.type(R.id.txtAmount, "15");
			((Spinner) app.view(R.id.receiptType)).setSelection(2, false);
			app.idle(100);
			app.click(R.id.btnSignature);
			app.sign();
			app.waitPage(TRANSACTION_SUMMARY_PAGE);
			assertEquals("AUTHONLY", app.gateway.transactions.get(app.text(R.id.summery_transidtxt)).kind);
		} finally {
			app.finish();
		}
	}

	@Test
	public void declinedCardShowsTheGatewayMessage() throws Exception {
		AppRun app = new AppRun();
		try {
			app.signInToMenu();
			// A 500 sale spends the card's open-to-buy in the stub, so the next sale of 1 is
			// declined.
			app.manualSale(VISA, "500");
			app.click(R.id.summerybtnDone);
			app.click(R.id.sale_icon);
			app.payManually(VISA, "1");
			app.waitPage(CREDITCARD_DETAILS_FORM);
			assertEquals("Declined: no open-to-buy left on this card", closeAlert(app));
			// The decline added no transaction to the stub.
			assertEquals(1, app.gateway.transactions.size());
		} finally {
			app.finish();
		}
	}

	@Test
	public void partialCancelIsReversedAndOtherModeGoesToTheMenu() throws Exception {
		AppRun app = new AppRun();
		try {
			app.signInToMenu();
			app.click(R.id.sale_icon);
			app.payManually(VISA, "600");
			app.waitPage(TRANSACTION_PARTIALLY_AUTHORIZED);
			GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			// The partial is logged as soon as it is approved.
			assertTrue(app.records(MainActivity.mDbTransIDsInfo).toString().contains(t.id));
			// Cancel returns to the sale options, removes the logged record and queues a reversal
			// by the stub's external reference.
			ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
			assertEquals(SALE_OPTION, MainActivity.getCurrentPage());
			assertFalse(app.view(R.id.txtMessage).isShown());
			assertFalse(app.records(MainActivity.mDbTransIDsInfo).toString().contains(t.id));
			app.waitFor(() -> app.gateway.reversals.contains(t.externalRef) && JobReverseRequest.flgExecuted);
			assertEquals("REVERSED", t.state);
			app.payManually(MASTER, "600");
			app.waitPage(TRANSACTION_PARTIALLY_AUTHORIZED);
			// Paying the balance by other means sends the app back to the menu.
			ShadowDialog.getLatestDialog().findViewById(R.id.btnPayByOther).performClick();
			assertEquals(MENU_PAGE, MainActivity.getCurrentPage());
		} finally {
			app.finish();
		}
	}

	/** Signs in, then Sale and Manual from the menu, with the card and CVV 123 typed (page 15). */
	private static void cardForm(AppRun app, String card) throws InterruptedException {
		app.signInToMenu();
		app.click(R.id.sale_icon);
		app.click(R.id.manual_icon);
		app.type(R.id.txtCardNumber, card);
		// CVV 123 is typed so the form's CVV check passes.
		app.type(R.id.txtCVV2Text, "123");
	}

	/** cardForm, then the sale up to the signature pad: the tip when given; e-mail receipt, or none when email is null. */
	private static void toPad(AppRun app, String card, String amount, String tip, String email) throws InterruptedException {
		cardForm(app, card);
		app.click(R.id.btnNext);
		app.type(R.id.txtAmount, amount);
		if (tip != null) {
			app.type(R.id.txtTips, tip);
		}
		if (email != null) {
			app.type(R.id.email, email);
		} else {
			((Spinner) app.view(R.id.receiptType)).setSelection(2, false);
			app.idle(100);
		}
		app.click(R.id.btnSignature);
	}

	/** Presses the address-book button and answers the pick with that contact. */
	private static void pickContact(AppRun app, String contactId) {
		app.click(R.id.btnAddressbook);
		// The press must start a contact pick for a result.
		ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Answers the pick with the chosen contact's URI, as the address book would.
		shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
		app.idle(10);
	}

	/** The text of the alert on screen, which it then closes (so the next call needs a new one). */
	private static String closeAlert(AppRun app) {
		// Fails at once if no alert is showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		String text = app.alertText();
		// Dismissed so the next closeAlert cannot read the same alert again.
		ShadowDialog.getLatestDialog().dismiss();
		return text;
	}

	private static int year() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** The host's address book: contact 1 has one e-mail address, contact 2 two. */
	public static class Contacts extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A query on the contacts path returns the id from the URI's last segment; any other
			// query is for e-mail addresses.
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				c.addRow(new Object[] { uri.getLastPathSegment() });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			// The first selection argument chooses: "1" gets one address, any other value gets
			// two.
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
