/*
 * Stand-in for the phone's JSR-256 sensor API: what a found sensor tells of itself.
 */
package javax.microedition.sensor;

public interface SensorInfo {
	public static final int CONN_TYPE_EMBEDDED = 1;

	public ChannelInfo[] getChannelInfos();

	public int getConnectionType();

	public String getContextType();

	public String getDescription();

	public int getMaxBufferSize();

	public String getModel();

	public Object getProperty(String name);

	public String[] getPropertyNames();

	public String getQuantity();

	public String getUrl();

	public boolean isAvailabilityPushSupported();

	public boolean isAvailable();

	public boolean isConditionPushSupported();
}
