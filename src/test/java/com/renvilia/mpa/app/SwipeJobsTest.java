package com.renvilia.mpa.app;

import static com.renvilia.mpa.app.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import gateway.GatewayStub;

/**
 * Card swipes (Bluetooth printer reader and UniMag) and receipt printing, driven from page 53 with
 * the gateway stand-in; the printer is Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeJobsTest {

	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private static final String TRACKS = "%B4111111111111111^DOE/JOHN^29121010000000000000?;4111111111111111=29121010000000000000?";

	private AppRun app;
	private BluetoothSocket socket;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Test
	public void swipeSaleWithPrinterReader() throws Exception {
		start("MPS-100");
		try {
			swipeSale(0, "buyer@example.com");
			assertEquals("XXXX XXXX XXXX 1111", app.text(R.id.summery_ccnumbertxt));
			assertEquals(View.INVISIBLE, app.view(R.id.summerybtnPrint).getVisibility());
			GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			assertEquals("4111111111111111", t.card);
			assertEquals(2150, t.amount);
			assertEquals("buyer@example.com", app.gateway.receipts.get(0)[0]);
			assertEquals(t.id, app.gateway.receipts.get(0)[1]);
			assertEquals("\u001b?", printed());
		} finally {
			end();
		}
	}

	@Test
	public void swipeSaleWithUniMag() throws Exception {
		start(null);
		try {
			app.activity.onReceiveMsgConnected();
			app.idle(100);
			AlertDialog detected = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Device Detected", shadowOf(detected).getTitle().toString());
			detected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			app.click(R.id.swipe_icon);
			app.activity.onReceiveMsgCardData((byte) 0, TRACKS.getBytes(StandardCharsets.US_ASCII));
			waitFor(() -> app.view(R.id.txtSwipeAmount) != null);
			Spinner receipt = (Spinner) app.view(R.id.swipeReceiptType);
			assertEquals("None", receipt.getAdapter().getItem(1).toString());
			receipt.setSelection(1);
			app.idle(100);
			app.type(R.id.txtSwipeAmount, "12");
			app.click(R.id.btnSignature);
			app.waitPage(SWIPE_SIGNATURE_PAGE);
			app.sign();
			waitFor(() -> app.view(R.id.summery_ccnumbertxt) != null);
			assertEquals("XXXX XXXX XXXX 1111", app.text(R.id.summery_ccnumbertxt));
			GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			assertEquals("4111111111111111", t.card);
			assertEquals(1200, t.amount);
			assertTrue(app.gateway.receipts.isEmpty());
		} finally {
			end();
		}
	}

	@Test
	public void printMerchantReceipt() throws Exception {
		start("MPS-100");
		try {
			swipeSale(1, "buyer@example.com");
			int from = printed().length();
			app.click(R.id.summerybtnPrint);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			String id = app.gateway.transactions.keySet().iterator().next();
			waitFor(() -> printed().endsWith("MERCHANT COPY\n\n\n\n"));
			String out = printed().substring(from);
			assertTrue(out.startsWith("\u001bM\u0000\u001bM\u0001 MERCHANT 100200300 \nDEVICE"));
			assertTrue(out.contains("\nREF # : " + id + "\n"));
		} finally {
			end();
		}
	}

	/** What the reader sends: a bad card number, and the Woosim framing with its escapes. */
	@Test
	public void readerDataRules() throws Exception {
		start("MPS-100");
		try {
			app.click(R.id.swipe_icon);
			waitFor(() -> MainActivity.isBTConnected);
			feed(TRACKS.replace("4111111111111111", "4111111111111112"));
			waitFor(() -> MainActivity.getCurrentPage() == SALE_OPTION);
			assertNotNull(app.view(R.id.swipe_icon));
			assertEquals("Invalid credit card number.", ShadowToast.getTextOfLatestToast());
			// Luhn-valid, but of no known card type.
			app.click(R.id.swipe_icon);
			feed(TRACKS.replace("4111111111111111", "9111111111111110"));
			waitFor(() -> ShadowToast.shownToastCount() == 2);
			assertEquals(SALE_OPTION, MainActivity.getCurrentPage());
			assertEquals("Invalid credit card number.", ShadowToast.getTextOfLatestToast());

			MainActivity.mDbLastURLInfo.open();
			MainActivity.mDbLastURLInfo.updateRecord(1, new String[] { "WOO-200", ADDRESS });
			MainActivity.mDbLastURLInfo.close();
			app.click(R.id.swipe_icon);
			waitFor(() -> printed().endsWith("\u001bME"));
			// A misread: no FS after the header
			feed("WMSRE");
			waitFor(() -> ShadowToast.shownToastCount() == 3);
			assertEquals(SALE_OPTION, MainActivity.getCurrentPage());
			app.click(R.id.swipe_icon);
			waitFor(() -> printed().endsWith("\u001bME\u001bME"));
			// Header, FS, track 1 ('^' escaped as 7D 7E), FS, track 2, FS and 3 trailing bytes
			feed("WMSR\u001cB4111111111111111^DOE/JOHN}~29121010000000000000\u001c"
					+ "4111111111111111=29121010000000000000\u001c123");
			waitFor(() -> app.view(R.id.txtSwipeAmount) != null);
			assertEquals(SWIPE_PAGE, MainActivity.getCurrentPage());
			assertEquals("4111111111111111", MainActivity.trackData.getCCNumber());
			assertEquals("DOE/JOHN", MainActivity.trackData.getCardHolderName());
			assertEquals("2912", MainActivity.trackData.getExpiryDate());
		} finally {
			end();
		}
	}

	/** The link: a failed connect leaves the connecting screen; a lost one clears isBTConnected. */
	@Test
	public void printerLinkRules() throws Exception {
		start("MPS-100");
		try {
			// The fake device hands out one socket; a closed one fails every connect
			shadowOf(socket).setConnectException(new IOException("refused"));
			socket.close();
			app.click(R.id.swipe_icon);
			assertNotNull(app.view(R.id.lblConnMsg));
			waitFor(() -> app.view(R.id.swipe_icon) != null);
			assertEquals(SALE_OPTION, MainActivity.getCurrentPage());
			assertFalse(MainActivity.isBTConnected);
			assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());

			ShadowBluetoothDevice.reset();
			socket = newSocket();
			app.click(R.id.swipe_icon);
			waitFor(() -> MainActivity.isBTConnected);
			shadowOf(socket).getInputStreamFeeder().close();
			waitFor(() -> !MainActivity.isBTConnected);
			assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
		} finally {
			end();
		}
	}

	/** Signs in, stores the default printer (if named) as DiscoverDevice does, and opens the sale menu (14). */
	private void start(String printer) throws Exception {
		AppRun.bluetoothOn();
		socket = newSocket();
		app = new AppRun();
		app.signInToMenu();
		if (printer != null) {
			MainActivity.mDbLastURLInfo.open();
			MainActivity.mDbLastURLInfo.createRecord(new String[] { printer, ADDRESS });
			MainActivity.mDbLastURLInfo.close();
		}
		app.click(R.id.sale_icon);
		app.waitPage(SALE_OPTION);
	}

	/** Swipes the card on the printer's reader and fills the amount form up to the summary (26). */
	private void swipeSale(int receipt, String email) throws Exception {
		app.click(R.id.swipe_icon);
		waitFor(() -> MainActivity.isBTConnected);
		feed(TRACKS);
		waitFor(() -> app.view(R.id.txtSwipeAmount) != null);
		((Spinner) app.view(R.id.swipeReceiptType)).setSelection(receipt);
		app.idle(100);
		app.type(R.id.txtSwipeAmount, "21.50");
		app.type(R.id.swipeEmail, email);
		app.click(R.id.btnSignature);
		app.waitPage(SWIPE_SIGNATURE_PAGE);
		app.sign();
		waitFor(() -> app.view(R.id.summery_ccnumbertxt) != null);
		assertEquals(TRANSACTION_SUMMARY_PAGE, MainActivity.getCurrentPage());
	}

	/** The fake device's socket, the one the app's connect gets. */
	private BluetoothSocket newSocket() throws Exception {
		return ShadowBluetoothDevice.newInstance(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** The card reader sends the bytes over the link. */
	private void feed(String data) throws Exception {
		shadowOf(socket).getInputStreamFeeder().write(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Everything that reached the printer so far; reads its small buffer empty. */
	private String printed() {
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		try {
			for (int n; (n = sink.available()) > 0;) {
				byte[] b = new byte[n];
				printed.write(b, 0, sink.read(b));
			}
			return printed.toString("ISO-8859-1");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** AppRun.waitFor, draining the printer meanwhile, then a further 100 ms. */
	private void waitFor(BooleanSupplier condition) throws Exception {
		app.waitFor(() -> printed() != null && condition.getAsBoolean());
		app.idle(100);
	}

	/** Ends the activity and lets the reader thread see the link close. */
	private void end() throws Exception {
		app.finish();
		shadowOf(socket).getInputStreamFeeder().close();
	}
}
