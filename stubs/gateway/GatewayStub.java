/*
 * Stand-in for the remote payment gateway that the app posts its XML requests to
 * (MainActivity.BASEURL), for tests and local runs. It listens on 127.0.0.1, keeps everything in
 * memory and answers from what it is sent: operators come from operators.txt beside this file
 * (read from the working directory as stubs/gateway/operators.txt), card approvals spend a
 * per-card open-to-buy of 500.00, and stored transactions answer search, void, refund, reprint
 * and reversal. Run it on its own with: java stubs/gateway/GatewayStub.java <port>
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Start with start(port), point the app at url(), read what it recorded from receipts, reversals
 * and transactions, and stop() at the end. Amounts are integer cents, as on the wire.
 */
public class GatewayStub {

	/** Open-to-buy of every card number, in cents; approvals spend their Amount (tips are not counted). */
	private static final long LIMIT = 50000;

	/** One approved card transaction or refund; state is APPROVED, VOIDED or REVERSED. */
	public static class Txn {
		public String id, externalRef, task, kind, state, card, masked, cardType, auth, time, original, signature;
		public long requested, amount, tip, refunded;
	}

	/** Receipts it was asked to send, each {e-mail, transaction id}. */
	public final List<String[]> receipts = Collections.synchronizedList(new ArrayList<String[]>());
	/** External_Ref_Number of every reversal received. */
	public final List<String> reversals = Collections.synchronizedList(new ArrayList<String>());
	/** Stored transactions by Transaction_ID. */
	public final Map<String, Txn> transactions = new ConcurrentHashMap<String, Txn>();

	/** Seed operators by "merchant|device|operator", each {password, must-change flag}. */
	private final Map<String, String[]> operators = new HashMap<String, String[]>();
	private final Map<String, Long> spent = new HashMap<String, Long>();
	private long seq = System.currentTimeMillis() % 1000000000L;
	private HttpServer server;

