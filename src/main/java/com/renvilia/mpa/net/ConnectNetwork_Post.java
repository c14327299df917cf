/*
 * Sends a message by HTTP POST and keeps either the response bytes or a user-facing error message
 * for the caller to read afterwards. Each instance stamps itself with its creation time and writes
 * that id to the static MainActivity.currentConnection_ID, so that field holds the id of the most
 * recently built instance. start() is the entry point: it either skips the network in demo mode or
 * calls makeHttpConnection and stores the result for getData(), while getErrorMsg() reports
 * failures.
 */
package com.renvilia.mpa.net;

import com.renvilia.mpa.app.MainActivity;

import java.io.InterruptedIOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ConnectNetwork_Post
{
	private ClientConnectionManager   clientConnectionManager;
	private HttpContext               context;
	private HttpParams                params;
	private String                    responseString     = null;

	protected String                  URI                = null;
	protected String                  message            = null;
	protected byte[]                  data               = null;
	private boolean                   isDoundload        = false;
	private String                    errorMsg           = null;

	protected Object                  object             = null;

	// used when connection called for email sending in app demo mode
	private boolean                   isEmailSendinDemoMode = false;

	/**
	 * Creation time in milliseconds, so two instances made within the same millisecond share an
	 * id.
	 */
	private volatile long             connection_ID;

	public ConnectNetwork_Post()
	{
		setConnection_ID( System.currentTimeMillis() );
		MainActivity.currentConnection_ID = getConnection_ID();
	}

	/**
	 * Passing true lets start() reach the network even in demo mode.
	 */
	public ConnectNetwork_Post(final boolean mode)
	{
		isEmailSendinDemoMode = mode;
		setConnection_ID( System.currentTimeMillis() );
		MainActivity.currentConnection_ID = getConnection_ID();
	}

	public String getResponceString()
	{
		return responseString;
	}

	public long getConnection_ID()
	{
		return connection_ID;
	}

	private void setConnection_ID(final long connection_ID)
	{
		this.connection_ID = connection_ID;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public void setErrorMsg(final String errorMsg)
	{
		MainActivity.showLog( "Error Msg ::" + errorMsg );
		this.errorMsg = errorMsg;
	}

	/**
	 * Catches every exception, so callers never see a throw; when nothing is fetched, data keeps
	 * its previous value, which is null for a new instance.
	 */
	public void start(final String url, final String msg)
	{
		try
		{
			// mode 0 skips the network unless an email is being sent
			if ( ( MainActivity.MODE == MainActivity.DEMO_MODE ) && ( !isEmailSendinDemoMode ) )
			{
				// Demo mode without the email flag only waits one second and never touches data.
				Thread.sleep( 1000 );
			}
			else
			{
				URI = url;
				message = msg;
				// Spaces become plus signs, e.g. "a b c" becomes "a+b+c"; no other characters are
				// encoded.
				URI = URI.replace( ' ', '+' );

				data = makeHttpConnection( URI, message );
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog( "Error in ConnectNetwork_Post start()" + e.toString() );
		}

	}

	public byte[] makeHttpConnection(final String url, final String msg)
	{
		// Stays null unless the server answers 200, so a null result means an exception or a
		// non-200 status.
		byte[] responceArr = null;
		HttpClient httpclient = null;
		try
		{
			MainActivity.connectionStartTime = System.currentTimeMillis();
			httpclient = new DefaultHttpClient();
			MainActivity.showLog( "URL ::" + url );
			MainActivity.showLog( "request message::" + msg );
			// The request gets a socket read timeout of 2*60*1000 = 120000 ms and carries msg as a
			// text/xml body.
			final HttpPost httppost = new HttpPost( url );
			 // set timeout
		    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 2*60*1000); 
			httppost.setHeader( "Content-Type", "text/xml" );
			httppost.setEntity( new StringEntity( msg ) );
			// Execute HTTP Post Request
			final HttpResponse response = httpclient.execute( httppost );

			MainActivity.showLog( "response::" + response );
			final int responsecode = response.getStatusLine().getStatusCode();
			MainActivity.showLog( "responsecode::" + responsecode );
			if ( responsecode == 200 )
			{
				// Reads the whole body as a string, then converts it to bytes with the platform
				// default charset.
				final String responce = EntityUtils.toString( response.getEntity() );
				MainActivity.showLog( "Data -->" + responce );
				responceArr = responce.getBytes();
			}

			// Only these statuses set a message, and 206 reuses the 503 text; any other non-200
			// status returns null and leaves errorMsg as it was.
			if ( responsecode == 503 )
			{
				setErrorMsg( "We are sorry for the inconvenience. The server is temporary down for maintenance please try after sometime." );
			}
			else if ( responsecode == 500 )
			{
				setErrorMsg( "We are sorry for the inconvenience. The server encountered an unexpected condition which prevented it from fulfilling the request." );
			}
			else if ( responsecode == 404 )
			{
				setErrorMsg( "We are sorry for the inconvenience. The requested uri was not found." );
			}
			else if ( responsecode == 206 )
			{
				setErrorMsg( "We are sorry for the inconvenience. The server is temporary down for maintenance please try after sometime." );
			}
		}
		catch (final SecurityException se)
		{
			setErrorMsg( "Please Select Yes whenever you see the popup which says \"Would you like to Send/Receive data using GPRS?\" You might have to exit the application and and restart again." );
		}
		catch (final ConnectTimeoutException e)
		{
			// ConnectTimeoutException is a subclass of InterruptedIOException, so this catch has
			// to come before the next one or the code will not compile; both give the same
			// message.
			setErrorMsg( "Request timed out." );
		}
		catch (final InterruptedIOException e)
		{
			setErrorMsg( "Request timed out." );
		}
		catch (final Exception e)
		{
			setErrorMsg( "We were  unable to process your request." );
			e.printStackTrace();
			MainActivity.showLog( "Error in ConnectNetwork_Post makeHttpConnection() ::" + e.toString() );
		}
		finally
		{
			// Releases the client's connections on every path, including after a caught exception.
			httpclient.getConnectionManager().shutdown();
		}

		return responceArr;
	}

	public byte[] getData()
	{
		return data;
	}
}
