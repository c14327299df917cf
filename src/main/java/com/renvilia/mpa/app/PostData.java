package com.renvilia.mpa.app;

import com.renvilia.mpa.utils.Base64;
import com.renvilia.mpa.utils.TrackData;

import android.text.TextUtils;

import java.util.Calendar;

/**
 * Builds the XML request strings sent to the payment server.
 */
public class PostData {

	/**
	 * Activity handed to the constructor. This class uses it only to reach its external-ID
	 * database helper in generateExternalTransID and its emailCopy text in createEmailRequest. All
	 * request fields come from the static MainActivity.bean instead.
	 */
	private MainActivity 	 objMobilePass						= null;	

	/**
	 * Shared output of every create method, not only sales. Each builder assigns it and returns
	 * it, so a second build on the same instance replaces the first. A builder whose branches all
	 * miss, as the encrypted-track builder at the end does for types other than SALE and AUTHONLY,
	 * returns whatever the previous call left here, or null on a fresh instance.
	 */
	private String  strSaleRequest;

	/**
	 * Layout selectors compared against XMLTYPE in the getters and builders. XMLTYPE is private
	 * and is set only by its own initialiser, so that initialiser is the single switch between the
	 * NEW and OLD template sets.
	 */
	private final int OLD = 0;
	/**
	 * XMLTYPE starts with this value, so as the class stands every XMLTYPE test in
	 * getLogCondition, getExpiryDate and the builders takes its NEW side.
	 */
	private final int NEW = 1;
	/**
	 * Selects which XML layout the requests use (NEW or OLD).
	 */
	private int XMLTYPE = NEW;

	/**
	 * 
	 * @param obj
	 */
	public PostData(MainActivity obj)
	{
		// Only the activity reference is stored. XMLTYPE and strSaleRequest keep their field
		// initialisers, and the bean is not captured here, so each builder sees the bean's
		// contents at call time rather than at construction.
		this.objMobilePass = obj;
	}

	/**
	 * External Transaction Id
	 */
	public String generateExternalTransID() 
	{
		// Derives an id from the wall clock and records it before returning it. Every card request
		// that embeds this call therefore leaves one row in the external-ID table, whether or not
		// the request is later sent.
		String  strNewExternalTransID ;
		// Current epoch milliseconds as a decimal string, normally thirteen digits long.
		strNewExternalTransID = ""+System.currentTimeMillis();
		// Drops the first five characters and keeps the rest, leading zeros included; for example
		// 9876543210123 becomes the eight-character id 43210123. Two calls within the same
		// millisecond produce the same id.
		strNewExternalTransID = strNewExternalTransID.substring(5,(strNewExternalTransID.length()));
		// The record is written between an open and a close of the activity's helper, so each id
		// costs exactly one open, insert and close, and the helper is not left open between
		// requests.
		objMobilePass.mDbExternalIDInfo.open();
		// Stores a single field made of the new id, a # separator and the literal false.
		objMobilePass.mDbExternalIDInfo.createRecord(new String[]{strNewExternalTransID+"#false"});
		objMobilePass.mDbExternalIDInfo.close();
		// The same id that was stored is returned, so the caller embeds exactly the value recorded
		// in the table.
		return strNewExternalTransID;
	}

