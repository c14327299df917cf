/*
 * Builds one of three device-list screens inside MainActivity, chosen by
 * MainActivity.getCurrentPage(): discovered Bluetooth devices to pair with, stored devices to
 * remove, or stored devices to make the default. The constructor calls loadPage at once, which
 * sizes the shared ListView for the screen height and then wires the page-specific label, adapter
 * and click handler. The private adapter reads its rows from mainactivity.discoveredDeviceName or
 * mainactivity.dbDeviceName, depending on the current page. The deviceAddress field carries the
 * clicked device from the remove and set-default handlers into isDefaultDevice and
 * delteDeviceListRec. Removing the default device goes through a confirmation dialog, which also
 * clears the stored device name and address.
 */
package com.renvilia.mpa.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class DiscoverDevice  implements Constants {
	
	/**
	 * The activity that owns every view, device collection, Bluetooth service and page switch used
	 * here; all pages and handlers act through it.
	 */
	private final MainActivity mainactivity;
	
	private ListView devicelist;
	private ArrayAdapter<String> mDevicesArrayAdapter;
	private BluetoothDevice device;
	private TextView listLabel;
	
	/**
	 * Address of the device last clicked on the remove or set-default page. It starts empty and
	 * must be set before isDefaultDevice or delteDeviceListRec runs, because both compare stored
	 * rows against it.
	 */
	private String deviceAddress = "";
	
	public DiscoverDevice(MainActivity mainactivity) {
		this.mainactivity = mainactivity;
		loadPage();
		
	}
	
	/**
	 * Views with these ids must exist in the activity's current layout. Any exception, such as a
	 * missing view, is caught and logged, leaving the page partly set up. Pages other than the
	 * three handled at the end get no adapter or click handler.
	 */
	public void loadPage() {
		
		try {
				
			if (MainActivity.MODE != MainActivity.DEMO_MODE) {
				 ( (TextView)mainactivity.findViewById(R.id.demomode)).setVisibility(View.INVISIBLE);
			}else {
					TableRow demoRow = (TableRow) mainactivity.findViewById(R.id.demoRow);
					// In demo mode the row fills the parent but has a bottom margin of screen
					// height minus 20. For an 800-pixel screen that margin is 780, which confines
					// the row to the top 20 pixels.
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					mainactivity.getScreeHeight();
					param.setMargins(0, 0, 0, mainactivity.getScreeHeight()-20);
					demoRow.setLayoutParams(param);
					demoRow.setGravity(Gravity.CENTER);
				}
				
			listLabel = (TextView) mainactivity.findViewById(R.id.lblDiscoveredDevices);
			devicelist = (ListView)mainactivity.findViewById(R.id.deviceList);
			// The list is 150 pixels tall unless the screen is exactly 1280 high, where it becomes
			// 350. Margins are matched against exact heights only, so an unlisted height such as
			// 480 falls through to the last branch, giving margins of 10, 110, 10 and 40.
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,150);
			
			// Position and size the device list according to the screen height
			if (mainactivity.getScreeHeight() == 800 || mainactivity.getScreeHeight() == 854 ) {
				param.setMargins(10, 180, 10, 100);
			}else if (mainactivity.getScreeHeight() == 1024) {
				param.setMargins(10, 210, 10, 100);
			}else if (mainactivity.getScreeHeight() == 1280 ) {
				param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,350);
				param.setMargins(30, 260, 30, 100);
			}else if (mainactivity.getScreeHeight() == 432 || mainactivity.getScreeHeight() == 400) {
				param.setMargins(10, 80, 10, 20);
			}
			 else if (mainactivity.getScreeHeight() == 320) {
				 param.setMargins(10, 70, 10, 0);
			}else{
				param.setMargins(10, 110, 10, 40);
			}
			devicelist.setLayoutParams(param);
			
			if (MainActivity.getCurrentPage() == DISCOVERED_DEVICES) {
				loadDiscoveredDevice();
			}else if (MainActivity.getCurrentPage() == REMOVE_DEVICE) {
				loadRemoveDevice();
			}else if (MainActivity.getCurrentPage() == SETDEFAULT_DEVICE) {
				loadSetDefaultDevice();
			}
				
		}catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in Load DiscoverDevice ::" + e.getMessage());
		}
	}
	
	/**
	 * Labels the page for pairing, binds the adapter to the discovered-device names and sets the
	 * row-click and Discover-button behaviour.
	 */
	protected void loadDiscoveredDevice() {
		
		
		
		try {
			
			
			
			listLabel.setText("Select device for pairing");
			
			devicelist
			.setAdapter(new EfficientAdapter(mainactivity));
			devicelist.setCacheColorHint(0);

			devicelist.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Discovery is stopped before a connection is attempted, because
								// Bluetooth discovery is a heavy operation that slows connections.
								mainactivity.btConn.cancelDiscovery();
								TextView txtView = (TextView) view.findViewById(R.id.text);
								String deviceFriendlyName = txtView.getText().toString();
								// The row's visible text is the lookup key into discoveredDevice,
								// so the address found depends on the name text exactly matching a
								// key.
								String  address = (String) mainactivity.discoveredDevice.get(deviceFriendlyName);
								MainActivity.showLog("deviceFriendlyName ::"+ deviceFriendlyName);
								MainActivity.showLog("address ::"+ address);
								MainActivity.showLog("isBTConnected ::"+ MainActivity.isBTConnected);
								
								if(!MainActivity.isBTConnected) {
									// The placeholder row is ignored, compared without regard to
									// case. Every real row becomes the activity's current device
									// before the connection starts.
									if(!deviceFriendlyName.equalsIgnoreCase("No new devices found")){
										mainactivity.setBTDeviceName(deviceFriendlyName);
										mainactivity.setBTAddress(address);
                                           
										MainActivity.showLog("getState ::"+ mainactivity.btPrinterService.getState());
										// The pairing prompt is shown only for addresses not
										// already in pairedDevice. An already paired device
										// connects without the prompt.
										if (!mainactivity.pairedDevice.contains(address.trim())) {
											
											mainactivity.startProgressDialog("Pairing with " + mainactivity.getBTDeviceName(), "Please pair using notification bar",true);
										}
										
										device = mainactivity.btConn.getBTAdapter().getRemoteDevice(address);
										mainactivity.btPrinterService.mConnectionCount = 0;
										mainactivity.btPrinterService.connect(device);
										
									}
								}else{
									// When a connection already exists, no new connection is made.
									// Instead it shows progress and prints a service message using
									// the name stored in the activity, not the row just clicked.
									if(!deviceFriendlyName.equalsIgnoreCase("No new devices found")){
										
										mainactivity.startProgressDialog("Pairing with "	+ mainactivity.getBTDeviceName(), ("Please wait..."),	true);
										String printMessage = "\nService Discovered\nfor " +  mainactivity.getBTDeviceName() + "\nPaired Service\n";
										mainactivity.printMessage(printMessage);
										
									}
								}
								

					}
			});
			
			Button btnDiscover = (Button) mainactivity.findViewById(R.id.btnDiscoverDevice);
			
			// Clears the connected flag and switches to the DISCOVER_DEVICES page.
			// setViewToDisplayablePage then rebuilds the screen for that page.
			btnDiscover.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					  MainActivity.isBTConnected = false;
					 MainActivity.setCurrentPage(DISCOVER_DEVICES);		
					 mainactivity.setViewToDisplayablePage();
				  }
			});
		}
		catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in loadDiscoveredDevice ::" + e.getMessage());
		}
	}
	
	
	protected void loadRemoveDevice() {
		try {
			// Refreshes dbDeviceName and dbDeviceList from storage. When no devices exist, a
			// single placeholder name is added so the adapter still shows one row, which the click
			// handler then ignores.
			mainactivity.getAllDeviceList();
			listLabel.setText("Select device to remove");
			if(mainactivity.dbDeviceName.size() == 0){
				mainactivity.dbDeviceName.addElement("No devices found");
			}
		
		Button btnDiscover = (Button) mainactivity.findViewById(R.id.btnDiscoverDevice);
		
		btnDiscover.setVisibility(View.GONE);
		
		devicelist
		.setAdapter(new EfficientAdapter(mainactivity));
		devicelist.setCacheColorHint(0);

		devicelist.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
					try{
							TextView txtView = (TextView) view.findViewById(R.id.text);
							String deviceFriendlyName = txtView.getText().toString();
							if(!deviceFriendlyName.equalsIgnoreCase("No devices found")){
								deviceAddress = (String) mainactivity.dbDeviceList.get(deviceFriendlyName);
								// The default device needs confirmation through showAlert. Any
								// other device is deleted at once, and the page is rebuilt by
								// setting REMOVE_DEVICE again.
								if(isDefaultDevice()){
									showAlert(mainactivity,"Confirm", R.string.removedevice_confirmMsg, "Yes", "No");
								}else{
									delteDeviceListRec();
								 	MainActivity.setCurrentPage(REMOVE_DEVICE);		
									mainactivity.setViewToDisplayablePage();
								}
									
							}
					   } catch (Exception e) {
						 e.printStackTrace();
						 MainActivity.showLog("Error in remove device ::" + e.toString());
					}

		}
		});
		}
		catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in loadRemoveDevice ::" + e.getMessage());
		}
	}
	
