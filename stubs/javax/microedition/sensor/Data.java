/*
 * Stand-in for the phone's JSR-256 sensor API: the samples of one channel.
 */
package javax.microedition.sensor;

public interface Data {

	public ChannelInfo getChannelInfo();

	public int[] getIntValues();
}
