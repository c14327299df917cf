/*
 * Binds the six configuration icons. Most of them just set MainActivity's current page and redraw.
 * The test-print icon first checks for a stored Bluetooth address. It then either sends the print
 * at once, starts a printer connection, or asks to enable Bluetooth, and shows a progress message
 * in the last two cases. Views are looked up in the constructor, so the menu layout must already
 * be displayed.
 */
package com.renvilia.mpa.app;

import android.bluetooth.BluetoothDevice;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ConfigurationMenu implements Constants {
	private MainActivity mainactivity;
	ImageView menuItemChangepass, menuItemAdddevice, menuItemRemovedevice,
			menuItemSetasdefault, menuItemTestprint, menuItemCleandb;

	public ConfigurationMenu(MainActivity mainactivity) {
		this.mainactivity = mainactivity;
		loadPage();
	}

	public void loadPage() {
		try {
			// Outside demo mode the demo label is hidden. In demo mode the row gets a bottom
			// margin of the screen height less 20, which leaves it a strip at the top.
			if (MainActivity.MODE != MainActivity.DEMO_MODE) {
				TextView demoLabel = (TextView) mainactivity
						.findViewById(R.id.demomode);
				demoLabel.setVisibility(View.INVISIBLE);
			} else {
				TableRow demoRow = (TableRow) mainactivity
						.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				mainactivity.getScreeHeight();
				param.setMargins(0, 0, 0,
						(mainactivity.getScreeHeight() - 20));
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER);
			}
			menuItemChangepass = (ImageView) mainactivity
					.findViewById(R.id.changepass_icon);
			menuItemAdddevice = (ImageView) mainactivity
					.findViewById(R.id.adddevice_icon);
			menuItemRemovedevice = (ImageView) mainactivity
					.findViewById(R.id.removedevice_icon);
			menuItemSetasdefault = (ImageView) mainactivity
					.findViewById(R.id.setasdefault_icon);
			menuItemTestprint = (ImageView) mainactivity
					.findViewById(R.id.testprint_icon);
			menuItemCleandb = (ImageView) mainactivity
					.findViewById(R.id.cleandb_icon);
			menuItemChangepass.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.setCurrentPage(CONFIG_CHANGE_PIN_PAGE);
					mainactivity.setViewToDisplayablePage();
				}
			});
			menuItemAdddevice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clearing the shared connected flag means the next test print takes the
					// connect path rather than printing directly.
					MainActivity.isBTConnected = false;
					MainActivity.setCurrentPage(DISCOVER_DEVICES);
					mainactivity.setViewToDisplayablePage();
				}
			});
			menuItemRemovedevice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.setCurrentPage(REMOVE_DEVICE);
					mainactivity.setViewToDisplayablePage();
				}
			});
			menuItemSetasdefault.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.setCurrentPage(SETDEFAULT_DEVICE);
					mainactivity.setViewToDisplayablePage();
				}
			});

			menuItemTestprint.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mainactivity.getLastURLInfo();
					// Data Entry validation Check
					if (mainactivity.getBTAddress() == null
							|| mainactivity.getBTAddress().equals("")) {
						// With no stored address, only an alert is shown and the current page is
						// not changed.
						MainActivity.showAlert(mainactivity, "Alert!",
								R.string.testprint_msg, "OK");
					} else {
						// The page is set to TEST_PRINT before any of the three paths below runs:
						// printing, connecting or enabling Bluetooth.
						MainActivity.setCurrentPage(TEST_PRINT);
						if (mainactivity.btConn.isBluetoothEnabled()) {
							if (MainActivity.isBTConnected)
								mainactivity.sendTestPrintRQ();
							else {
								// Data Showned In Wating Dialog.
								String message = "Printing Test Print Please wait...";
								mainactivity.startProgress(message);
								// Looks up the device by its stored address and starts the
								// connection on btPrinterService. This handler returns without
								// printing and leaves the progress message on screen.
								BluetoothDevice device = mainactivity.btConn
										.getBTAdapter().getRemoteDevice(
												mainactivity.getBTAddress());
								// Attempt to connect to the device
								mainactivity.btPrinterService.connect(device);
							}
						} else {
							// Data Showned In Wating Dialog.
							String message = mainactivity.getResources()
									.getText(R.string.discoverdevice_msg4)
									.toString();
							// With Bluetooth off, only the enable request is made here, and the
							// progress message stays up.
							mainactivity.startProgress(message);
							mainactivity.btConn.enableBluetooth();
						}
					}
				}
			});
			menuItemCleandb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.setCurrentPage(CLEAN_DATABASE_PAGE);
					mainactivity.setViewToDisplayablePage();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in Load MainMenu ::" + e.getMessage());
		}
	}
}