	public static GatewayStub start(int port) throws IOException {
		GatewayStub g = new GatewayStub();
		for (String line : Files.readAllLines(Paths.get("stubs/gateway/operators.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 5 && !f[0].startsWith("#"))
				g.operators.put(f[0] + "|" + f[1] + "|" + f[2], new String[] { f[3], f[4] });
		}
		g.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		g.server.createContext("/", g::handle);
		g.server.start();
		return g;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		String body = buf.toString("UTF-8").trim();
		// Reversals come form-encoded as name=<xml>
		if (body.startsWith("name="))
			body = URLDecoder.decode(body.substring(5), "UTF-8");
		int status = 200;
		String reply;
		try {
			Node rq = child(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement(), "TransNox_API_Interface").getFirstChild();
			while (!(rq instanceof Element))
				rq = rq.getNextSibling();
			reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface>"
					+ answer((Element) rq) + "</TransNox_API_Interface></InfoNox_Interface>";
		} catch (Exception e) {
			status = 400;
			reply = "Bad request: " + e;
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml" : "text/plain");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private String answer(Element rq) {
		String name = rq.getTagName();
		if (name.equals("LoginRQ"))
			return "<LoginRS>" + login(rq) + "</LoginRS>";
		if (name.equals("SearchTransactionRQ"))
			return "<SearchTransactionRS>" + search(rq) + "</SearchTransactionRS>";
		if (name.equals("ReceiptRQ")) {
			receipts.add(new String[] { text(rq, "Receipt_Info/Email_ID"), text(rq, "Receipt_Info/Transaction_ID") });
			return "<ReceiptRS>" + status("0000", "Receipt sent") + "</ReceiptRS>";
		}
		if (!name.equals("CardRQ"))
			throw new IllegalArgumentException("unknown request " + name);
		String id = text(rq, "Transaction_Info/Transaction_ID");
		String type = text(rq, "Transaction_Info/Type");
		if ("REVERSAL".equals(text(rq, "Transaction_Info/SubServiceCode")))
			return "<CardRS>" + (id.isEmpty() ? reversal(rq) : voidTxn(rq, id)) + "</CardRS>";
		if ("RETURN".equals(type))
			return "<CardRS>" + refund(rq, id) + "</CardRS>";
		if ("REPRINT".equals(type))
			return "<CardRS>" + reprint(rq, id) + "</CardRS>";
		return "<CardRS>" + card(rq, "SETTLE".equals(type) ? "SALE" : "FORCED".equals(type) ? "FORCED" : "AUTHONLY") + "</CardRS>";
	}

	/** Login, logout (Logout Y) and password change (New_Password present). */
	private String login(Element rq) {
		String[] op = operators.get(text(rq, "Device_Info/Merchant_ID") + "|" + text(rq, "Device_Info/Device_ID")
				+ "|" + text(rq, "Device_Info/Operator"));
		if (op == null)
			return status("7001", "Unknown merchant, device or operator");
		if (!op[0].equals(text(rq, "Device_Info/Password")))
			return status("7002", "Wrong password");
		String newPassword = text(rq, "Device_Info/New_Password");
		if (newPassword != null) {
			op[0] = newPassword;
			op[1] = "N";
			return status("0000", "Password changed");
		}
		if ("Y".equals(text(rq, "Logout")))
			return status("0000", "Logged out");
		if (op[1].equals("Y"))
			return status("7006", "Password must be changed");
		return status("0000", "Login successful");
	}

	/** Sale, auth-only or forced sale: manual, swiped (tracks) or IDTech (hex of the reader's bytes). */
	private String card(Element rq, String kind) {
		String number = text(rq, "Card_Info/Number");
		String expiry = text(rq, "Card_Info/ExpirationDate");
		String tracks = text(rq, "Card_Info/Track2") + "?" + text(rq, "Card_Info/Track1");
		String hex = text(rq, "Card_Info/Encrypted_Card_Data/TrackData");
		if (hex != null) {
			hex = hex.replace(" ", "");
			byte[] raw = new byte[hex.length() / 2];
			for (int i = 0; i < raw.length; i++)
				raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			tracks = new String(raw, StandardCharsets.ISO_8859_1);
		}
		// Track 2 "PAN=YYMM..." or track 1 "PAN^NAME^YYMM..."
		Matcher m = Pattern.compile("(\\d{12,19})=(\\d{4})|(\\d{12,19})\\^[^^]*\\^(\\d{4})").matcher(tracks);
		if (m.find()) {
			if (number == null || number.isEmpty())
				number = m.group(1) != null ? m.group(1) : m.group(3);
			if (expiry == null)
				expiry = "20" + (m.group(2) != null ? m.group(2) : m.group(4));
		}
		if (number == null || !luhn(number))
			return status("1001", "Invalid card number");
		if (expiry == null || expiry.compareTo(new SimpleDateFormat("yyyyMM", Locale.US).format(new Date())) < 0)
			return status("1002", "Card expired");
		long amount = cents(text(rq, "Transaction_Info/Amount"));
		long left = LIMIT - (spent.containsKey(number) ? spent.get(number) : 0);
		if (left <= 0)
			return status("1003", "Declined: no open-to-buy left on this card");
		Txn t = new Txn();
		t.kind = kind;
		t.card = number;
		t.requested = cents(text(rq, "Transaction_Info/Requested_Amount"));
		t.amount = Math.min(amount, left);
		t.tip = t.amount < amount ? 0 : cents(text(rq, "Transaction_Info/Tip"));
		t.signature = text(rq, "Transaction_Info/Signature");
		String task = text(rq, "Transaction_Info/Task_ID");
		String code = t.amount < amount ? "0002" : "0000";
		store(t, rq, task == null || task.isEmpty() ? null : task);
		String typed = text(rq, "Transaction_Info/Host_Ref_Number");
		if (kind.equals("FORCED") && typed != null && !typed.isEmpty())
			t.auth = typed;
		spent.put(number, LIMIT - left + t.amount);
		return reply(t, code, code.equals("0000") ? "Approved" : "Partially approved", kind, rq);
	}

	private String voidTxn(Element rq, String id) {
		Txn t = transactions.get(id);
		if (t == null)
			return status("1004", "Transaction " + id + " not found");
		if (!t.state.equals("APPROVED") || t.refunded > 0)
			return status("1005", "Transaction " + id + " cannot be voided: " + (t.refunded > 0 ? "refunded" : t.state));
		cancel(t, "VOIDED");
		StringBuilder sb = new StringBuilder(status("0000", "Approved", t));
		sb.append("<Transaction_Info>").append(el("Transaction_ID", t.id)).append(el("Time_Stamp", now()))
				.append(el("Requested_Amount", text(rq, "Transaction_Info/Requested_Amount"))).append(el("Amount", "0"))
				.append(el("Tip", "0")).append(el("Task_ID", t.task)).append(el("Host_Ref_Number", t.auth))
				.append("</Transaction_Info>");
		return sb.append(cardInfo(t)).append(receipt(t, "VOID", rq)).toString();
	}

	private String refund(Element rq, String id) {
		Txn o = transactions.get(id);
		if (o == null)
			return status("1004", "Transaction " + id + " not found");
		if (!o.state.equals("APPROVED") || o.kind.equals("REFUND"))
			return status("1005", "Transaction " + id + " cannot be refunded: " + (o.kind.equals("REFUND") ? "a refund" : o.state));
		long amount = cents(text(rq, "Transaction_Info/Amount"));
		if (amount <= 0 || amount > o.amount - o.refunded)
			return status("1006", "Refund must be more than 0 and at most " + dollars(o.amount - o.refunded));
		Txn t = new Txn();
		t.kind = "REFUND";
		t.original = o.id;
		t.card = o.card;
		t.requested = cents(text(rq, "Transaction_Info/Requested_Amount"));
		t.amount = amount;
		store(t, rq, null);
		o.refunded += amount;
		return reply(t, "0000", "Approved", "REFUND", rq);
	}

	private String reprint(Element rq, String id) {
		Txn t = transactions.get(id);
		if (t == null)
			return status("1004", "Transaction " + id + " not found");
		StringBuilder sb = new StringBuilder(status("0000", "Approved", t));
		sb.append("<Transaction_Info>").append(el("Transaction_ID", t.id)).append(el("Time_Stamp", t.time))
				.append(el("Task_ID", t.task)).append(el("Host_Ref_Number", t.auth)).append("</Transaction_Info>");
		return sb.append(cardInfo(t)).append(receipt(t, t.kind, rq)).toString();
	}

	/** Cancels the transaction with that External_Ref_Number, if it is still approved. */
	private String reversal(Element rq) {
		String ext = text(rq, "Transaction_Info/External_Ref_Number");
		reversals.add(ext);
		for (Txn t : transactions.values())
			if (t.externalRef.equals(ext) && t.state.equals("APPROVED")) {
				cancel(t, "REVERSED");
				return status("0000", "Reversed");
			}
		return status("1004", "No approved transaction with External_Ref_Number " + ext);
	}

	private String search(Element rq) {
		String id = text(rq, "Transaction_Info/Transaction_ID");
		Txn t = transactions.get(id);
		if (t == null)
			return status("1004", "Transaction " + id + " not found");
		StringBuilder sb = new StringBuilder(status("0000", "Approved", t));
		sb.append("<Transaction_Info>").append(el("Type", wireType(t.kind))).append(el("Transaction_ID", t.id))
				.append(el("Time_Stamp", t.time)).append(el("Requested_Amount", "" + t.requested))
				.append(el("Amount", "" + t.amount)).append(el("Tip", "" + t.tip)).append(el("Task_ID", t.task))
				.append(el("Host_Ref_Number", t.auth)).append("</Transaction_Info>");
		return sb.append(cardInfo(t)).toString();
	}

	/** Gives new ids, auth code, time and the masked card to t, and keeps it. */
	private void store(Txn t, Element rq, String task) {
		t.id = "" + (++seq);
		t.task = task != null ? task : "" + (++seq);
		t.auth = "A" + (100000 + seq % 100000);
		t.externalRef = text(rq, "Transaction_Info/External_Ref_Number");
		t.time = now();
		t.state = "APPROVED";
		t.cardType = cardType(t.card);
		t.masked = t.card.length() < 4 ? t.card : t.card.substring(t.card.length() - 4);
		while (t.masked.length() < t.card.length())
			t.masked = "X" + t.masked;
		transactions.put(t.id, t);
	}

	/** Undoes t: a sale gives back its open-to-buy, a refund its amount to the refundable rest. */
	private void cancel(Txn t, String state) {
		t.state = state;
		if (t.kind.equals("REFUND"))
			transactions.get(t.original).refunded -= t.amount;
		else
			spent.put(t.card, spent.get(t.card) - t.amount);
	}

	/** Reply to an approved sale, auth-only, forced sale or refund. */
	private String reply(Txn t, String code, String message, String label, Element rq) {
		StringBuilder sb = new StringBuilder(status(code, message, t));
		sb.append("<Transaction_Info>").append(el("Type", wireType(t.kind))).append(el("Transaction_ID", t.id))
				.append(el("Task_ID", t.task)).append(el("Time_Stamp", t.time))
				.append(el("Requested_Amount", "" + t.requested)).append(el("Amount", "" + t.amount))
				.append(el("Tip", "" + t.tip)).append(el("External_Ref_Number", t.externalRef))
				.append(el("Host_Ref_Number", t.auth)).append("</Transaction_Info>");
		return sb.append(cardInfo(t)).append(receipt(t, label, rq)).toString();
	}

	/** The three receipt copies, lines joined by the two characters \n. */
	private String receipt(Txn t, String label, Element rq) {
		String lines = " MERCHANT " + text(rq, "Device_Info/Merchant_ID") + " \\nDEVICE " + text(rq, "Device_Info/Device_ID")
				+ "\\n" + t.time + "\\nOPERATOR ID : " + text(rq, "Device_Info/Operator")
				+ "\\n        CREDIT - " + label + "        \\nCARD # : " + t.masked + "\\nCARD TYPE : " + t.cardType
				+ "\\nREF # : " + t.id + "\\nAUTH CODE : " + t.auth + "\\nSubtotal: $" + dollars(t.amount)
				+ "\\nTip: $" + dollars(t.tip) + "\\nTotal: $" + dollars(t.amount + t.tip)
				+ "\\n" + (t.amount < t.requested && !t.kind.equals("REFUND") ? "PARTIALLY APPROVED" : "APPROVED");
		return "<Receipt><Line Type=\"CustomerCopy\">" + esc(lines + "\\nCUSTOMER COPY") + "</Line>"
				+ "<Line Type=\"MerchantCopy\">" + esc(lines + "\\n\\nSIGNATURE ______________\\nMERCHANT COPY") + "</Line>"
				+ "<Line Type=\"EmailCopy\">" + esc(lines) + "</Line></Receipt>";
	}

	private static String cardInfo(Txn t) {
		return "<Card_Info>" + el("Type", t.cardType) + el("Number", t.masked) + "</Card_Info>";
	}

	private static String status(String code, String message) {
		return "<Status>" + el("Code", code) + el("Message", message) + "</Status>";
	}

	private static String status(String code, String message, Txn t) {
		return "<Status>" + el("Code", code) + el("Message", message) + el("Auth_Code", t.auth)
				+ el("Reference_Number", t.id) + "</Status>";
	}

	private static String wireType(String kind) {
		return kind.equals("SALE") ? "SETTLE" : kind.equals("REFUND") ? "RETURN" : kind.equals("FORCED") ? "FORCED" : "";
	}

	/** V, M, R, I, X or J by the card number's prefix, as the app's CreditCard reads them. */
	private static String cardType(String n) {
		if (n.startsWith("34") || n.startsWith("37"))
			return "X";
		if (n.startsWith("36") || n.startsWith("38") || n.matches("30[0-5].*"))
			return "I";
		if (n.startsWith("6011"))
			return "R";
		if (n.startsWith("35") || n.startsWith("2131") || n.startsWith("1800"))
			return "J";
		if (n.matches("5[1-5].*"))
			return "M";
		return n.startsWith("4") ? "V" : "";
	}

	private static boolean luhn(String n) {
		if (!n.matches("\\d{12,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int d = n.charAt(n.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	/** Text of the element at a path of child names under e (trimmed), or null when it is absent. */
	private static String text(Element e, String path) {
		Node n = e;
		for (String name : path.split("/")) {
			n = child(n, name);
			if (n == null)
				return null;
		}
		return n.getTextContent().trim();
	}

	private static Node child(Node parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				return n;
		return null;
	}

	/** Cents from the wire ("2150" or "2150.0"); empty or absent is 0. */
	private static long cents(String s) {
		return s == null || s.isEmpty() ? 0 : Math.round(Double.parseDouble(s));
	}

	private static String dollars(long cents) {
		return cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100;
	}

	private static String now() {
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date());
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value == null ? "" : value) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
