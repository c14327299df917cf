package com.renvilia.mpa.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvilia.mpa.app.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the serial (SPP) link to the Bluetooth printer and its card reader. One thread connects
 * and another reads; everything is reported to MainActivity's Handler as MESSAGE_STATE_CHANGE
 * (arg1 is one of the STATE_ values), MESSAGE_READ, MESSAGE_WRITE and MESSAGE_TOAST.
 */
public class BluetoothPrinterService {

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// arg1 values of MESSAGE_STATE_CHANGE, as MainActivity's Handler reads them
	private static final int STATE_NONE = 0;			// stopped
	private static final int STATE_LISTEN = 1;		// idle, after a failed connect
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;
	private static final int STATE_LOST = 5;			// the link dropped

	// Failed tries before a connect gives up. Only a success and DiscoverDevice reset the count,
	// so after a give-up other callers' connects get a single try.
	private static final int MAX_CONNECTION_COUNT = 3;
	private static final long RETRY_DELAY = 1000;

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	/**
	 * Failed connect tries so far. DiscoverDevice sets it to 0 before a connect the user asked
	 * for; a successful connect sets it to 0 as well.
	 */
	public int mConnectionCount = 0;

	public BluetoothPrinterService(Handler handler) {
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Drops any earlier link and starts connecting to the device in the background. The result
	 * arrives as state 3 (connected) or state 1 plus a toast (failed).
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(ConnectThread thread, BluetoothSocket socket) throws IOException {
		if (mConnectThread != thread) {
			// stop() or a newer connect() came first
			socket.close();
			return;
		}
		ConnectedThread t = new ConnectedThread(socket);
		mConnectThread = null;
		mConnectedThread = t;
		mConnectedThread.start();
		mConnectionCount = 0;
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Writes the bytes to the printer if a link is up. Any thread may call it; each call posts one
	 * MESSAGE_WRITE, because MainActivity counts four of them as one finished print.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			r = mConnectedThread;
		}
		if (r != null) {
			r.write(out);
		}
		mHandler.obtainMessage(MainActivity.MESSAGE_WRITE, -1, -1, out).sendToTarget();
	}

	/**
	 * Counts a failed try. Returns true if the thread should try again; once the tries are used up
	 * it reports state 1 and a toast. A thread that stop() or a newer connect() dropped just ends.
	 */
	private synchronized boolean connectionFailed(ConnectThread thread) {
		if (mConnectThread != thread) {
			return false;
		}
		mConnectionCount++;
		if (mConnectionCount < MAX_CONNECTION_COUNT) {
			return true;
		}
		mConnectThread = null;
		sendToast("Unable to connect device");
		setState(STATE_LISTEN);
		return false;
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThread != thread) {
			return;
		}
		mConnectedThread.cancel();
		mConnectedThread = null;
		sendToast("Device connection was lost");
		setState(STATE_LOST);
	}

	private synchronized boolean isCurrent(ConnectThread thread) {
		return mConnectThread == thread;
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Opens the RFCOMM socket. Connecting to an unpaired printer starts pairing, and a try can
	 * fail while the user confirms it from the notification bar, so it tries again up to
	 * MAX_CONNECTION_COUNT.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private volatile BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			while (isCurrent(this)) {
				try {
					mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
					mmSocket.connect();
					connected(this, mmSocket);
					return;
				} catch (IOException e) {
					MainActivity.showLog("Error in connect ::" + e.toString());
					cancel();
					if (!connectionFailed(this)) {
						return;
					}
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				MainActivity.showLog("Error in closing socket ::" + e.toString());
			}
		}
	}

	/**
	 * Reads the open link. Each read gets a fresh buffer and goes out as one MESSAGE_READ, since
	 * the Handler uses the bytes later on the UI thread; one read carries one card swipe.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		}

		public void run() {
			try {
				while (true) {
					byte[] buffer = new byte[1024];
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						break;
					}
					mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
				MainActivity.showLog("Error in read ::" + e.toString());
			}
			connectionLost(this);
		}

		public synchronized void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				MainActivity.showLog("Error in write ::" + e.toString());
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				MainActivity.showLog("Error in closing socket ::" + e.toString());
			}
		}
	}
}
