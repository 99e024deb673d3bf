/*
 * Connects the Bluetooth service to the rest of the app. BluetoothChatService posts messages to
 * mHandler on the main looper, which shows toasts for the connected name and for errors and parses
 * lamp packets. Parsed values are written into Public and rebroadcast as intents whose single
 * extra is named after the action. sendBinary sends commands only while the link is connected.
 * context must be set before any message arrives, because the handler and broadcast both use it.
 */
package com.beldevik.topunivefull.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beldevik.topunivefull.Public;
import com.beldevik.topunivefull.R;

// 与台灯的通信
public class Comm
{
	// BluetoothChatService 发给 mHandler 的消息
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	public static Context context;
	public static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothChatService mChatService = null;
	public static String mConnectedDeviceName = null;

	/**
	 * Bound to the main looper, so parsing and the writes to Public happen on the UI thread
	 * whichever thread sends the message.
	 */
	public static final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_DEVICE_NAME:
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					Public.ShowToast(context, context.getString(R.string.title_connected_to, mConnectedDeviceName));
					break;
				case MESSAGE_TOAST:
					Public.ShowToast(context, msg.getData().getString(TOAST));
					break;
				case MESSAGE_READ:
					// arg1 is the byte count, which equals the array length that ConnectedThread
					// copies.
					read_packets((byte[])msg.obj, msg.arg1);
					break;
			}
		}
	};

	// 台灯发来的包: 第一个字节为命令
	public static void read_packets(byte[] buf, int len)
	{
		int i = 0;
		while (i < len)
		{
			// The byte is signed, so command bytes above 127 become negative, match no case, and
			// skip 2 bytes.
			int cmd = buf[i];
			// Command 4 has two value bytes and every other command has one. For example, {2,
			// 0x80, 4, 10, 20} sets warm to 128, then sets warm to 10 and cold to 20, and stops at
			// i = 5.
			int n = cmd == 4 ? 3 : 2;
			// A command cut short by the end of this buffer ends parsing.
			if (i + n > len)
				break;
			int v = buf[i + 1] & 0xff;
			switch (cmd)
			{
				case 1:
					Public.value_switch = v;
					broadcast("BROADCAST_UPDATE_SWITCH", v);
					break;
				case 2:
					Public.value_warm = v;
					broadcast("BROADCAST_UPDATE_WARM", v);
					break;
				case 3:
					Public.value_cold = v;
					broadcast("BROADCAST_UPDATE_COLD", v);
					break;
				case 4:
					Public.value_warm = v;
					Public.value_cold = buf[i + 2] & 0xff;
					// The scene broadcast carries only the warm value; receivers read cold from
					// Public.value_cold.
					broadcast("BROADCAST_UPDATE_SCENE", v);
					break;
				case 6:
					broadcast("BROADCAST_ACK_RANGE", v);
					break;
				case 7:
					broadcast("BROADCAST_ACK_BLUETOOTH", v);
					break;
				case 8:
					broadcast("BROADCAST_ACK_EQUALIZER", v);
					break;
				case 9:
					broadcast("BROADCAST_ACK_RESET_BLUETOOTH", v);
					break;
			}
			i += n;
		}
	}

	private static void broadcast(String action, int value)
	{
		Intent intent = new Intent(action);
		intent.putExtra(action, value);
		context.sendBroadcast(intent);
	}

	// 未连接时不发送
	public static void sendBinary(byte[] buf)
	{
		if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED)
			mChatService.write(buf);
	}
}