/**
 * Lists stored devices and, on a click, makes that device the activity's current one and persists
 * it. The label shows the activity's current device name, or is hidden when there are no devices.
 */
protected void loadSetDefaultDevice() {
	try {
		mainactivity.getAllDeviceList();
		
		final TextView lbl = (TextView) mainactivity.findViewById(R.id.setAsDefaultMsglbl);
		
		listLabel.setText("Select device to set as default");
		if(mainactivity.dbDeviceName.size() == 0){
			mainactivity.dbDeviceName.addElement("No devices found");
			lbl.setVisibility(View.GONE);
		}else {
			lbl.setText(mainactivity.getBTDeviceName() + " is the default device");
		}
	
	Button btnDiscover = (Button) mainactivity.findViewById(R.id.btnDiscoverDevice);
	
	btnDiscover.setVisibility(View.GONE);
	
	devicelist
	.setAdapter(new EfficientAdapter(mainactivity));
	devicelist.setCacheColorHint(0);

	devicelist.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
				TextView txtView = (TextView) view.findViewById(R.id.text);
				String deviceFriendlyName = txtView.getText().toString();
				if(!deviceFriendlyName.equalsIgnoreCase("No devices found")){
						// The name is used as the key into dbDeviceList to find the address. The
						// address and name are stored on the activity before saveLastUrl persists
						// them, and the connected flag is cleared so no connection is assumed for
						// the new default.
						deviceAddress = (String) mainactivity.dbDeviceList.get(deviceFriendlyName);	
						mainactivity.setBTAddress(deviceAddress);
						mainactivity.setBTDeviceName(deviceFriendlyName);
						mainactivity.saveLastUrl();
						MainActivity.isBTConnected = false;
						lbl.setText(deviceFriendlyName + " has been set as default");
				}

	}
	});
	}
	catch (Exception e) {
		e.printStackTrace();
		MainActivity.showLog("Erro in loadRemoveDevice ::" + e.getMessage());
	}
}


