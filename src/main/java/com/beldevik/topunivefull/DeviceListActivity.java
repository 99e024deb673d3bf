/*
 * Lists the Bluetooth devices already bonded to the phone and, after the scan button is tapped,
 * adds unbonded devices as discovery reports them. The chosen device's address goes back to the
 * caller as the activity result. Both lists share one click listener, which takes the address from
 * the row text. The receiver registered in onCreate fills the second list and restores the title
 * when the scan ends. onDestroy unregisters that receiver and stops any scan still running.
 */
package com.beldevik.topunivefull;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

// 选择台灯: 已配对的设备, 以及搜索到的其他设备
public class DeviceListActivity extends Activity
{
	/**
	 * Key of the result extra that carries the chosen address, e.g. "00:11:22:33:44:55".
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);
		// Set first so that leaving with Back yields RESULT_CANCELED; only a click on a row with a
		// valid address replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button)findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				doDiscovery();
				// The button is hidden after its first tap, so this screen starts discovery from
				// the button only once.
				v.setVisibility(View.GONE);
			}
		});

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView)findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView)findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Unregistered in onDestroy. ACTION_FOUND adds rows to the new-devices list, and
		// ACTION_DISCOVERY_FINISHED resets the title.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0)
		{
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices)
			{
				// Row text is the name, a newline, then the address. The click listener relies on
				// the address being the last 17 characters.
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
		else
		{
			// This placeholder row goes through the same click listener. Unless its last 17
			// characters form a valid address, the listener returns without a result.
			mPairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Discovery runs on the adapter, not in this activity, so it would keep going after the
		// screen closes.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery()
	{
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan already in progress is cancelled and started again rather than left to run.
		if (mBtAdapter.isDiscovering())
		{
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
		{
			// Discovery is stopped before returning, because an ongoing scan slows the connection
			// the caller is about to make.
			mBtAdapter.cancelDiscovery();

			// 最后 17 个字符为 MAC 地址
			String info = ((TextView)v).getText().toString();
			// Shorter rows, such as a short placeholder, are ignored, and the result stays
			// cancelled.
			if (info.length() < 17)
				return;
			String address = info.substring(info.length() - 17);
			// checkBluetoothAddress accepts only upper-case hex pairs separated by colons. Any
			// other tail leaves the activity open.
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because onCreate already listed them in the paired
				// list.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
				{
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				setTitle(R.string.select_device);
				// A count of zero means this scan found no unbonded device.
				if (mNewDevicesArrayAdapter.getCount() == 0)
				{
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