	/**
	 * @return the typed value with its XML markup characters escaped, to go in as element text
	 */
	private static String escape(String value)
	{
		// String.valueOf turns a null argument into the text null before encoding, so a missing
		// bean value appears as that word in the element instead of throwing. htmlEncode then
		// replaces characters such as < > & and quotes with entity references, so the value stays
		// element text.
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Returns the unique id of the terminal; always empty.
	 * @return
	 */
	public String getIMEI()
	{
		// Every request that has a Unique_ID element therefore sends it empty.
		return "";
	}
	/**
	 * This function is to generate the Version string
	 * @return Version string
	 */
	public String getVersion()
	{
		// Built only from two literals; no device or bean state is read, so every request carries
		// the same Version text.
		String 				strVersion 				= "110";
		// Prefix part, including the |G marker, that comes first in the result.
		String 				strMPMVersion 			= "000659"+"|G";

		// Prefix first, then the version, giving 000659|G110 for the literals above.
		strVersion 		= strMPMVersion+strVersion;

		return strVersion;
	}

	/**
	 * @return String indicating logout condition
	 */
	public String getLogCondition ()
	{
		String 		strLogout 	= "";
		// The empty initial value is replaced at once by the bean's login flag, which is then
		// defaulted according to XMLTYPE.
		strLogout 				= MainActivity.bean.getRb_Login();
		// Under NEW a missing flag, null or empty, becomes N; any other text passes through
		// unchanged.
		if(XMLTYPE == NEW)
		{
			if(strLogout == null || strLogout.equals(""))
				strLogout 	= "N";
		}
		else if(XMLTYPE == OLD)
		{
			// Under OLD only null is replaced, with empty text, so an empty flag stays empty and
			// the Logout element is sent blank.
			if(strLogout == null)  
				strLogout 	= "";
		}

		return strLogout;
	}

	/**
	 * @return String indicating the mode of transaction
	 */
	public String getMode()
	{
		String 			mode 		= "";
		// Text for the Card_Info Entry_Mode element. Null or empty falls back to MANUAL, and any
		// other bean text is sent unchanged.
		mode 					= MainActivity.bean.getRb_transactionMode();
		if(mode == null || mode.equals(""))
			mode 	= "MANUAL";
		return mode;
	}

	/**
	 * @return String indicating actual transacted amount
	 */
	private String getAmount()
	{
		// Returns the Amount element in cents. A type other than the six handled below leaves amt
		// empty, and Double.parseDouble then throws NumberFormatException, which aborts the
		// request build.
		String 				amt 			= "";
		// Runs on every call, before the type is checked: the bean's actual transacted amount is
		// set to its raw amount, so each card builder that emits Amount also updates the bean.
		MainActivity.bean.setRb_actualTransactedAmount(MainActivity.bean.getRb_amount());
		// Sale, auth-only and forced auth send the entered amount, changed only by the cents
		// conversion below. A null transaction type throws NullPointerException here.
		if(MainActivity.bean.getRb_transactionType().equals("SALE")||MainActivity.bean.getRb_transactionType().equals("AUTHONLY")||MainActivity.bean.getRb_transactionType().equals("FORCED_AUTH"))
		{
			amt 	= MainActivity.bean.getRb_amount();
		}
		else if(MainActivity.bean.getRb_transactionType().equals("VOID"))
		{
			// Void sends the difference between the transaction amount and the entered amount,
			// computed in float; 25.00 minus 5.00 gives 20.0, which becomes 2000 below. An empty
			// or null string in either operand throws.
			float value 	= Float.parseFloat(MainActivity.bean.getRb_transactionAmount()) - Float.parseFloat(MainActivity.bean.getRb_amount());
			amt 			= Float.toString(value);
		}
		else if(MainActivity.bean.getRb_transactionType().equals("REFUND")||MainActivity.bean.getRb_transactionType().equals("SETTLE"))
		{
			// Refund and settle use the entered amount, exactly as a sale does.
			amt 	= MainActivity.bean.getRb_amount();
		}
		// Converts dollars to cents with Math.round, which rounds half up and absorbs binary
		// fractions, so 12.34 times 100 ends up as 1234. The long result is cast to int, so
		// amounts above 21474836.47 wrap.
		int int_amt 			= (int) Math.round(Double.parseDouble(amt)*100);
		amt 					= Integer.toString(int_amt);
		return amt;
	}

	/**
	 * @return String indicating Tips
	 */
	private String getTips()
	{
		// Tip in cents for the Tip element, or empty text when no tip is set. A null tip value
		// throws NullPointerException on the equals check below.
		String 				tips 			= "";
		double 				dbl_tips 		= 0.0;
		int 				int_tips 		= 0;
		// Only a non-empty tip is parsed. An empty tip leaves the returned text empty, so the
		// element is sent blank rather than 0.
		if(!MainActivity.bean.getRb_Tips().equals(""))
		{
			dbl_tips 	= Double.parseDouble(MainActivity.bean.getRb_Tips());
			// For VOID, subtracting the value from itself leaves 0, so a voided transaction that
			// has a tip sends 0.
			if(MainActivity.bean.getRb_transactionType().equals("VOID"))
				dbl_tips -=dbl_tips;
			// REFUND also forces 0. Because the non-empty check above still passed, the element
			// reads 0, not blank.
			if(MainActivity.bean.getRb_transactionType().equals("REFUND"))
				dbl_tips 	=0.0;
			// Uses the same rounding to cents as getAmount, so 2.50 becomes 250.
			int_tips 	= (int) Math.round(dbl_tips*100);
			tips 		= Integer.toString(int_tips);
		}
		return tips;
	}

	/**
	 * @return String indicating requested amount
	 */
	private String getRequestedAmount()
	{
		// Returns Requested_Amount in cents. It works from the transaction amount, whereas
		// getAmount works from the entered amount. A type outside the six listed leaves amt empty,
		// and the parsing below throws NumberFormatException.
		String 				amt 			= "";
		float 				trans_amt 		= 0f;
		float 				tips 			= 0f;

		// Sale, auth-only and forced auth request the transaction amount as stored.
		if( MainActivity.bean.getRb_transactionType().equals("SALE")||MainActivity.bean.getRb_transactionType().equals("AUTHONLY")||MainActivity.bean.getRb_transactionType().equals("FORCED_AUTH"))
		{
			amt 		= MainActivity.bean.getRb_transactionAmount();
		}
		else if(MainActivity.bean.getRb_transactionType().equals("VOID"))
		{
			// Void requests the transaction amount plus the tip. Each part is read as text first,
			// so an empty value counts as 0 instead of failing, but a null value throws on the
			// equals calls.
			String strTranAmt 		= MainActivity.bean.getRb_transactionAmount();
			String strTips 			= MainActivity.bean.getRb_Tips();

			if(!strTranAmt.equals(""))
			{
				trans_amt 			= Float.parseFloat(MainActivity.bean.getRb_transactionAmount());
			}
			if(!strTips.equals(""))
			{
				tips 				= Float.parseFloat(MainActivity.bean.getRb_Tips());
			}
			// Sums in float: 20.00 plus 3.00 is 23.0, which gives 2300 after conversion. With both
			// parts empty the text is 0.0 and the result is 0.
			trans_amt 	+=tips;
			amt 		= trans_amt+"";
		}
		else if(MainActivity.bean.getRb_transactionType().equals("REFUND"))
		{
			// Refund requests the transaction amount as stored.
			amt 			= MainActivity.bean.getRb_transactionAmount();
		}
		else if(MainActivity.bean.getRb_transactionType().equals("SETTLE"))
		{
			// Settle also requests the transaction amount as stored.
			amt 			= MainActivity.bean.getRb_transactionAmount();
		}
		// Uses the same half-up rounding to whole cents and the same int cast as getAmount.
		int int_req_amount 			= (int) Math.round(Double.parseDouble(amt)*100);
		amt 						= Integer.toString(int_req_amount);
		return amt;
	}

	/**
	 * @return String indicating CCNo
	 */
	private String getCCNo()
	{
		String 				CCNo 			= "";
		// Card number for the Number element. Null becomes empty, so the element is sent blank
		// instead of containing the word null.
		if(MainActivity.bean.getRb_CCNumber() != null)	
			CCNo 			= MainActivity.bean.getRb_CCNumber();
		return CCNo;
	}

	/**
	 * @return String indicating track1 data
	 */
	private String getTrack1()
	{
		// The getters from here to getHostRefNo share one pattern: read one bean field and replace
		// null with empty text. Without that, string concatenation would write the word null into
		// the element.
		String 				track1 			= "";
		track1 					= MainActivity.bean.getRb_Track1();
		if(track1 == null)
			track1 		= "";
		return track1;
	}

	/**
	 * @return String indicating track2 data
	 */
	private String getTrack2()
	{
		String 				track2 			= "";
		// Second track, with the same null-to-empty rule; the card templates place it right after
		// CVV2 in Card_Info.
		track2 					= MainActivity.bean.getRb_Track2();
		if(track2 == null)
			track2 		= "";
		return track2;
	}
	/**
	 * @return String indicating encrypted track data
	 */
	private String getEncryptedTrackData()
	{
		String 				track 			= "";
		// Encrypted track text, read only by the encrypted-track builder at the end, where it
		// fills the TrackData element.
		track 					= MainActivity.bean.getRb_encryptedTrackData();
		if(track == null)
			track 		= "";
		return track;
	}

	/**
	 * @return String indicating CCHolder Name
	 */
	private String getCCHolderName()
	{
		String 				ccName 			= "";

		// Cardholder name, with null turned into empty text.
		ccName 					= MainActivity.bean.getRb_cardHolderName();
		if(ccName == null)
			ccName 		= "";
		return ccName;
	}

	/**
	 * @return String indicating CVV2 Availablility
	 */
	private String getCVV2Availability()
	{
		String 				cc2Availablility 			= "";

		// CVV2 availability falls back to NOT_PROVIDED when null or empty. The NEW reprint request
		// also sends this value, even though it carries no card number.
		cc2Availablility 		= MainActivity.bean.getRb_CVV2Availability();
		if(cc2Availablility == null || cc2Availablility.equals(""))
			cc2Availablility 		= "NOT_PROVIDED";

		return cc2Availablility;
	}

	/**
	 * @return String indicating CVV2
	 */
	private String getCVV2()
	{
		String 				cc2 			= "";

		// CVV2 value, with null becoming empty so the CVV2 element is sent blank.
		cc2 					= MainActivity.bean.getRb_CVV2();
		if(cc2 == null)
			cc2 		= "";
		return cc2;
	}

	/**
	 * @return String indicating expiry date
	 */
	private String getExpiryDate()
	{
		String 				expiry 			= "";

		// Expiry text whose defaulting also drives which template the card builders choose.
		expiry 					= MainActivity.bean.getRb_expiryDate();
		// Under NEW a null or empty expiry becomes NOT. The sale, auth-only, refund, search and
		// encrypted-track builders compare against that literal to pick the template without an
		// ExpirationDate element, and a bean expiry that is literally NOT is treated the same way.
		if (XMLTYPE == NEW)
		{
			if(expiry == null || expiry.equals(""))
				expiry 		= "NOT";
		}
		else if (XMLTYPE == OLD)
		{
			// Under OLD null becomes empty text and no sentinel is produced, so a comparison with
			// NOT can match only a bean value that is itself NOT.
			if(expiry == null)
				expiry 		= "";
		}

		return expiry;
	}

	/**
	 * @return String indicating credit card type
	 */
	private String getCardType()
	{
		String 				ccType 			= "";

		// Card type for the Card_Info Type element, with null becoming empty.
		ccType 					= MainActivity.bean.getRb_cardType();
		if(ccType == null)
			ccType 		= "";
		return ccType;
	}

	/**
	 * @return String indicating taskID
	 */
	public String getTaskID()
	{
		String 				taskID 			= "";
		// Task id for the Task_ID element of card requests, with null becoming empty. It is
		// public, so other callers get the same default.
		taskID 					= MainActivity.bean.getRb_TaskID();
		if(taskID == null)
			taskID 		= "";
		return taskID;
	}

	/**
	 * @return String indicating transactionID
	 */
	public String getTransactionID()
	{
		String 				transactionID 			= "";
		// Transaction id, with null becoming empty. The card, search, reprint and receipt requests
		// all fill Transaction_ID from here.
		transactionID 			= MainActivity.bean.getRb_renviLiaTransID();
		if(transactionID == null)
			transactionID 		= "";
		return transactionID;
	}

	/**
	 * @return String indicating the sub service code
	 */
	public String getSubService()
	{
		String 				ssType 			= "";
		// Maps the bean's transaction type to the SubServiceCode element. SALE, AUTHONLY,
		// FORCED_AUTH, REFUND and SETTLE become AUTH, VOID becomes REVERSAL, null becomes empty,
		// and any other text passes through unchanged.
		ssType 					= MainActivity.bean.getRb_transactionType();
		if(ssType == null)
			ssType 		= "";
		else if(ssType.equals("SALE"))
			ssType 		= "AUTH";
		else if(ssType.equals("AUTHONLY"))	/* For Authonly AND Forced auth SubServiceCode=AUTH */
			ssType 		= "AUTH";
		else if(ssType.equals("FORCED_AUTH"))
			ssType 		= "AUTH";
		else if(ssType.equals("VOID"))
			ssType 		= "REVERSAL";
		else if(ssType.equals("REFUND"))
		{
			// REFUND maps to AUTH, not to a reversal; the refund itself is signalled by the Type
			// element, which getTransactionType sets to RETURN.
			ssType 		= "AUTH";
		}
		else if(ssType.equals("SETTLE"))
		{
			// SETTLE also maps to AUTH, and getTransactionType gives it the Type SETTLE.
			ssType 		= "AUTH";
		}

		return ssType;
	}

	/**
	 * @return String indicating the transaction type
	 */
	public String getTransactionType()
	{
		String 				tranType 			= "";
		// Maps the transaction type to the Type element. SALE and SETTLE become SETTLE, REFUND
		// becomes RETURN and FORCED_AUTH becomes FORCED. AUTHONLY, VOID and null become empty, and
		// unknown text passes through. A SALE request therefore carries SubServiceCode AUTH
		// together with Type SETTLE.
		tranType 				= MainActivity.bean.getRb_transactionType();
		if(tranType == null)
			tranType 		= "";
		else if(tranType.equals("SALE"))
			tranType 		= "SETTLE";
		else if(tranType.equals("AUTHONLY"))
			tranType 		= "";
		else if(tranType.equals("VOID"))
			tranType 		= "";
		else if(tranType.equals("REFUND"))
			tranType 		= "RETURN";
		else if(tranType.equals("SETTLE"))
			tranType 		= "SETTLE";
		else if(tranType.equals("FORCED_AUTH"))
			tranType 		= "FORCED";

		// Under NEW the auth-only and void templates leave out the Type element, so the empty
		// mapping for AUTHONLY and VOID reaches the server only through the OLD sale template,
		// which includes Type for every transaction type.
		return tranType;
	}

	/**
	 * This method checks and returns the hostRefNo string for the inet XML request.
	 * 
	 * @return hostRefNo string for the inet XML request
	 */
	public String getHostRefNo()
	{
		String 				hostRefNo = "";

		// Host reference number, with null becoming empty. Only the card requests fill it; the
		// search, reprint and reversal requests send the element blank.
		hostRefNo 				= MainActivity.bean.getRb_hostRefNumber();
		if (hostRefNo == null)
			hostRefNo = "";
		return hostRefNo;
	}

	/**
	 * Billing zip code with its hyphen removed. Null becomes empty. Text containing a hyphen is
	 * passed to TrackData.split, and elements 0 and 1 of the result are joined, so 12345-6789
	 * becomes 123456789 when the split yields those two parts. Any further element is not
	 * included, and index 1 must exist.
	 */
	public String getZipcode()
	{
		String[]	strSplitZipCode			= null;
		String 		strZipCode				= "";

		strZipCode 						=	MainActivity.bean.getRb_Zipcode();
		if (strZipCode == null)
			strZipCode = "";
		// The indexOf guard keeps text without a hyphen as it is, so 12345 is sent unchanged.
		if(strZipCode.indexOf("-") != -1)
		{
			strSplitZipCode	=	TrackData.split('-', strZipCode);

			strZipCode 		=	strSplitZipCode[0] + strSplitZipCode[1];
		}
		return strZipCode;
	}

	/**
	 * Always returns US. The bean is not read, and the empty check leaves the literal as it is.
	 */
	public String getCountryCode()
	{
		String 				countryCode 		= "US";
		if(countryCode == null || countryCode.equals(""))
			countryCode 		= "";
		return countryCode;
	}


	/**
	 * Always returns USD, in the same way as getCountryCode.
	 */
	public String getCurrencyCode()
	{
		String 				currencyCode 			= "USD";

		if(currencyCode == null || currencyCode.equals(""))
			currencyCode 		= "";
		return currencyCode;
	}

	/**
	 * Local timestamp for Time_Stamp, assembled as month/day/year hour:minute:second and passed to
	 * MainActivity.getFormatedDateTime for final formatting. A null result from that call is
	 * replaced by NA.
	 */
	public String getDateTime()
	{
		String 				strDateTime 			= "";
		
		Calendar 			date 					= Calendar.getInstance();
		int 				curYear 				= date.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added; month index 2 becomes 3.
		int 				curMonth 				= date.get(Calendar.MONTH) + 1;
		int 				curDate 				= date.get(Calendar.DATE);
		int 				curHours 				= date.get(Calendar.HOUR_OF_DAY);
		int 				curMins 				= date.get(Calendar.MINUTE);
		int 				curSecs 				= date.get(Calendar.SECOND);
		// The fields are joined without zero padding, so 9 hours 5 minutes 2 seconds is written as
		// 9:5:2 before formatting. HOUR_OF_DAY gives a 24-hour value from 0 to 23.
		strDateTime 	= MainActivity.getFormatedDateTime(curMonth+"/"+curDate+"/"+curYear+" "+curHours+":"+curMins+":"+curSecs);

		if (strDateTime == null)
			strDateTime = "NA";

		return strDateTime;
	}

	/**
	 * Signature image bytes from the bean, returned as Base64 text for the Signature element. With
	 * no signature the result is empty text.
	 */
	public String getSignature()
	{
		String strBase64 = "";

		if(MainActivity.bean.getRb_signatureData() != null)
		{
			// Any exception from encoding is logged and then discarded, which leaves the element
			// empty while the request is still built.
			try 
			{
				strBase64 = Base64.encodeBytes(MainActivity.bean.getRb_signatureData());
			} 
			catch (Exception e) 
			{
				MainActivity.showLog("Error in encoding image using Base64 ::"+e.getMessage());
			}
		}
		return strBase64;
	}

	// LOGIN REQUEST
	public String createLoginRequest() 
	{
		// Login request. Both layouts share Device_Info with the escaped operator and password,
		// the fixed device type and product code, Version and a Logout flag; they differ only in
		// the empty New_Password element that OLD includes.
		RequestBean 	rb 	= MainActivity.bean;

		if(XMLTYPE == NEW)
		{

			// NEW login. The Logout element becomes N when the bean has no login flag, and
			// Additional_Parameters SequenceNumber0 is sent empty.
			strSaleRequest ="<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<LoginRQ>"
					+"<Device_Info>"
					+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID>"
					+"<Device_Type>MOBILE_PASS</Device_Type>"
					+"<Product_Code>IFX_CPASS</Product_Code>"
					+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password>"+escape(rb.getRb_Password())+"</Password>"			  
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Logout>"+getLogCondition()+"</Logout>"
					+"<Additional_Parameters Name=\"SequenceNumber0\"></Additional_Parameters>"
					+"</LoginRQ>"
					+"</TransNox_API_Interface>"
					+"</InfoNox_Interface>";
		}
		else if(XMLTYPE == OLD)
		{			
			// OLD login. It includes an empty New_Password element, and Logout is empty text when
			// the bean's flag is null.
			strSaleRequest ="<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<LoginRQ>"
					+"<Device_Info>"
					+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID>"
					+"<Device_Type>MOBILE_PASS</Device_Type>"
					+"<Product_Code>IFX_CPASS</Product_Code>"
					+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password>"+escape(rb.getRb_Password())+"</Password>"			
					+"<New_Password></New_Password>"
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Logout>"+getLogCondition()+"</Logout>"
					+"<Additional_Parameters Name=\"SequenceNumber0\"></Additional_Parameters>"
					+"</LoginRQ>"
					+"</TransNox_API_Interface>"
					+"</InfoNox_Interface>";
		}
		return strSaleRequest;
	}

	// CHANGE PASSWORD LOGIN REQUEST
	public String createChangeLoginRequest() {

		// Change-password request, sent as the same login message type, with New_Password carrying
		// the escaped new password from the bean.
		RequestBean 	rb 	= MainActivity.bean;

		if(XMLTYPE == NEW)
		{
			// The NEW and OLD branches produce identical template text; only getLogCondition's
			// default for a missing flag differs between them, N versus empty.
			strSaleRequest ="<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<LoginRQ>"
					+"<Device_Info>"
					+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID>"
					+"<Device_Type>MOBILE_PASS</Device_Type>"
					+"<Product_Code>IFX_CPASS</Product_Code>"
					+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password>"+escape(rb.getRb_Password())+"</Password>"
					+"<New_Password>"+escape(rb.getRb_ChangePassword())+"</New_Password>"
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Logout>"+getLogCondition()+"</Logout>"
					+"<Additional_Parameters Name=\"SequenceNumber0\"></Additional_Parameters>"
					+"</LoginRQ>"
					+"</TransNox_API_Interface>"
					+"</InfoNox_Interface>";	  

		}
		else if(XMLTYPE == OLD)
		{
			strSaleRequest ="<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<LoginRQ>"
					+"<Device_Info>"
					+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID>"
					+"<Device_Type>MOBILE_PASS</Device_Type>"
					+"<Product_Code>IFX_CPASS</Product_Code>"
					+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password>"+escape(rb.getRb_Password())+"</Password>"
					+"<New_Password>"+escape(rb.getRb_ChangePassword())+"</New_Password>"
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Logout>"+getLogCondition()+"</Logout>"
					+"<Additional_Parameters Name=\"SequenceNumber0\"></Additional_Parameters>"
					+"</LoginRQ>"
					+"</TransNox_API_Interface>"
					+"</InfoNox_Interface>";	  	  	  

		}
		return strSaleRequest;
	}


	// SALE REQUEST 
	public String createSaleRequest() 
	{
		// Sale request for every card transaction type. The getters run during string
		// concatenation, which Java evaluates left to right, so getTips, getAmount,
		// getRequestedAmount and generateExternalTransID run in element order. A throw in
		// getAmount therefore stops the build before any external-ID row is written.
		RequestBean 	rb 							= MainActivity.bean;
		// The type is read once to pick the template. Under NEW a null type throws
		// NullPointerException at the first equals call.
		String 			transType 					= MainActivity.bean.getRb_transactionType(); 

		if(XMLTYPE == NEW)
		{
			// SALE splits on the expiry sentinel: NOT selects the template without an
			// ExpirationDate element, and any other value is sent.
			if(transType.equals("SALE"))
			{
				// getExpiryDate is called again inside the chosen template. It reads the bean each
				// time, so both calls agree as long as the bean is not changed between them.
				if(getExpiryDate().equals("NOT"))
				{	
					// SALE without expiry. Device_Info carries the credentials. Transaction_Info
					// holds the signature, tip, CREDIT service, AUTH sub service, Type SETTLE,
					// amounts in cents, a zero fee and four zero taxes, the timestamp, ids, a
					// newly stored external id, and USD and US. Card_Info holds type, number, CVV2
					// fields, both tracks, a PRESENT cardholder, entry mode and zip code.
					strSaleRequest 					=	"<?xml version=\"1.0\"?>"
							+"<InfoNox_Interface>"
							+"<TransNox_API_Interface>"
							+"<CardRQ>"
							+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
							"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
							"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
							+ "</Device_Info>"
							+ "<Transaction_Info>"
							+ "<Signature>"+getSignature()+"</Signature>"
							+ "<Tip>"+getTips()+"</Tip>"
							+ "<Service_Code>CREDIT</Service_Code> "
							+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
							+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
							+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
							+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
							+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
							+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
							+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
							+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
							+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
							+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
							+ "<Task_ID>"+getTaskID()+"</Task_ID> "
							+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
							+ "</Transaction_Info>"
							+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
							+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
							+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
							+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
							+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
							+ "<City></City><Phone></Phone></Billing_Address>"
							+ "</Card_Info>"
							+ "</CardRQ>"
							+ "</TransNox_API_Interface>"
							+ "</InfoNox_Interface>";
				}
				else
				{
					// SALE with expiry: the same elements as above plus ExpirationDate, placed
					// between Number and CVV2_Availability.
					strSaleRequest 					=	"<?xml version=\"1.0\"?>"
							+"<InfoNox_Interface>"
							+"<TransNox_API_Interface>"
							+"<CardRQ>"
							+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
							"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
							"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
							+ "</Device_Info>"
							+ "<Transaction_Info>"
							+ "<Signature>"+getSignature()+"</Signature>"
							+ "<Tip>"+getTips()+"</Tip>"
							+ "<Service_Code>CREDIT</Service_Code> "
							+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
							+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
							+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
							+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
							+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
							+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
							+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
							+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
							+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
							+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
							+ "<Task_ID>"+getTaskID()+"</Task_ID> "
							+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
							+ "</Transaction_Info>"
							+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
							+ "<ExpirationDate>"+getExpiryDate()+"</ExpirationDate>"
							+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
							+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
							+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
							+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
							+ "<City></City><Phone></Phone></Billing_Address>"
							+ "</Card_Info>"
							+ "</CardRQ>"
							+ "</TransNox_API_Interface>"
							+ "</InfoNox_Interface>";
				}

			}
			else if(transType.equals("AUTHONLY"))
			{
				// AUTHONLY uses the same expiry split as SALE.
				if(getExpiryDate().equals("NOT"))
				{	
					// The auth-only template has no Type element, so getTransactionType, which
					// would give empty text for AUTHONLY, is not called; Amount follows
					// SubServiceCode directly.
					strSaleRequest 					=	"<?xml version=\"1.0\"?>"
							+"<InfoNox_Interface>"
							+"<TransNox_API_Interface>"
							+"<CardRQ>"
							+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
							"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
							"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
							+ "</Device_Info>"
							+ "<Transaction_Info>"
							+ "<Signature>"+getSignature()+"</Signature>"
							+ "<Tip>"+getTips()+"</Tip>"
							+ "<Service_Code>CREDIT</Service_Code> "
							+ "<SubServiceCode>"+getSubService()+"</SubServiceCode>"
							+ "<Amount>"+getAmount()+"</Amount> "
							+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
							+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
							+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
							+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
							+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
							+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
							+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
							+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
							+ "<Task_ID>"+getTaskID()+"</Task_ID> "
							+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
							+ "</Transaction_Info>"
							+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
							+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
							+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
							+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
							+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
							+ "<City></City><Phone></Phone></Billing_Address>"
							+ "</Card_Info>"
							+ "</CardRQ>"
							+ "</TransNox_API_Interface>"
							+ "</InfoNox_Interface>";
				}
				else
				{
					// Same as the auth-only template above, with the ExpirationDate element added.
					strSaleRequest 					=	"<?xml version=\"1.0\"?>"
							+"<InfoNox_Interface>"
							+"<TransNox_API_Interface>"
							+"<CardRQ>"
							+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
							"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
							"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
							+ "</Device_Info>"
							+ "<Transaction_Info>"
							+ "<Signature>"+getSignature()+"</Signature>"
							+ "<Tip>"+getTips()+"</Tip>"
							+ "<Service_Code>CREDIT</Service_Code> "
							+ "<SubServiceCode>"+getSubService()+"</SubServiceCode>"
							+ "<Amount>"+getAmount()+"</Amount> "
							+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
							+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
							+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
							+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
							+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
							+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
							+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
							+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
							+ "<Task_ID>"+getTaskID()+"</Task_ID> "
							+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
							+ "</Transaction_Info>"
							+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
							+ "<ExpirationDate>"+getExpiryDate()+"</ExpirationDate>"
							+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
							+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
							+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
							+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
							+ "<City></City><Phone></Phone></Billing_Address>"
							+ "</Card_Info>"
							+ "</CardRQ>"
							+ "</TransNox_API_Interface>"
							+ "</InfoNox_Interface>";
				}

			}
			else if(transType.equals("FORCED_AUTH"))
			{
				// Forced auth has one template and no expiry check. ExpirationDate is always
				// present and carries whatever getExpiryDate returns, including the NOT sentinel
				// when the bean has no expiry. Type is FORCED.
				strSaleRequest 					=	"<?xml version=\"1.0\"?>"
						+"<InfoNox_Interface>"
						+"<TransNox_API_Interface>"
						+"<CardRQ>"
						+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
						"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
						"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
						+ "</Device_Info>"
						+ "<Transaction_Info>"
						+ "<Signature>"+getSignature()+"</Signature>"
						+ "<Tip>"+getTips()+"</Tip>"
						+ "<Service_Code>CREDIT</Service_Code> "
						+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
						+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
						+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
						+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
						+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
						+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
						+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
						+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
						+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
						+ "<Task_ID>"+getTaskID()+"</Task_ID> "
						+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
						+ "</Transaction_Info>"
						+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
						+ "<ExpirationDate>"+getExpiryDate()+"</ExpirationDate>"
						+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
						+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
						+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
						+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
						+ "<City></City><Phone></Phone></Billing_Address>"
						+ "</Card_Info>"
						+ "</CardRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";

			}

			else if(transType.equals("VOID"))
			{
				// VOID sends Transaction_Info only, with no Card_Info block, so none of the card
				// getters run. SubServiceCode is REVERSAL, Amount is the transaction amount minus
				// the entered amount, Requested_Amount is the transaction amount plus the tip, and
				// a non-empty tip is sent as 0.
				strSaleRequest 					=	"<?xml version=\"1.0\"?>"
						+"<InfoNox_Interface>"
						+"<TransNox_API_Interface>"
						+"<CardRQ>"
						+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
						"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
						"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
						+ "</Device_Info>"
						+ "<Transaction_Info>"
						+ "<Signature>"+getSignature()+"</Signature>"
						+ "<Tip>"+getTips()+"</Tip>"
						+ "<Service_Code>CREDIT</Service_Code> "
						+ "<SubServiceCode>"+getSubService()+"</SubServiceCode>"
						+ "<Amount>"+getAmount()+"</Amount> "
						+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
						+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
						+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
						+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
						+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
						+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
						+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
						+ "<Task_ID>"+getTaskID()+"</Task_ID> "
						+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
						+ "</Transaction_Info>"
						+ "</CardRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";

			}
			else if(transType.equals("REFUND"))
			{
				// REFUND uses the SALE layout and the same expiry split. Type is RETURN, and the
				// tip is sent as 0 when present and blank otherwise.
				if(getExpiryDate().equals("NOT"))
				{	
					strSaleRequest 					=	"<?xml version=\"1.0\"?>"
							+"<InfoNox_Interface>"
							+"<TransNox_API_Interface>"
							+"<CardRQ>"
							+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
							"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
							"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
							+ "</Device_Info>"
							+ "<Transaction_Info>"
							+ "<Signature>"+getSignature()+"</Signature>"
							+ "<Tip>"+getTips()+"</Tip>"
							+ "<Service_Code>CREDIT</Service_Code> "
							+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
							+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
							+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
							+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
							+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
							+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
							+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
							+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
							+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
							+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
							+ "<Task_ID>"+getTaskID()+"</Task_ID> "
							+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
							+ "</Transaction_Info>"
							+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
							+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
							+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
							+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
							+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
							+ "<City></City><Phone></Phone></Billing_Address>"
							+ "</Card_Info>"
							+ "</CardRQ>"
							+ "</TransNox_API_Interface>"
							+ "</InfoNox_Interface>";
				}
				else
				{
					// Refund template with the ExpirationDate element.
					strSaleRequest 					=	"<?xml version=\"1.0\"?>"
							+"<InfoNox_Interface>"
							+"<TransNox_API_Interface>"
							+"<CardRQ>"
							+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
							"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
							"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
							+ "</Device_Info>"
							+ "<Transaction_Info>"
							+ "<Signature>"+getSignature()+"</Signature>"
							+ "<Tip>"+getTips()+"</Tip>"
							+ "<Service_Code>CREDIT</Service_Code> "
							+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
							+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
							+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
							+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
							+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
							+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
							+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
							+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
							+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
							+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
							+ "<Task_ID>"+getTaskID()+"</Task_ID> "
							+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
							+ "</Transaction_Info>"
							+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
							+ "<ExpirationDate>"+getExpiryDate()+"</ExpirationDate>"
							+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
							+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
							+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
							+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
							+ "<City></City><Phone></Phone></Billing_Address>"
							+ "</Card_Info>"
							+ "</CardRQ>"
							+ "</TransNox_API_Interface>"
							+ "</InfoNox_Interface>";
				}

			}
			else
			{
				// Any other type, SETTLE included, uses the full template with ExpirationDate and
				// no expiry check. SETTLE yields SubServiceCode AUTH and Type SETTLE. A type
				// outside the six handled by getAmount makes that call throw, so no request is
				// returned and no external id is stored.
				strSaleRequest 					=	"<?xml version=\"1.0\"?>"
						+"<InfoNox_Interface>"
						+"<TransNox_API_Interface>"
						+"<CardRQ>"
						+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
						"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
						"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
						+ "</Device_Info>"
						+ "<Transaction_Info>"
						+ "<Signature>"+getSignature()+"</Signature>"
						+ "<Tip>"+getTips()+"</Tip>"
						+ "<Service_Code>CREDIT</Service_Code> "
						+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
						+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
						+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
						+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
						+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
						+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
						+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
						+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
						+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
						+ "<Task_ID>"+getTaskID()+"</Task_ID> "
						+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
						+ "</Transaction_Info>"
						+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
						+ "<ExpirationDate>"+getExpiryDate()+"</ExpirationDate>"
						+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
						+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
						+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
						+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
						+ "<City></City><Phone></Phone></Billing_Address>"
						+ "</Card_Info>"
						+ "</CardRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";
			}
		}
		else if(XMLTYPE == OLD)
		{
			// OLD layout: one template for all types, with a fixed Corporation_ID, no Password or
			// Signature, literal USD and US in place of the getters, empty Country and
			// Customer_Info elements, and ExpirationDate always present. The same getters supply
			// the tip, amounts, ids and card data.
			strSaleRequest 					=	"<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<CardRQ>"
					+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Corporation_ID>0001</Corporation_ID> <Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
					"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator>" +
					"<Version>"+getVersion()+"</Version>"
					+ "</Device_Info>"
					+ "<Transaction_Info>"
					+ "<Tip>"+getTips()+"</Tip>"
					+ "<Service_Code>CREDIT</Service_Code> "
					+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
					+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
					+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
					+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
					+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
					+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
					+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
					+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
					+ "<Currency_Code>USD</Currency_Code> "
					+ "<Country_Code>US</Country_Code> "
					+ "<Task_ID>"+getTaskID()+"</Task_ID> "
					+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>" +
					"</Transaction_Info>"
					+ "<Card_Info> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
					+ "<ExpirationDate>"+getExpiryDate()+"</ExpirationDate>"
					+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
					+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
					+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
					+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
					+ "<City></City><Country></Country><Phone></Phone></Billing_Address>"
					+ "</Card_Info>"
					+ "<Customer_Info><Name></Name><Address><StreetAddress></StreetAddress><Address2></Address2><City></City><State></State><ZipCode></ZipCode><Country></Country></Address></Customer_Info>"
					+ "</CardRQ>"
					+ "</TransNox_API_Interface>"
					+ "</InfoNox_Interface>";
		}

		// Reached only if a template was built without an exception. The bean receives the current
		// epoch milliseconds as text, taken at or after the moment the Time_Stamp element was
		// generated.
		String strCurrMilli = Long.toString(System.currentTimeMillis());
		MainActivity.bean.setRb_TransactionTimeMilli(strCurrMilli);

		return strSaleRequest;
	}


	// EMAIL REQUEST
	public String createEmailRequest() 
	{
		// Email notification request. The message body comes from the activity's emailCopy text,
		// so a null emailCopy throws NullPointerException at the replace call.
		String strEmailFormat = null;
		RequestBean 	rb 	= MainActivity.bean;


		// Backquotes in the stored text become apostrophes first. escape then turns those
		// apostrophes into character references, so the order of these two steps decides what the
		// server receives.
		strEmailFormat = (objMobilePass.emailCopy).replace('`', '\'');

		if(XMLTYPE == NEW)
		{		
			// NEW email layout, with Mode EMAIL next to Code EMAIL. Unlike login, Device_Info here
			// has no Unique_ID or Device_Type.
			strSaleRequest ="<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"  
					+"<TransNox_API_Interface>"
					+"<NotifyRQ>"
					+"<Device_Info>"
					+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"			  
					+"<Product_Code>IFX_CPASS</Product_Code>"
					+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password>"+escape(rb.getRb_Password())+"</Password>"			
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Notify_Info>"
					+"<Mode>EMAIL</Mode>"
					+"<Code>EMAIL</Code>"	 
					+"<Message>"+escape(strEmailFormat)+"</Message>"	  
					+"</Notify_Info>"
					+"<Customer_Info>"
					+"<Address>"
					+"<Email>"+escape(rb.getRb_email())+"</Email>"
					+"</Address>"
					+"</Customer_Info>"
					+"</NotifyRQ>"
					+"</TransNox_API_Interface>"
					+"</InfoNox_Interface>";
		}
		else if(XMLTYPE == OLD)
		{
			// The OLD layout matches the NEW one except that it has no Mode element.
			strSaleRequest ="<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<NotifyRQ>"
					+"<Device_Info>"
					+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"			  
					+"<Product_Code>IFX_CPASS</Product_Code>"
					+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password>"+escape(rb.getRb_Password())+"</Password>"			
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Notify_Info>"			
					+"<Code>EMAIL</Code>"	 
					+"<Message>"+escape(strEmailFormat)+"</Message>"	  
					+"</Notify_Info>"
					+"<Customer_Info>"
					+"<Address>"
					+"<Email>"+escape(rb.getRb_email())+"</Email>"
					+"</Address>"
					+"</Customer_Info>"
					+"</NotifyRQ>"
					+"</TransNox_API_Interface>"
					+"</InfoNox_Interface>";
		}

		return strSaleRequest;	  
	}




	// TRANSACTION SEARCH REQUEST
	public String createTransactionSearchRequest() 
	{
		// Transaction search by id. Only Transaction_ID, currency and country are filled; amounts,
		// fee, task id and host reference are sent empty.
		RequestBean 	rb 	= MainActivity.bean;

		if(XMLTYPE == NEW)
		{
			// Both NEW branches build identical text, so the expiry result does not change the
			// request; getExpiryDate here only reads the bean.
			if(getExpiryDate().equals("NOT"))
			{
				strSaleRequest ="<?xml version=\"1.0\"?> <InfoNox_Interface><TransNox_API_Interface><SearchTransactionRQ>"
						+"<Device_Info>"
						+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
						+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
						+"<Unique_ID>"+getIMEI()+"</Unique_ID>"
						+"<Device_Type>MOBILE_PASS</Device_Type>"
						+"<Product_Code>IFX_CPASS</Product_Code>"
						+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
						+"<Password>"+escape(rb.getRb_Password())+"</Password>"			  
						+"<Version>"+getVersion()+"</Version>"
						+"</Device_Info>"
						+"<Transaction_Info>"
						+"<Amount></Amount>"
						+"<Fee></Fee>"
						+"<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+"<Task_ID></Task_ID>"
						+"<Currency_Code>"+getCurrencyCode()+"</Currency_Code>"
						+"<Country_Code>"+getCountryCode()+"</Country_Code>"
						+"<Host_Ref_Number></Host_Ref_Number>"
						+"</Transaction_Info>"
						+ "</SearchTransactionRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";
			}
			else
			{
				strSaleRequest ="<?xml version=\"1.0\"?> <InfoNox_Interface><TransNox_API_Interface><SearchTransactionRQ>"
						+"<Device_Info>"
						+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
						+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
						+"<Unique_ID>"+getIMEI()+"</Unique_ID>"
						+"<Device_Type>MOBILE_PASS</Device_Type>"
						+"<Product_Code>IFX_CPASS</Product_Code>"
						+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
						+"<Password>"+escape(rb.getRb_Password())+"</Password>"			  
						+"<Version>"+getVersion()+"</Version>"
						+"</Device_Info>"
						+"<Transaction_Info>"
						+"<Amount></Amount>"
						+"<Fee></Fee>"
						+"<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+"<Task_ID></Task_ID>"
						+"<Currency_Code>"+getCurrencyCode()+"</Currency_Code>"
						+"<Country_Code>"+getCountryCode()+"</Country_Code>"
						+"<Host_Ref_Number></Host_Ref_Number>"
						+"</Transaction_Info>"
						+ "</SearchTransactionRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";
			}
		}
		else if(XMLTYPE == OLD)
		{
			// The OLD search uses a much larger layout in which nearly every element is empty.
			// Device_Info keeps merchant, device, unique id, operator and version but sends an
			// empty Password. Transaction_Info carries only the transaction id plus the fixed EN,
			// USD and US. The sender, customer, card, bill-pay, money-transfer and account blocks
			// hold only empty elements or fixed literals.
			strSaleRequest ="<?xml version=\"1.0\"?> <InfoNox_Interface><TransNox_API_Interface><SearchTransactionRQ>"
					+"<Device_Info>"
					+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID>"
					+"<Device_Type>MOBILE_PASS</Device_Type>"
					+"<Product_Code>IFX_CPASS</Product_Code>"
					+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password></Password>"			  
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Transaction_Info>"
					+"<Service_Code></Service_Code>"
					+"<SubServiceCode></SubServiceCode>"
					+"<Type></Type>"
					+"<Requested_Amount></Requested_Amount>"
					+"<Amount></Amount>"
					+"<Fee></Fee>"
					+"<Tax Name=\"TOTAL\"></Tax>"
					+"<Tax Name=\"SALE\"></Tax>"
					+"<Tax Name=\"SERVICE\"></Tax>"
					+"<Fee_Details Name=\"PROMO_DISCOUNT\"></Fee_Details>"
					+"<Fee_Details Name=\"MESSAGE_CHARGE\"></Fee_Details>"
					+"<Time_Stamp></Time_Stamp>"
					+"<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
					+"<Task_ID></Task_ID>"
					+"<Promo_Code></Promo_Code>"
					+"<Promo_Message></Promo_Message>"
					+"<Language>EN</Language>"
					+"<Currency_Code>USD</Currency_Code>"
					+"<Country_Code>US</Country_Code>"
					+"<Payment_Mode>"
					+"<Mode></Mode>"
					+"<Amount></Amount>"
					+"</Payment_Mode>"
					+"<Override>"
					+"<Operator></Operator>"
					+"<Password></Password>"
					+"<Reason></Reason>"
					+"</Override>"
					+"<Host_Ref_Number></Host_Ref_Number>"
					+"</Transaction_Info>"
					+"<Sender_Info>"
					+"<Name>"
					+"<FirstName></FirstName>"
					+"<LastName></LastName>"
					+"<Type></Type>"
					+"<MI></MI>"
					+"<Suffix></Suffix>"
					+"<MaternalName></MaternalName>"
					+"<PaternalName></PaternalName>"
					+"<Company_Info>"
					+"<Name></Name>"
					+"<TID></TID>"
					+"<BusinessType></BusinessType>"
					+"</Company_Info>"
					+"</Name>"
					+"<Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<NumericStateCode></NumericStateCode>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"<WorkPhone></WorkPhone>"
					+"<Email></Email>"
					+"</Address>"
					+"<Photo_ID>"
					+"<Type></Type>"
					+"<Number></Number>"
					+"<State></State>"
					+"<Country></Country>"
					+"<ExpirationDate></ExpirationDate>"
					+"<IssueDate></IssueDate>"
					+"<Track1></Track1>"
					+"<Track2></Track2>"
					+"<Track3></Track3>"
					+"</Photo_ID>"
					+"<CustomerCode></CustomerCode>"
					+"<Occupation></Occupation>"
					+"<SSN></SSN>"
					+"<DOB></DOB>"
					+"<Gender></Gender>"
					+"<ExternalCustomerNumber></ExternalCustomerNumber>"
					+"<Image>"
					+"<Name></Name>"
					+"<Type></Type>"
					+"<Value></Value>"
					+"</Image>"
					+"</Sender_Info>"
					+"<Customer_Info>"
					+"<Name>"
					+"<FirstName></FirstName>"
					+"<LastName></LastName>"
					+"<Type></Type>"
					+"<MI></MI>"
					+"<Suffix></Suffix>"
					+"<MaternalName></MaternalName>"
					+"<PaternalName></PaternalName>"
					+"<Company_Info>"
					+"<Name></Name>"
					+"<TID></TID>"
					+"<BusinessType></BusinessType>"
					+"</Company_Info>"
					+"</Name>"
					+"<Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<NumericStateCode></NumericStateCode>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"<WorkPhone></WorkPhone>"
					+"<Email></Email>"
					+"</Address>"
					+"<Photo_ID>"
					+"<Type></Type>"
					+"<Number></Number>"
					+"<State></State>"
					+"<Country></Country>"
					+"<ExpirationDate></ExpirationDate>"
					+"<IssueDate></IssueDate>"
					+"<Track1></Track1>"
					+"<Track2></Track2>"
					+"<Track3></Track3>"
					+"</Photo_ID>"
					+"<CustomerCode></CustomerCode>"
					+"<Occupation></Occupation>"
					+"<SSN></SSN>"
					+"<DOB></DOB>"
					+"<Gender></Gender>"
					+"<ExternalCustomerNumber></ExternalCustomerNumber>"
					+"<Image>"
					+"<Name></Name>"
					+"<Type></Type>"
					+"<Value></Value>"
					+"</Image>"
					+"</Customer_Info>"
					+"<Card_Info>"
					+"<Type>V</Type>"
					+"<Number></Number>"
					+"<PIN></PIN>"
					+"<KSN></KSN>"
					+"<ConfirmPIN></ConfirmPIN>"
					+"<ConfirmKSN></ConfirmKSN>"
					+"<ExpirationDate></ExpirationDate>"
					+"<CVV2_Availability></CVV2_Availability>"
					+"<CVV2></CVV2>"
					+"<Track1></Track1>"
					+"<Track2></Track2>"
					+"<Billing_Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<NumericStateCode></NumericStateCode>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"<WorkPhone></WorkPhone>"
					+"<Fax></Fax>"
					+"<Email></Email>"
					+"</Billing_Address>"
					+"<Amount></Amount>"
					+"<Entry_Mode></Entry_Mode>"
					+"<Cardholder></Cardholder>"
					+"<Promo_Message></Promo_Message>"
					+"</Card_Info>"
					+"<BillPay_Info>"
					+"<AccountNumber></AccountNumber>"
					+"<Entry_Mode></Entry_Mode>"
					+"<Biller_ID></Biller_ID>"
					+"<Amount_Paid></Amount_Paid>"
					+"<Fee></Fee>"
					+"<Amount_Due></Amount_Due>"
					+"<Prev_Amount_Due></Prev_Amount_Due>"
					+"<Show_Details></Show_Details>"
					+"<Payment_Mode>"
					+"<Mode></Mode>"
					+"<Amount></Amount>"
					+"</Payment_Mode>"
					+"<Biller_Name></Biller_Name>"
					+"<Biller_Department></Biller_Department>"
					+"<Refence_Number></Refence_Number>"
					+"<Biller_Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<NumericStateCode></NumericStateCode>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"<WorkPhone></WorkPhone>"
					+"<Email></Email>"
					+"</Biller_Address>"
					+"<Promo_Message></Promo_Message>"
					+"<Image>"
					+"<Name></Name>"
					+"<Type></Type>"
					+"<Value></Value>"
					+"</Image>"
					+"</BillPay_Info>"
					+"<MoneyTransfer_Info>"
					+"<Destination_Info>"
					+"<Currency_Info>"
					+"<Currency_Code></Currency_Code>"
					+"<Country_Code></Country_Code>"
					+"<Amount></Amount>"
					+"<Exchange_Rate></Exchange_Rate>"
					+"</Currency_Info>"
					+"<Merchant_ID></Merchant_ID>"
					+"<State></State>"
					+"<City></City>"
					+"</Destination_Info>"
					+"<Delivery_Service></Delivery_Service>"
					+"<Amount></Amount>"
					+"<FixedOnSend></FixedOnSend>"
					+"<Delivery_Option></Delivery_Option>"
					+"<MoneyTransferNumber></MoneyTransferNumber>"
					+"<Addition_Service>"
					+"<Message></Message>"
					+"<TestQustion>"
					+"<Question></Question>"
					+"<Answer></Answer>"
					+"</TestQustion>"
					+"<PayWithoutID></PayWithoutID>"
					+"</Addition_Service>"
					+"<Receiver_Info>"
					+"<Name>"
					+"<FirstName></FirstName>"
					+"<LastName></LastName>"
					+"<Type></Type>"
					+"<MI></MI>"
					+"<Suffix></Suffix>"
					+"<MaternalName></MaternalName>"
					+"<PaternalName></PaternalName>"
					+"<Company_Info>"
					+"<Name></Name>"
					+"<TID></TID>"
					+"<BusinessType></BusinessType>"
					+"</Company_Info>"
					+"</Name>"
					+"<Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<NumericStateCode></NumericStateCode>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"<WorkPhone></WorkPhone>"
					+"<Email></Email>"
					+"</Address>"
					+"<Photo_ID>"
					+"<Type></Type>"
					+"<Number></Number>"
					+"<State></State>"
					+"<Country></Country>"
					+"<ExpirationDate></ExpirationDate>"
					+"<IssueDate></IssueDate>"
					+"<Track1></Track1>"
					+"<Track2></Track2>"
					+"<Track3></Track3>"
					+"</Photo_ID>"
					+"<CustomerCode></CustomerCode>"
					+"<Occupation></Occupation>"
					+"<SSN></SSN>"
					+"<DOB></DOB>"
					+"<Gender></Gender>"
					+"<ExternalCustomerNumber></ExternalCustomerNumber>"
					+"<Image>"
					+"<Name></Name>"
					+"<Type></Type>"
					+"<Value></Value>"
					+"</Image>"
					+"<BankAccount_Info>"
					+"<Bank_Name></Bank_Name>"
					+"<RoutingNumber></RoutingNumber>"
					+"<Number></Number>"
					+"<Type>P</Type>"
					+"<Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<NumericStateCode></NumericStateCode>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"<WorkPhone></WorkPhone>"
					+"<Email></Email>"
					+"</Address>"
					+"</BankAccount_Info>"
					+"</Receiver_Info>"
					+"<Promo_Message></Promo_Message>"
					+"<Src_Merchant_ID></Src_Merchant_ID>"
					+"<Additional_Parameters Name=\"ID\"></Additional_Parameters>"
					+"</MoneyTransfer_Info>"
					+"<Account_Info>"
					+"<Bank_Name></Bank_Name>"
					+"<RoutingNumber></RoutingNumber>"
					+"<Number></Number>"
					+"<Type></Type>"
					+"<Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<NumericStateCode></NumericStateCode>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"<WorkPhone></WorkPhone>"
					+"<Email></Email>"
					+"</Address>"
					+"</Account_Info>"
					+ "</SearchTransactionRQ>"
					+ "</TransNox_API_Interface>"
					+ "</InfoNox_Interface>";
		}

		return strSaleRequest;

	}

	// TRANSACTION REPRINT REQUEST
	public String createReprintRequest() {
		// Reprint request for an earlier transaction, identified by its transaction id. Type is
		// REPRINT with the AUTH sub service, amounts and tip are blank, and no external id is
		// generated, so no row is written to the external-ID table.
		RequestBean 	rb 	= MainActivity.bean;

		if(XMLTYPE == NEW)
		{
			// NEW reprint. Card_Info holds no card data, only the CVV2 availability default, the
			// entry mode from the bean and a PRESENT cardholder.
			strSaleRequest ="<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<CardRQ>"		 
					+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> "
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Transaction_Info>"
					+"<Tip></Tip>"
					+"<Service_Code>CREDIT</Service_Code> "
					+"<SubServiceCode>AUTH</SubServiceCode> "
					+"<Type>REPRINT</Type> "
					+"<Amount></Amount> "
					+"<Fee>0</Fee> "
					+"<Tax Name=\"TOTAL\">0</Tax>"
					+"<Tax Name=\"SALE\">0</Tax> "
					+"<Tax Name=\"SERVICE\">0</Tax> "
					+"<Tax Name=\"DUTY\">0</Tax> "
					+"<Requested_Amount></Requested_Amount> "
					+"<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
					+"<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
					+"<External_Ref_Number></External_Ref_Number> "
					+"<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
					+"<Country_Code>"+getCountryCode()+"</Country_Code> "
					+"<Task_ID></Task_ID> "
					+"<Host_Ref_Number></Host_Ref_Number>"
					+"</Transaction_Info>"
					+"<Card_Info> "
					+"<Number></Number>"
					+"<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> "
					+"<CVV2></CVV2> "
					+"<Track2></Track2>"
					+"<Track1></Track1> "
					+"<Cardholder>PRESENT</Cardholder>"
					+"<Entry_Mode>"+getMode()+"</Entry_Mode>"
					+"<Billing_Address>"
					+"<ZipCode></ZipCode>"
					+"<StreetAddress></StreetAddress>"
					+"<City></City>"
					+"<Phone></Phone>"
					+"</Billing_Address>"
					+"</Card_Info>"
					+ "</CardRQ>"
					+ "</TransNox_API_Interface>"
					+ "</InfoNox_Interface>";
		}
		else if(XMLTYPE == OLD)
		{
			// OLD reprint, with a fixed Corporation_ID, no Password, literal USD and US, and every
			// Card_Info and Customer_Info element empty.
			strSaleRequest ="<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<CardRQ>"		 
					+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Corporation_ID>0001</Corporation_ID> <Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> "
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Transaction_Info>"
					+"<Tip></Tip>"
					+"<Service_Code>CREDIT</Service_Code> "
					+"<SubServiceCode>AUTH</SubServiceCode> "
					+"<Type>REPRINT</Type> "
					+"<Amount></Amount> "
					+"<Fee>0</Fee> "
					+"<Tax Name=\"TOTAL\">0</Tax>"
					+"<Tax Name=\"SALE\">0</Tax> "
					+"<Tax Name=\"SERVICE\">0</Tax> "
					+"<Tax Name=\"DUTY\">0</Tax> "
					+"<Requested_Amount></Requested_Amount> "
					+"<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
					+"<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
					+"<External_Ref_Number></External_Ref_Number> "
					+"<Currency_Code>USD</Currency_Code> "
					+"<Country_Code>US</Country_Code> "
					+"<Task_ID></Task_ID> "
					+"<Host_Ref_Number></Host_Ref_Number>"
					+"</Transaction_Info>"			
					+"<Card_Info> "
					+"<Type></Type> "
					+"<Number></Number>"
					+"<ExpirationDate></ExpirationDate>"
					+"<CVV2_Availability></CVV2_Availability> "
					+"<CVV2></CVV2> "
					+"<Track2></Track2>"
					+"<Track1></Track1> "
					+"<Cardholder></Cardholder>"
					+"<Entry_Mode></Entry_Mode>"
					+"<Billing_Address>"
					+"<ZipCode></ZipCode>"
					+"<StreetAddress></StreetAddress>"
					+"<City></City>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"</Billing_Address>"
					+"</Card_Info>"
					+"<Customer_Info>"
					+"<Name></Name>"
					+"<Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"</Address>"
					+"</Customer_Info>"
					+ "</CardRQ>"
					+ "</TransNox_API_Interface>"
					+ "</InfoNox_Interface>";
		}

		return strSaleRequest;

	}



	// RECEIPT REQUEST 
	public String createReceiptRequest() {
		// Receipt request, built the same way whatever XMLTYPE holds. Device_Info carries the
		// credentials, and Receipt_Info carries the transaction id and the escaped bean email as
		// Email_ID.
		RequestBean 	rb 	= MainActivity.bean;


		strSaleRequest ="<?xml version=\"1.0\"?>"
				+"<InfoNox_Interface>"
				+"<TransNox_API_Interface>"
				+"<ReceiptRQ>"
				+"<Device_Info>"
				+"<Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID>"
				+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"			  	
				+"<Product_Code>IFX_CPASS</Product_Code>"
				+"<Operator>"+escape(rb.getRb_UserID())+"</Operator>"
				+"<Password>"+escape(rb.getRb_Password())+"</Password>"			
				+"<Version>"+getVersion()+"</Version>"
				+"</Device_Info>"
				+"<Receipt_Info>"				
				+"<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
				+"<Email_ID>"+escape(rb.getRb_email())+"</Email_ID>"			
				+"</Receipt_Info>"
				+"</ReceiptRQ>"						
				+"</TransNox_API_Interface>"
				+"</InfoNox_Interface>";

		return strSaleRequest;
	}



	// SALE REVERSAL REQUEST 
	public String createReversalRequest(String strExternalTranID) 
	{
		// Reversal request. The caller supplies the external reference instead of a new one being
		// generated, so no row is written to the external-ID table. The argument is inserted as
		// given, so null becomes the text null.
		RequestBean 	rb 	= MainActivity.bean;

		if(XMLTYPE == NEW)
		{
			// NEW reversal. SubServiceCode is REVERSAL, Amount is fixed at 0 and Transaction_ID is
			// empty. Only the timestamp, external reference, currency and country are filled in
			// Transaction_Info, and there is no Card_Info block.
			strSaleRequest 					=	"<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<CardRQ>"
					+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> "
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Password>"+escape(rb.getRb_Password())+"</Password>"
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Transaction_Info>"
					+"<Tip></Tip>"
					+"<Service_Code>CREDIT</Service_Code> "
					+"<SubServiceCode>REVERSAL</SubServiceCode>"
					+"<Amount>0</Amount> "
					+"<Fee>0</Fee> "
					+"<Tax Name=\"TOTAL\">0</Tax>"
					+"<Tax Name=\"SALE\">0</Tax> "
					+"<Tax Name=\"SERVICE\">0</Tax> "
					+"<Tax Name=\"DUTY\">0</Tax> "
					+"<Requested_Amount></Requested_Amount> "
					+"<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
					+"<Transaction_ID></Transaction_ID>"
					+"<External_Ref_Number>"+strExternalTranID+"</External_Ref_Number> "
					+"<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
					+"<Country_Code>"+getCountryCode()+"</Country_Code> "
					+"<Task_ID></Task_ID> "
					+"<Host_Ref_Number></Host_Ref_Number>"
					+"</Transaction_Info>"
					+ "</CardRQ>"
					+ "</TransNox_API_Interface>"
					+ "</InfoNox_Interface>";
		}
		else if(XMLTYPE == OLD)
		{
			// OLD reversal. It adds an empty Type, a fixed Corporation_ID, literal USD and US, and
			// empty Card_Info and Customer_Info blocks, and it omits Password.
			strSaleRequest 					=	"<?xml version=\"1.0\"?>"
					+"<InfoNox_Interface>"
					+"<TransNox_API_Interface>"
					+"<CardRQ>"
					+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Corporation_ID>0001</Corporation_ID> <Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> "
					+"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>"
					+"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator>"
					+"<Version>"+getVersion()+"</Version>"
					+"</Device_Info>"
					+"<Transaction_Info>"
					+"<Tip></Tip>"
					+"<Service_Code>CREDIT</Service_Code> "
					+"<SubServiceCode>REVERSAL</SubServiceCode> "
					+"<Type></Type> "
					+"<Amount>0</Amount> "
					+"<Fee>0</Fee> "
					+"<Tax Name=\"TOTAL\">0</Tax>"
					+"<Tax Name=\"SALE\">0</Tax> "
					+"<Tax Name=\"SERVICE\">0</Tax> "
					+"<Tax Name=\"DUTY\">0</Tax> "
					+"<Requested_Amount></Requested_Amount> "
					+"<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
					+"<Transaction_ID></Transaction_ID>"
					+"<External_Ref_Number>"+strExternalTranID+"</External_Ref_Number> "
					+"<Currency_Code>USD</Currency_Code> "
					+"<Country_Code>US</Country_Code> "
					+"<Task_ID></Task_ID> "
					+"<Host_Ref_Number></Host_Ref_Number>"
					+"</Transaction_Info>"
					+"<Card_Info> "
					+"<Type></Type> "
					+"<Number></Number>"
					+"<ExpirationDate></ExpirationDate>"
					+"<CVV2_Availability></CVV2_Availability> "
					+"<CVV2></CVV2> "
					+"<Track2></Track2>"
					+"<Track1></Track1> "
					+"<Cardholder></Cardholder>"
					+"<Entry_Mode></Entry_Mode>"
					+"<Billing_Address>"
					+"<ZipCode></ZipCode>"
					+"<StreetAddress></StreetAddress>"
					+"<City></City>"
					+"<Country></Country>"
					+"<Phone></Phone>"
					+"</Billing_Address>"
					+"</Card_Info>"
					+"<Customer_Info>"			
					+"<Name></Name>"
					+"<Address>"
					+"<StreetAddress></StreetAddress>"
					+"<Address2></Address2>"
					+"<City></City>"
					+"<State></State>"
					+"<ZipCode></ZipCode>"
					+"<Country></Country>"
					+"</Address>"
					+"</Customer_Info>"+ "</CardRQ>"
					+ "</TransNox_API_Interface>"
					+ "</InfoNox_Interface>";
		}
		return strSaleRequest;
	}

	/**
	 * Sale and auth-only request for encrypted track data. It uses the NEW templates of
	 * createSaleRequest with an Encrypted_Card_Data element added at the start of Card_Info,
	 * holding a fixed encryption type literal and the bean's encrypted track. XMLTYPE is not
	 * consulted, and unlike createSaleRequest it does not stamp the bean's transaction time.
	 */
	public String createIDTechSaleRequest() 
	{
		RequestBean 	rb 								= MainActivity.bean;
		String 			transType 						= MainActivity.bean.getRb_transactionType();

		// The type is logged before use; a null type is logged as the text null and then throws at
		// the equals call below.
		MainActivity.showLog("transType ::"+transType);
		// Only SALE and AUTHONLY build a request here; any other type leaves strSaleRequest as the
		// previous build left it.
		if(transType.equals("SALE"))
		{
			// Same expiry split as createSaleRequest: NOT drops the ExpirationDate element.
			if(getExpiryDate().equals("NOT"))
			{	
				// SALE without expiry. getAmount, getRequestedAmount and generateExternalTransID
				// run here with the same side effects and failures as in createSaleRequest.
				strSaleRequest 					=	"<?xml version=\"1.0\"?>"
						+"<InfoNox_Interface>"
						+"<TransNox_API_Interface>"
						+"<CardRQ>"
						+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
						"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
						"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
						+ "</Device_Info>"
						+ "<Transaction_Info>"
						+ "<Signature>"+getSignature()+"</Signature>"
						+ "<Tip>"+getTips()+"</Tip>"
						+ "<Service_Code>CREDIT</Service_Code> "
						+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
						+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
						+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
						+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
						+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
						+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
						+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
						+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
						+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
						+ "<Task_ID>"+getTaskID()+"</Task_ID> "
						+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
						+ "</Transaction_Info>"
						+ "<Card_Info> <Encrypted_Card_Data><Encryption_Type>IDT_TDES</Encryption_Type><TrackData>"+getEncryptedTrackData()+"</TrackData></Encrypted_Card_Data> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
						+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
						+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
						+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
						+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
						+ "<City></City><Phone></Phone></Billing_Address>"
						+ "</Card_Info>"
						+ "</CardRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";
			}
			else
			{
				// SALE template with the ExpirationDate element added after Number.
				strSaleRequest 					=	"<?xml version=\"1.0\"?>"
						+"<InfoNox_Interface>"
						+"<TransNox_API_Interface>"
						+"<CardRQ>"
						+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
						"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
						"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
						+ "</Device_Info>"
						+ "<Transaction_Info>"
						+ "<Signature>"+getSignature()+"</Signature>"
						+ "<Tip>"+getTips()+"</Tip>"
						+ "<Service_Code>CREDIT</Service_Code> "
						+ "<SubServiceCode>"+getSubService()+"</SubServiceCode> "
						+ "<Type>"+getTransactionType()+"</Type> <Amount>"+getAmount()+"</Amount> "
						+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
						+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
						+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
						+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
						+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
						+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
						+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
						+ "<Task_ID>"+getTaskID()+"</Task_ID> "
						+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
						+ "</Transaction_Info>"
						+ "<Card_Info> <Encrypted_Card_Data><Encryption_Type>IDT_TDES</Encryption_Type><TrackData>"+getEncryptedTrackData()+"</TrackData></Encrypted_Card_Data> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
						+ "<ExpirationDate>"+getExpiryDate()+"</ExpirationDate>"
						+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
						+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
						+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
						+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
						+ "<City></City><Phone></Phone></Billing_Address>"
						+ "</Card_Info>"
						+ "</CardRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";
			}

		}
		else if(transType.equals("AUTHONLY"))
		{
			// AUTHONLY uses the same expiry split.
			if(getExpiryDate().equals("NOT"))
			{	
				// Auth-only without expiry. As in createSaleRequest there is no Type element, and
				// Amount follows SubServiceCode directly.
				strSaleRequest 					=	"<?xml version=\"1.0\"?>"
						+"<InfoNox_Interface>"
						+"<TransNox_API_Interface>"
						+"<CardRQ>"
						+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
						"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
						"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
						+ "</Device_Info>"
						+ "<Transaction_Info>"
						+ "<Signature>"+getSignature()+"</Signature>"
						+ "<Tip>"+getTips()+"</Tip>"
						+ "<Service_Code>CREDIT</Service_Code> "
						+ "<SubServiceCode>"+getSubService()+"</SubServiceCode>"
						+ "<Amount>"+getAmount()+"</Amount> "
						+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
						+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
						+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
						+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
						+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
						+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
						+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
						+ "<Task_ID>"+getTaskID()+"</Task_ID> "
						+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
						+ "</Transaction_Info>"
						+ "<Card_Info> <Encrypted_Card_Data><Encryption_Type>IDT_TDES</Encryption_Type><TrackData>"+getEncryptedTrackData()+"</TrackData></Encrypted_Card_Data> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
						+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
						+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
						+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
						+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
						+ "<City></City><Phone></Phone></Billing_Address>"
						+ "</Card_Info>"
						+ "</CardRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";
			}
			else
			{
				// Auth-only template with the ExpirationDate element added.
				strSaleRequest 					=	"<?xml version=\"1.0\"?>"
						+"<InfoNox_Interface>"
						+"<TransNox_API_Interface>"
						+"<CardRQ>"
						+"<Device_Info><Device_Type>MOBILE_PASS</Device_Type><Merchant_ID>"+rb.getRb_MerchantID()+"</Merchant_ID> " +
						"<Device_ID>"+rb.getRb_DeviceID()+"</Device_ID>" +
						"<Unique_ID>"+getIMEI()+"</Unique_ID><Operator>"+escape(rb.getRb_UserID())+"</Operator><Password>"+escape(rb.getRb_Password())+"</Password><Version>"+getVersion()+"</Version>"
						+ "</Device_Info>"
						+ "<Transaction_Info>"
						+ "<Signature>"+getSignature()+"</Signature>"
						+ "<Tip>"+getTips()+"</Tip>"
						+ "<Service_Code>CREDIT</Service_Code> "
						+ "<SubServiceCode>"+getSubService()+"</SubServiceCode>"
						+ "<Amount>"+getAmount()+"</Amount> "
						+ "<Fee>0</Fee> <Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax> "
						+ "<Tax Name=\"SERVICE\">0</Tax> <Tax Name=\"DUTY\">0</Tax> "
						+ "<Requested_Amount>"+getRequestedAmount()+"</Requested_Amount> "
						+ "<Time_Stamp>"+getDateTime()+"</Time_Stamp> "
						+ "<Transaction_ID>"+getTransactionID()+"</Transaction_ID>"
						+ "<External_Ref_Number>"+generateExternalTransID()+"</External_Ref_Number> "
						+ "<Currency_Code>"+getCurrencyCode()+"</Currency_Code> "
						+ "<Country_Code>"+getCountryCode()+"</Country_Code> "
						+ "<Task_ID>"+getTaskID()+"</Task_ID> "
						+ "<Host_Ref_Number>"+getHostRefNo()+"</Host_Ref_Number>"
						+ "</Transaction_Info>"
						+ "<Card_Info> <Encrypted_Card_Data><Encryption_Type>IDT_TDES</Encryption_Type><TrackData>"+getEncryptedTrackData()+"</TrackData></Encrypted_Card_Data> <Type>"+getCardType()+"</Type> <Number>"+getCCNo()+"</Number>"
						+ "<ExpirationDate>"+getExpiryDate()+"</ExpirationDate>"
						+ "<CVV2_Availability>"+getCVV2Availability()+"</CVV2_Availability> <CVV2>"+getCVV2()+"</CVV2> <Track2>"+getTrack2()+"</Track2>"
						+ "<Track1>"+getTrack1()+"</Track1> <Cardholder>PRESENT</Cardholder>"
						+ "<Entry_Mode>"+getMode()+"</Entry_Mode>"
						+ "<Billing_Address><ZipCode>"+getZipcode()+"</ZipCode><StreetAddress></StreetAddress>"
						+ "<City></City><Phone></Phone></Billing_Address>"
						+ "</Card_Info>"
						+ "</CardRQ>"
						+ "</TransNox_API_Interface>"
						+ "</InfoNox_Interface>";
			}

		}
		// Returns the newly built request. For other types it returns the earlier content of
		// strSaleRequest, which is null if nothing has been built on this instance.
		return strSaleRequest;
	}


}
