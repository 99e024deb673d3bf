package com.beldevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Stand-in for the Bluetooth table lamp, which cannot be had here. It sits at the far end of the RFCOMM socket that
 * the app opens under Robolectric (ShadowLampDevice hands that socket out), keeps the lamp's state and answers by the
 * lamp's protocol: on connect "1,on" and "4,warm,cold"; commands 1-4 are applied and sent back; "6,min" is accepted
 * for 6..min_limit ("6,1", else "6,0"); "7,len,name" stores the name ("7,1"); "8,p" answers "8,p"; "9,1" answers
 * "9,1" and drops the link; "9,2,x" switches off and sends "1,0".
 */
public class Lamp
{
	/** The lamp in range; null when no lamp answers. */
	public static Lamp current;

	public final String address;
	public volatile String name;
	public volatile int on, warm = 64, cold = 64, min = 6, preset;
	/** The highest minimum brightness this lamp accepts. */
	public volatile int min_limit = 64;
	/** False for a lamp that takes commands but answers nothing. */
	public volatile boolean answers = true;
	/** Every byte the app has sent to the lamp. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public Lamp(String name, String address)
	{
		this.name = name;
		this.address = address;
	}

	/** Puts this lamp in range and pairs it with the phone, whose Bluetooth is switched on. */
	public BluetoothDevice pair()
	{
		current = this;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** The socket the app opens to a device: the lamp answers at its far end, or connecting fails. */
	static BluetoothSocket open(String address)
	{
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket far = shadowOf(socket);
		Lamp lamp = current;
		if (lamp == null || !lamp.address.equals(address))
		{
			far.setConnectException(new IOException("no lamp answers"));
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			return socket;
		}
		Thread t = new Thread(() -> lamp.serve(far.getOutputStreamSink(), far.getInputStreamFeeder()), "lamp");
		t.setDaemon(true);
		t.start();
		return socket;
	}

	private void serve(InputStream in, OutputStream out)
	{
		try
		{
			out.write(new byte[] { 1, (byte)on, 4, (byte)warm, (byte)cold });
			int cmd;
			while ((cmd = in.read()) >= 0)
			{
				received.write(cmd);
				if (!answers)
					continue;
				switch (cmd)
				{
					case 1: on = read(in); out.write(new byte[] { 1, (byte)on }); break;
					case 2: warm = read(in); out.write(new byte[] { 2, (byte)warm }); break;
					case 3: cold = read(in); out.write(new byte[] { 3, (byte)cold }); break;
					case 4:
						warm = read(in);
						cold = read(in);
						out.write(new byte[] { 4, (byte)warm, (byte)cold });
						break;
					case 6:
						int m = read(in);
						boolean ok = m >= 6 && m <= min_limit;
						if (ok)
							min = m;
						out.write(new byte[] { 6, (byte)(ok ? 1 : 0) });
						break;
					case 7:
						byte[] b = new byte[read(in)];
						for (int i = 0; i < b.length; i++)
							b[i] = (byte)read(in);
						name = new String(b, "US-ASCII");
						out.write(new byte[] { 7, 1 });
						break;
					case 8: preset = read(in); out.write(new byte[] { 8, (byte)preset }); break;
					case 9:
						if (read(in) == 1)
						{
							out.write(new byte[] { 9, 1 });
							out.close();
							return;
						}
						read(in);
						on = 0;
						out.write(new byte[] { 1, 0 });
						break;
				}
				out.flush();
			}
			out.close();
		}
		catch (IOException e)
		{
			// the app has gone
		}
	}

	private int read(InputStream in) throws IOException
	{
		int v = in.read();
		if (v < 0)
			throw new IOException("link dropped");
		received.write(v);
		return v;
	}
}
