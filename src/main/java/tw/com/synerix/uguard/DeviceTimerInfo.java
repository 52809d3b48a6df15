/*
 * Pairs a device UID with a channel index that starts at zero.
 */
package tw.com.synerix.uguard;

import java.util.Timer;

public class DeviceTimerInfo {
	public String UID;
	int ChannelIndex;
	public DeviceTimerInfo(String uid, Timer tm)
	{
		UID = uid;
		ChannelIndex=0;
	}
}
