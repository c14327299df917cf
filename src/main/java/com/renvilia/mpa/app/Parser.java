package com.renvilia.mpa.app;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a gateway reply (LoginRS, CardRS or SearchTransactionRS) into MainActivity.bean and the
 * receipt copies, then stores an approved sale or refund in MainActivity.mDbTransIDsInfo.
 */
public class Parser {
	
	private StringBuffer path;
	private StringBuffer text;
	private String lineType;
	private boolean isCardRS;
	
	/**
	 * Never throws. The response code and message are set to "" first; a reply that cannot be read
	 * leaves the code "", which every caller treats as a decline. Empty elements leave the bean as
	 * it is, and Device_Info and the transaction type are never copied.
	 */
	public void parse(InputStream is) {
		RequestBean bean = MainActivity.bean;
		// On "0002" the sale menu offers the balance plus the tip that was asked for.
		String requestedTip = bean.getRb_Tips();
		bean.setRb_ResponceCode("");
		bean.setRb_confMessage("");
		path = new StringBuffer();
		text = new StringBuffer();
		isCardRS = false;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(is, new ReplyHandler());
		} catch (Exception e) {
			bean.setRb_ResponceCode("");
			MainActivity.showLog("Error in Parser parse ::" + e.toString());
			return;
		}
		if (bean.getRb_ResponceCode().equals("0002")) {
			bean.setRb_RequestedTip(requestedTip);
		}
		if (isCardRS) {
			saveTransaction(bean);
		}
	}
	
	/**
	 * Adds "ID#TASK##AMOUNT#DATE#TYPE#MILLIS" for a CardRS "0000" or "0002" of SALE, AUTHONLY or
	 * FORCED_AUTH and a "0000" of REFUND. The list pages, the partial-approval cancel and the purge
	 * split it with TrackData.split; field 2 is read by none of them and stays empty.
	 */
	private void saveTransaction(RequestBean bean) {
		String code = bean.getRb_ResponceCode();
		String type = bean.getRb_transactionType();
		boolean isSale = type.equals("SALE") || type.equals("AUTHONLY") || type.equals("FORCED_AUTH");
		if (!(code.equals("0000") && (isSale || type.equals("REFUND")))
				&& !(code.equals("0002") && isSale)) {
			return;
		}
		// A partial approval records the approved part; otherwise the amount sent. A refund reply
		// may carry Amount 0.
		String amount = bean.getRb_actualTransactedAmount();
		if (code.equals("0002")) {
			amount = bean.getRb_amount();
		}
		// The list pages fail on an empty task ID in the newest record.
		String taskID = bean.getRb_TaskID();
		if (taskID.equals("")) {
			taskID = bean.getRb_renviLiaTransID();
		}
		// Empty only for the IDTech sale, whose request does not set it.
		String millis = bean.getRb_TransactionTimeMilli();
		if (millis.equals("")) {
			millis = "" + System.currentTimeMillis();
		}
		try {
			MainActivity.mDbTransIDsInfo.open();
			MainActivity.mDbTransIDsInfo.createRecord(new String[] { bean.getRb_renviLiaTransID() + "#"
					+ taskID + "##" + amount + "#" + bean.getRb_Timestamp() + "#" + type + "#" + millis });
			MainActivity.mDbTransIDsInfo.close();
		} catch (Exception e) {
			MainActivity.showLog("Error in Parser saveTransaction ::" + e.toString());
		}
	}
	
	/**
	 * Cents on the wire, integer or float text ("2150" or "2150.0"), to dollar text such as
	 * "21.50", always with '.'.
	 */
	private static String toDollars(String cents) {
		return new BigDecimal(cents).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
	
	private class ReplyHandler extends DefaultHandler {
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			path.append('/').append(qName);
			text.setLength(0);
			if (qName.equals("CardRS")) {
				// A card reply without receipt lines must not leave the last receipt to print.
				isCardRS = true;
				MainActivity.customerCopy = "";
				MainActivity.merchantCopy = "";
				MainActivity.emailCopy = "";
			}
			if (path.toString().endsWith("/Receipt/Line")) {
				lineType = attributes.getValue("Type");
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			String p = path.toString();
			String value = text.toString();
			path.setLength(path.lastIndexOf("/"));
			text.setLength(0);
			if (value.equals("")) {
				return;
			}
			RequestBean bean = MainActivity.bean;
			if (p.endsWith("/Status/Code")) {
				bean.setRb_ResponceCode(value);
			} else if (p.endsWith("/Status/Message")) {
				bean.setRb_confMessage(value);
			} else if (p.endsWith("/Status/Auth_Code")) {
				bean.setRb_authCode(value);
			} else if (p.endsWith("/Transaction_Info/Transaction_ID")) {
				bean.setRb_renviLiaTransID(value);
			} else if (p.endsWith("/Transaction_Info/Task_ID")) {
				bean.setRb_TaskID(value);
			} else if (p.endsWith("/Transaction_Info/Time_Stamp")) {
				bean.setRb_Timestamp(value);
			} else if (p.endsWith("/Transaction_Info/Host_Ref_Number")) {
				bean.setRb_hostRefNumber(value);
			} else if (p.endsWith("/Transaction_Info/Amount")) {
				bean.setRb_amount(toDollars(value));
			} else if (p.endsWith("/Transaction_Info/Requested_Amount")) {
				bean.setRb_transactionAmount(toDollars(value));
			} else if (p.endsWith("/Transaction_Info/Tip")) {
				bean.setRb_Tips(toDollars(value));
			} else if (p.endsWith("/Card_Info/Number")) {
				bean.setRb_CCNumber(value);
			} else if (p.endsWith("/Card_Info/Type")) {
				bean.setRb_cardType(value);
			} else if (p.endsWith("/Receipt/Line")) {
				if ("CustomerCopy".equals(lineType)) {
					MainActivity.customerCopy = value;
				} else if ("MerchantCopy".equals(lineType)) {
					MainActivity.merchantCopy = value;
				} else if ("EmailCopy".equals(lineType)) {
					MainActivity.emailCopy = value;
				}
			}
		}
	}
}