/**
 * Walks every stored record from last to first and deletes each one whose btAddress equals
 * deviceAddress after trimming. It returns true if at least one delete succeeded, and false for an
 * empty table or no match. Exceptions are logged rather than thrown.
 */
public boolean delteDeviceListRec(){
	boolean flag = false;
	try{
		MainActivity.mDbServiceURLsInfo.open();
		Cursor c = MainActivity.mDbServiceURLsInfo.fetchAllRecords();
		int noOfRec = c.getCount();
		String address ;
		if(noOfRec > 0){
			if(c.moveToLast()){
				do{
					c.getString(c.getColumnIndex("deviceName"));
					address= c.getString(c.getColumnIndex("btAddress"));
					String index = c.getString(c
							.getColumnIndex("_id"));
					if (deviceAddress.trim().equals(address.trim())) {
						// The _id column is read as a string, so it is converted to a Long for
						// deleteRecord.
						if(MainActivity.mDbServiceURLsInfo.deleteRecord(new Long(index))){
							flag = true;
						}
					}
				}while (c.moveToPrevious());
			}
		}

		c.close();

		MainActivity.mDbServiceURLsInfo.close();
	}catch (Exception e) {
		 e.printStackTrace();
		 MainActivity.showLog("Error in delteDeviceListRec ::" + e.toString());
	}
	return flag;
}

/**
 * Delegates to the activity's deleteLastURLDB, returning false if that throws.
 */
