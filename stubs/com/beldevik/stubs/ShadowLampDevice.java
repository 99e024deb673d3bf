package com.beldevik.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth radio towards the lamp: each RFCOMM socket the app opens, secure or not, is a new
 * one with the Lamp stand-in at its far end (Robolectric's own shadow shares one socket and leaves the insecure one
 * unreachable).
 */
@Implements(BluetoothDevice.class)
public class ShadowLampDevice extends ShadowBluetoothDevice
{
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid)
	{
		return Lamp.open(device.getAddress());
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid)
	{
		return Lamp.open(device.getAddress());
	}
}
