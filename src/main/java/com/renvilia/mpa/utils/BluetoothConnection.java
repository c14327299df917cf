/*
 * Finds nearby Bluetooth devices whose names start with "MPS" or "WOO" and fills the MainActivity
 * collections behind its discovered-devices page. doDiscovery clears those collections and calls
 * init, which registers mReceiver and seeds the lists with matching bonded devices. It then starts
 * an adapter scan. mReceiver adds matching unbonded devices as the scan reports them, and when the
 * scan ends it switches MainActivity to the DISCOVERED_DEVICES page. Devices whose address is in
 * MainActivity.dbDeviceList are left out at both stages. The remaining methods wrap adapter
 * queries and the system requests that enable Bluetooth or make this device discoverable.
 */
package com.renvilia.mpa.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;

import com.renvilia.mpa.app.Constants;
import com.renvilia.mpa.app.MainActivity;
import com.renvilia.mpa.app.R;

import java.util.Set;

public class BluetoothConnection implements Constants {

	/**
	 * The platform's default adapter, which is null on hardware without Bluetooth.
	 * isBluetoothEnabled and enableBluetooth check for null, while ensureDiscoverable, doDiscovery
	 * and cancelDiscovery expect an adapter to be present.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	public AnimationDrawable netAnimation = null;
	/**
	 * The activity whose collections, resources, receivers and page switching this class drives.
	 */
	private MainActivity mainactivity = null;

	/**
	 * Only stores the activity and looks up the adapter; no receiver is registered until
	 * doDiscovery runs init.
	 */
	public BluetoothConnection(MainActivity mainactivity) {
		try {
			this.mainactivity = mainactivity;
			MainActivity.showLog("-- BluetoothConnection Constructor --");
			if (null == mBluetoothAdapter) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in BluetoothConnection ::"	+ e.toString());
		}

	}

	/**
	 * Registers mReceiver for both actions and seeds the lists with paired devices, because the
	 * receiver's found branch skips bonded devices.
	 */
	private void init() {
		try{
			MainActivity.showLog("-- BluetoothConnection onCreate --");

			//Register for broadcast when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			mainactivity.registerReceiver(mReceiver, filter);

			//Register for broadcast when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mainactivity.registerReceiver(mReceiver, filter);

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			MainActivity.showLog("pairedDevices size -->"+ pairedDevices.size());
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					MainActivity.showLog("paired devices -->"+ device.getName()+ " address -->"+ device.getAddress()+ " isContain -->"+ mainactivity.discoveredDevice.contains(device.getAddress()));
					// A null name is rejected first, so startsWith cannot throw on it.
					if (device.getName() != null && (device.getName().startsWith("MPS") || device.getName().startsWith("WOO"))) {
						// An address already in dbDeviceList is not offered again. Other matches
						// go into pairedDevice, into the discovered name-to-address map and into
						// the name list.
						if(!mainactivity.dbDeviceList.contains(device.getAddress())){
							mainactivity.pairedDevice.put(device.getName(),device.getAddress());
							mainactivity.discoveredDevice.put(device.getName(),device.getAddress());
							mainactivity.discoveredDeviceName.addElement(device.getName());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in BluetoothConnection init() ::"+ e.toString());
		}
	}

	public BluetoothAdapter getBTAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * Returns false when there is no adapter instead of throwing.
	 */
	public boolean isBluetoothEnabled() {
		boolean flag=false;
		if (mBluetoothAdapter != null) {
			flag = mBluetoothAdapter.isEnabled();
		}
		return flag;
	}

	public void enableBluetooth(){
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The system asks the user, and the answer comes back to MainActivity's activity
				// result under REQUEST_ENABLE_BT.
				mainactivity.startActivityForResult(enableIntent, MainActivity.REQUEST_ENABLE_BT);
			}
		}
	}

	public void ensureDiscoverable() {
		// Does nothing if the device is already connectable and discoverable.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Requests a 300-second discoverable window.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			mainactivity.startActivity(discoverableIntent);
		}
	}

	public void doDiscovery() {
		try{
			// Clearing runs before init so that the bonded devices init adds survive into this
			// scan's results.
			mainactivity.discoveredDevice.clear();
			mainactivity.discoveredDeviceName.removeAllElements();
			init();
			// Shows progress text while the scan runs; the finished broadcast later replaces the
			// page.
			mainactivity.setMessageToStartedProgress(mainactivity.getResources().getText(R.string.discoverdevice_msg2).toString());
			mBluetoothAdapter.startDiscovery();
		}catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in doDiscovery ::"+ e.toString());
		}
	}

	public void cancelDiscovery() {
		mBluetoothAdapter.cancelDiscovery();
	}

	// The BroadcastReceiver that listens for discovered devices and for the end of discovery
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the two actions registered in init; any other action does nothing.
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				MainActivity.showLog("ACTION_FOUND -->");
				// fetch the bluetooth device intent extra
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If it's already paired, skip it, because it's been listed
				// already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					MainActivity.showLog("device name -->" + device.getName()
							+ " address -->" + device.getAddress()	+ " isContain -->"+ mainactivity.discoveredDevice.contains(device.getAddress()));
					// Uses the same name filter as init and also skips the device when
					// discoveredDevice.contains reports its address.
					if (device.getName() != null && (device.getName().startsWith("MPS") || device.getName().startsWith("WOO"))&& !mainactivity.discoveredDevice.contains(device.getAddress())) {
						if(!mainactivity.dbDeviceList.contains(device.getAddress())){
							mainactivity.discoveredDevice.put(device.getName(),device.getAddress());	
							mainactivity.discoveredDeviceName.addElement(device.getName());
						}
					}
				}
				// When discovery is finished, show the discovered devices page
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				MainActivity.showLog("ACTION_DISCOVERY_FINISHED -->");

				// With no matches, the resource message is inserted as both key and value, so the
				// lists are not empty when the page opens.
				if(mainactivity.discoveredDevice.size() == 0){
					String strNoMPS = mainactivity.getResources().getText(R.string.discoverdevice_msg3).toString();
					mainactivity.discoveredDevice.put(strNoMPS, strNoMPS);
					mainactivity.discoveredDeviceName.addElement(strNoMPS);
				}

				// The page switch and view refresh happen only here, once the scan has finished.
				MainActivity.setCurrentPage(DISCOVERED_DEVICES);
				mainactivity.setViewToDisplayablePage();
			}
		}
	};
}
