/*
 * Stand-in accelerometer of the phone: three int channels, axis_x, axis_y and axis_z, whose
 * samples are typed on standard input (com.sun.cdc.io.j2me.sensor.Protocol reads them).
 */
package javax.microedition.sensor;

class StdinAccelerometer implements SensorInfo {

	private final ChannelInfo[] channels = new ChannelInfo[] { new Axis("axis_x"), new Axis("axis_y"), new Axis("axis_z") };

	public ChannelInfo[] getChannelInfos() {
		return channels;
	}

	public int getConnectionType() {
		return CONN_TYPE_EMBEDDED;
	}

	public String getContextType() {
		return "user";
	}

	public String getDescription() {
		return "Accelerometer fed from standard input: x y z per line";
	}

	public int getMaxBufferSize() {
		return 1;
	}

	public String getModel() {
		return "stdin";
	}

	/**
	 * Every name gives null in this stub, and so does a null name; JSR-256 throws
	 * NullPointerException for a null name and IllegalArgumentException for a name the sensor does
	 * not have.
	 */
	public Object getProperty(String name) {
		return null;
	}

	public String[] getPropertyNames() {
		return new String[0];
	}

	public String getQuantity() {
		return "acceleration";
	}

	public String getUrl() {
		return "sensor:acceleration;contextType=user;model=stdin";
	}

	public boolean isAvailabilityPushSupported() {
		return false;
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean isConditionPushSupported() {
		return false;
	}

	private static class Axis implements ChannelInfo {
		private final String name;

		Axis(String name) {
			this.name = name;
		}

		public float getAccuracy() {
			return 1;
		}

		public int getDataType() {
			return TYPE_INT;
		}

		public MeasurementRange[] getMeasurementRanges() {
			return new MeasurementRange[] { new MeasurementRange(-90, 90, 1) };
		}

		public String getName() {
			return name;
		}

		public int getScale() {
			return 0;
		}

		public Unit getUnit() {
			return Unit.getUnit("m/s^2");
		}
	}
}