public boolean deleteLastRec(){
	boolean flag = false;
	try{
		flag = mainactivity.deleteLastURLDB();
		
	}catch (Exception e) {
		 e.printStackTrace();
		 MainActivity.showLog("Error in deleteLastRec ::" + e.toString());
	}
	return flag;
}

/**
 * Reads the record with id 1 from mDbLastURLInfo and reports whether its btAddress matches
 * deviceAddress after trimming. A missing record, a mismatch or any exception gives false.
 */
public boolean isDefaultDevice(){
	try{
		
	MainActivity.mDbLastURLInfo.open();
	String address ;
	Cursor cr = MainActivity.mDbLastURLInfo.fetchRecord(1L);
	mainactivity.startManagingCursor(cr);

	if (cr.getCount() > 0) {
		
		cr.getString(cr.getColumnIndex("deviceName"));
		
		address = cr.getString(cr.getColumnIndex("btAddress"));
		if (deviceAddress.trim().equals(address.trim())) {
			// The activity stops managing the cursor before it is closed, so the activity does not
			// try to requery or close it again later.
			mainactivity.stopManagingCursor(cr);
			cr.close();
			MainActivity.mDbLastURLInfo.close();
			return true;
		}

	}

	mainactivity.stopManagingCursor(cr);
	cr.close();
	MainActivity.mDbLastURLInfo.close();
	}catch (Exception e) {
		 e.printStackTrace();
		 MainActivity.showLog("Error in isDefaultDevice ::" + e.toString());
	} 
	return false;
}

/**
 * The positive button deletes the matching device rows. Only if something was deleted does it also
 * delete the last-record entry, clear the connection flag and the stored address and name, and
 * reload the remove page. The negative button does nothing beyond dismissing the dialog.
 */
public void showAlert(Activity activity,String title,int message,String p_lbl,String n_lbl) {
	new AlertDialog.Builder(activity)
	.setTitle(title)
	.setMessage(message)
	.setPositiveButton(p_lbl, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) {
		
		if(delteDeviceListRec()){
			deleteLastRec();
			MainActivity.isBTConnected = false;
			mainactivity.setBTAddress("");
		 	mainactivity.setBTDeviceName("");
			MainActivity.setCurrentPage(REMOVE_DEVICE);		
			mainactivity.setViewToDisplayablePage();
		}
		
	}
	})
	.setNegativeButton(n_lbl, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) {

	}
	})
	.show();
}
	/**
	 * Reads the current page on every call, so the page must be set before the list draws.
	 * Otherwise the row count and row text could come from different collections.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		private final Bitmap mIcon1;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.

			mInflater = LayoutInflater.from(context);
			// Icons bound to the rows.
			mIcon1 = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.printer_icon);
	}

		/**
		 * The number of items in the list is determined by the device list
		 * of the current page.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			if (MainActivity.getCurrentPage() == DISCOVERED_DEVICES)
				return mainactivity.discoveredDeviceName.size();
			else
				return mainactivity.dbDeviceName.size();
		}

		/**
		 * The item and id are just the position; the click handlers read the row's text rather
		 * than these values.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary
			// calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the weren't created
			// before.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text, null);

				// Creates a ViewHolder and store references to the two children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			if (mainactivity.getScreeHeight() == 800 || mainactivity.getScreeHeight() == 854 ) {
				// Text size is 20 at a height of 1024 and 24 at 1280. Every other height,
				// including 800 and 854, gets 18.
				holder.text.setTextSize(18);
			}else if (mainactivity.getScreeHeight() == 1024) {
				holder.text.setTextSize(20);
			}else if (mainactivity.getScreeHeight() == 1280 ) {
				holder.text.setTextSize(24);
			}
			 else{
				holder.text.setTextSize(18);
			}
			if (MainActivity.getCurrentPage() == DISCOVERED_DEVICES)
				holder.text.setText((String) mainactivity.discoveredDeviceName
						.elementAt(position));
			else
				holder.text.setText((String) mainactivity.dbDeviceName.elementAt(position));
			// Every row shows the same printer bitmap, decoded once in the constructor.
			holder.icon.setImageBitmap(mIcon1);

			return convertView;
		}

		/**
		 * Holds a row's text and icon views, stored as the row view's tag so recycled rows skip
		 * findViewById.
		 */
		class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}

}
