package tw.com.synerix.uguard;

import com.torsavio.cloud.P2PCommand;

/**
 * 事件类
 *
 */
public class AlertEvent {
	public String id = "";//自定义的id号
	public String title = "";//自定义标题
	public long eventUTCTime = 0;//事件发生UTC时间
	public long eventLocalTime = 0;//本地时间
	public P2PCommand.STimeDay eventTime = null;//事件发生的时间
	public int timeOffset = 0;//时区偏移
	/**
	 * The channel as the device reports it, from 1, and as the list shows it. channel below is this
	 * less one (from 0; a missing channel becomes 0), used to filter and to request playback.
	 */
	public int channelDisplay = -1;//通道号，原始数据
	public int channel = -1;//通道号，从0开始
	public int event = -1;//0-normal，1-motion detect alert，2-video_2x lost alert，3-io alert，4-motion pass，5-video resume，6-io pass，16-reboot，17-sdcard fault
	public int status = -1;//状态
	public boolean hadPlayed = false;//回看时，已经开始播放了

	/**
	 * 根据事件id返回事件描述
	 */
	public static String GetEventDescription(int id) {
		switch (id) {
		case 0:
			return "Normal";
		case 1:
			return "Motion Detect";
		case 2:
			return "video_2x Lost";
		case 3:
			return "IO Alarm";
		case 4:
			return "Motion Pass";
		case 5:
			return "video_2x Resume";
		case 6:
			return "IO Alarm Pass";
		case 16:
			return "Reboot";
		case 17:
			return "SDCard Fault";
		default:
			return "Unknow";
		}
	}

}
