/*
 * Names short string codes as constants; as interface fields they are implicitly public, static
 * and final, and any implementing class can use them unqualified. Every value in the interface is
 * distinct.
 */
package com.renvilia.mpa.app;

public interface KeyConstants {	
	//Keys
	public static final String USERNAME = "UNAME";
	public static final String PASSWORD = "PWD";
	public static final String CHANGEPASS = "CPWD";	
	public static final String PROCMID = "PMID";
	public static final String PROCTID = "PTID";			
	public static final String TASKID = "TASKID";
	public static final String SUBSERVICECODE = "SUBSERVCODE";
	public static final String TRANSACTIONTYPE = "TRANSTYPE";
	public static final String ACTUALTRANSACTIONTYPE = "ACTTRANSTYPE";
	public static final String TRANSACTIONMODE = "TRANSMODE";
	public static final String TRANSACTIONAMOUNT = "TRANSAMT";
	public static final String ACTUALTRANSACTEDAMOUNT = "ACTTRANSAMT";
	public static final String CCNUMBER = "CNUMBER";
	public static final String CVV2 = "CVV";
	public static final String CVV2AVAILABILTY = "CVVAVL";
	public static final String EXPIRTYDATE = "CEXDATE";	
	public static final String CARDHOLDERNAME = "CNAME";//Cardholder name
	public static final String ORIGINALTRANSACTIONID = "ORGTRANSID";
	public static final String AUTHCODE = "ACODE";
	public static final String PAYMATETRANSACTIONID = "TRANSID";
	public static final String TIPS = "TIP";
	public static final String ZIPCODE = "ZIPCD";
	public static final String RESPONCECODE = "RCODE";
	public static final String CONFMESSAGE = "CONMSG";
	public static final String HOSTREFNO = "HREFNO";	
	/**
	 * These are the same six codes that GetInfoResult.fillData maps to card names.
	 */
	public static final String CARDTYPE = "CTYPE";	//only for card : V,M,R,I,X,J
	public static final String TRACK1 = "TRK1";
	public static final String TRACK2 = "TRK2";
	public static final String REFERENCENO = "REFNO";
	public static final String EMAIL = "EMAIL";				
	/**
	 * AMOUNT ("AMT") is a separate key from TRANSACTIONAMOUNT ("TRANSAMT") and
	 * ACTUALTRANSACTEDAMOUNT ("ACTTRANSAMT").
	 */
	public static final String AMOUNT = "AMT";				
	public static final String RECEIPTTYPE = "RECTYPE";
	public static final String TRANSACTIONTIMEMILI="TRANSTM";
	public static final String LOGIN = "LOGIN";				
	public static final String MERCHANTID="MID";
	public static final String TERMINALID="TID";
	public static final String TIMESTAMP="TSTAMP";
	public static final String SEQUENCENO="SEQNO";

}
