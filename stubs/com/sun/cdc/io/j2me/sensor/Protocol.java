/*
 * Stand-in for the phone's accelerometer (a device), reached by Connector.open("sensor:...")
 * through MicroEmulator's protocol lookup. Each line of standard input, three integers "x y z",
 * is one sample: it goes to the listener of the open connection as one Data per channel.
 */
package com.sun.cdc.io.j2me.sensor;

import com.sun.cdc.io.ConnectionBaseInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.io.Connection;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

public class Protocol implements ConnectionBaseInterface, SensorConnection, Runnable {

	/**
	 * The connection whose listener gets the samples; one sensor, one reader of standard input.
	 */
	private static Protocol current = null;
	private static Thread reader = null;

	private DataListener listener = null;

	public Connection openPrim(String name, int mode, boolean timeouts) {
		return new Protocol();
	}

	public void setDataListener(DataListener listener, int bufferSize) {
		synchronized (Protocol.class) {
			this.listener = listener;
			current = this;
			if (reader == null) {
				reader = new Thread(this, "sensor stdin");
				reader.setDaemon(true);
				reader.start();
			}
		}
	}

	public void removeDataListener() {
		synchronized (Protocol.class) {
			listener = null;
			if (current == this) {
				current = null;
			}
		}
	}

	public void close() {
		removeDataListener();
	}

	public void run() {
		ChannelInfo[] channels = SensorManager.findSensors("acceleration", "user")[0].getChannelInfos();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length != channels.length) {
					continue;
				}
				Data[] data = new Data[channels.length];
				try {
					for (int i = 0; i < channels.length; i++) {
						data[i] = new Sample(channels[i], Integer.parseInt(parts[i]));
					}
				} catch (NumberFormatException e) {
					continue;
				}
				Protocol target;
				DataListener l;
				synchronized (Protocol.class) {
					target = current;
					l = target == null ? null : target.listener;
				}
				if (l != null) {
					l.dataReceived(target, data, false);
				}
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	private static class Sample implements Data {
		private final ChannelInfo channel;
		private final int[] values;

		Sample(ChannelInfo channel, int value) {
			this.channel = channel;
			this.values = new int[] { value };
		}

		public ChannelInfo getChannelInfo() {
			return channel;
		}

		public int[] getIntValues() {
			return values;
		}
	}
}
