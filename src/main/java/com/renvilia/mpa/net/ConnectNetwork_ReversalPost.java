/*
 * Posts a reversal message to a URI on a background thread and lets a caller block until the
 * response bytes arrive. start() saves the URI and message and starts a thread whose run() calls
 * makeHttpConnection(), stores the result in the inherited data field, sets download_well and
 * wakes getData(). When the request fails with an I/O, arithmetic or general error, it is queued
 * again on MainActivity.jobReverseRequest as a new JobReverseRequest. The external transaction id
 * for that job comes from the object passed to the constructor. Callers call start() first and
 * then getData().
 */
package com.renvilia.mpa.net;

import com.renvilia.mpa.app.MainActivity;
import com.renvilia.mpa.utils.job.JobReverseRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ConnectNetwork_ReversalPost extends ConnectNetwork_Post
		implements Runnable {

	String strExternalTransID = null;
	public ConnectNetwork_ReversalPost() {

	}
	/**
	 * The object has to be the JobReverseRequest being sent, because the failure paths cast it to
	 * read its external transaction id.
	 */
	public ConnectNetwork_ReversalPost(Object object) {
		this.object = object;
	}

	/**
	 * Outside demo mode this returns at once, since the request runs on a new thread.
	 */
	public void start(String URI, String msg) {
		try {

			// When MODE is 0, no request is made and no thread is started; the call pauses for
			// 500 ms and then releases getData() with no data.
			if (MainActivity.MODE == MainActivity.DEMO_MODE) {
				Thread.sleep(500);
				synchronized (this) {
					download_well = true;
					notifyAll();
				}
			} else {
				this.URI = URI;
				this.message = msg;
				// Spaces in the URI become '+', so "a b" is sent as "a+b".
				this.URI = this.URI.replace(' ', '+');
				new Thread(this).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error in ConnectNetwork_ReversalPost start()"
					+ e.toString());
		}
	}

	public byte[] makeHttpConnection(String URI, String msg) {

		byte responseBytes[]=null;
		HttpClient httpclient = null;
		strExternalTransID =strExternalTransID;
	
		try {
			// The start time is stored on MainActivity before the client is built, so it includes
			// connection setup.
			MainActivity.connectionStartTime = System.currentTimeMillis();

			httpclient = new DefaultHttpClient();
			
			 System.out.println("REVERSAL URL ::" + URI);
			 System.out.println("REVERSAL request message::" + msg);
			HttpPost httppost = new HttpPost(URI);

			// The socket read timeout is 120000 ms, which is two minutes; a read that times out
			// raises an InterruptedIOException, which the catch below requeues.
			httpclient.getParams().setParameter("http.socket.timeout",
					new Integer(120000));
			httppost.setHeader("Content-Type", "text/xml");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The whole message goes out as one UTF-8 URL-encoded form field called "name".
			nameValuePairs.add(new BasicNameValuePair("name", msg));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));
			HttpResponse response = httpclient.execute(httppost);

			int responsecode;
			responsecode = response.getStatusLine().getStatusCode();
			 System.out.println("Reversal RQ responsecode ::" + responsecode);
			// Only a 200 yields bytes, decoded with the platform default charset; any other code
			// returns null. Of those, only 503, 500, 404 and 206 also set a message.
			if (responsecode == 200) {
				String str = EntityUtils.toString(response.getEntity());
				 System.out.println("Data -->" + str);
				responseBytes = str.getBytes();
				
				
			}
		
			if (responsecode == 503) {
				setErrorMsg("We are sorry for the inconvenience ,The server is temporary down for maintenance please try after sometime.");
			} else if (responsecode == 500) {
				setErrorMsg("We are sorry for the inconvenience ,The server encountered an unexpected condition which prevented it from fulfilling the request.");
			} else if (responsecode == 404) {
				setErrorMsg("We are sorry for the inconvenience ,The requested uri was not found.");
			}else if(responsecode == 206){
				setErrorMsg("We are sorry for the inconvenience ,The server is temporary down for maintenance please try after sometime.");
			}

		} catch (SecurityException e) {
			setErrorMsg("Please Select Yes whenever you see the popup which says \"Would you like to Send/Receive data using GPRS?\" You might have to exit the application and and restart again.");
		} catch (ConnectTimeoutException e) {
			
			
			setErrorMsg("Request timed out.");
		} catch (InterruptedIOException e) {
			
		
			// The requeued job keeps the same URI and message and the original job's external
			// transaction id.
			JobReverseRequest job = (JobReverseRequest) object;
			
			MainActivity.jobReverseRequest.addJob(new JobReverseRequest(URI, msg,job.getExternalTransID()));
			setErrorMsg("Request timed out.");
		} catch (IOException e) {
			
			JobReverseRequest job = (JobReverseRequest) object;
			MainActivity.jobReverseRequest.addJob(new JobReverseRequest(URI, msg,job.getExternalTransID()));
			setErrorMsg("Request timed out.");

		} catch (ArithmeticException e) {
			JobReverseRequest job = (JobReverseRequest) object;
			MainActivity.jobReverseRequest.addJob(new JobReverseRequest(URI, msg,job.getExternalTransID()));
			setErrorMsg("Request timed out.");

		} catch (Exception e) {
			setErrorMsg("We were  unable to process your request.");
			e.printStackTrace();
			System.out.println("Error in ConnectNetwork_ReversalPost makeHttpConnection()"
					+ e.toString());
			JobReverseRequest job = (JobReverseRequest) object;
			MainActivity.jobReverseRequest.addJob(new JobReverseRequest(URI, msg,job.getExternalTransID()));

		} finally {
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpclient.getConnectionManager().shutdown();
		}
		
		return responseBytes;
	}
	/**
	 * Set by run() or by demo-mode start() and never reset here, so one instance serves only a
	 * single request.
	 */
	public volatile boolean download_well=false;
	/**
	 * Blocks until run() calls notifyAll unless the download already finished; it returns null if
	 * the request failed.
	 */
	public synchronized byte[] getData() {
		try {
			// Because run() holds this monitor for the whole request, a caller either waits here
			// before it starts or gets in only after the flag is set.
			if (!download_well) {
				System.out.println("###-- 1 --###");
				wait();
				System.out.println("###-- 2 --###");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error in getData ::" + e.toString());
		}
		return data;
	}
	
	

	/**
	 * Synchronized so that notifyAll() is legal and getData() cannot read data while the request
	 * is running.
	 */
	public synchronized void run() {
		try {

			data = makeHttpConnection(URI, message);
			// Marked finished whatever the outcome, so a getData() that comes later returns at once.
			download_well = true;

			try {
				notifyAll(); // Notify who weat for me
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error in ConnectNetwork_ReversalPost ::" + e.toString());
		}
	}

}
