/*
 * Keeps one RFCOMM serial link to the lamp, using a background thread to connect and another to
 * read. connect() cancels any running threads and starts a ConnectThread, which blocks in
 * socket.connect off the caller's thread. On success that thread calls connected(), which starts a
 * ConnectedThread that forwards every read to mHandler. State changes, the device name, toasts and
 * received bytes all reach the app as Messages on mHandler. Each thread checks under the service
 * lock that it is still the current thread before it changes state, so a thread that has been
 * cancelled exits quietly instead of undoing a newer connection.
 */
package com.beldevik.topunivefull.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beldevik.topunivefull.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// 与台灯的蓝牙串口(RFCOMM)连接: 一个连接线程, 一个已连接线程
public class BluetoothChatService
{
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	/**
	 * AppStart waits for getState() to return this value, 3, before checking the connection.
	 */
	public static final int STATE_CONNECTED = 3;

	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Context context, Handler handler)
	{
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	public synchronized void SetHandler(Handler handler)
	{
		mHandler = handler;
	}

	private synchronized void setState(int state)
	{
		mState = state;
		// arg1 carries the new state and arg2 is unused, at -1.
		mHandler.obtainMessage(Comm.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState()
	{
		return mState;
	}

	// 断开连接并等待 (台灯不会主动连接手机)
	public synchronized void start()
	{
		cancel_threads();
		// No server socket is opened here; the service only drops its threads and reports
		// STATE_LISTEN.
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure)
	{
		cancel_threads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		// connect holds the service lock until after this call, and the new thread must take the
		// same lock before it can call connected(). So STATE_CONNECTING is always posted before
		// STATE_CONNECTED.
		setState(STATE_CONNECTING);
	}

	/**
	 * Runs on the ConnectThread while it already holds the service lock, which is reentrant.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		mConnectThread = null;
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(Comm.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Comm.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		// The device name is posted before the state change. Comm's handler stores it
		// asynchronously, so getState() can read 3 before mConnectedDeviceName is set.
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop()
	{
		cancel_threads();
		setState(STATE_NONE);
	}

	/**
	 * Not synchronized itself; every caller is a synchronized method, so the thread fields are
	 * only changed under the lock.
	 */
	private void cancel_threads()
	{
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	public void write(byte[] out)
	{
		ConnectedThread r;
		synchronized (this)
		{
			if (mState != STATE_CONNECTED || mConnectedThread == null)
				return;
			// The thread is captured under the lock, but the blocking socket write happens outside
			// it so reads and state changes are not held up. If the link is cancelled in between,
			// the write's IOException is only printed.
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void report(int res_id)
	{
		Message msg = mHandler.obtainMessage(Comm.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Comm.TOAST, mContext.getString(res_id));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// After a failure or disconnect, the toast is followed by start(), which leaves the
		// service in STATE_LISTEN with no threads.
		start();
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device, boolean secure)
		{
			mmDevice = device;
			BluetoothSocket tmp = null;
			try
			{
				// If socket creation throws, mmSocket stays null. run() then throws a
				// NullPointerException at connect(), which the catch below reports as a failed
				// connection.
				tmp = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			mmSocket = tmp;
		}

		public void run()
		{
			// A discovery scan in progress slows down a connection attempt.
			mAdapter.cancelDiscovery();
			try
			{
				mmSocket.connect();
			}
			catch (Exception e)
			{
				cancel();
				synchronized (BluetoothChatService.this)
				{
					// stop() or a newer connect() has already replaced this thread, so it leaves
					// without reporting.
					if (mConnectThread != this)
						return;
					mConnectThread = null;
				}
				report(R.string.failed_to_connect);
				return;
			}
			synchronized (BluetoothChatService.this)
			{
				// The thread may have been cancelled while connecting; only the current thread
				// installs its socket.
				if (mConnectThread != this)
					return;
				connected(mmSocket, mmDevice);
			}
		}

		public void cancel()
		{
			try
			{
				if (mmSocket != null)
					mmSocket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket)
		{
			mmSocket = socket;
			try
			{
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void run()
		{
			// The buffer is reused for every read, so each chunk is copied into its own array
			// before being posted to the main thread.
			byte[] buffer = new byte[1024];
			while (true)
			{
				try
				{
					int bytes = mmInStream.read(buffer);
					// End of stream (-1) takes the same disconnect path as a read error.
					if (bytes < 0)
						throw new IOException("closed");
					byte[] packet = new byte[bytes];
					System.arraycopy(buffer, 0, packet, 0, bytes);
					mHandler.obtainMessage(Comm.MESSAGE_READ, bytes, -1, packet).sendToTarget();
				}
				catch (IOException e)
				{
					// 连接断开
					synchronized (BluetoothChatService.this)
					{
						// cancel_threads closes the streams and then clears the field while
						// holding the lock. The read error caused by the close waits here until
						// the field is cleared, finds that it no longer matches, and returns
						// without a toast.
						if (mConnectedThread != this)
							return;
						mConnectedThread = null;
					}
					report(R.string.disconnected);
					return;
				}
			}
		}

		public void write(byte[] buffer)
		{
			try
			{
				mmOutStream.write(buffer);
				mmOutStream.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void cancel()
		{
			try
			{
				mmInStream.close();
				mmOutStream.close();
				mmSocket.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
