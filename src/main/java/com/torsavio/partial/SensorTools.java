/*
 * Defines integer codes for sensor type and status, and reads and writes fields of a sensor's JSON
 * record through static accessors. Getters use opt* calls, so a missing or non-numeric field
 * yields a default instead of throwing: -1 for most ints, 0 for alarm time and an empty name.
 * Boolean flags are stored as ints and read as true only when above 0. Setters write into the
 * passed object and swallow any exception.
 */
package com.torsavio.partial;

import org.json.JSONObject;

public class SensorTools
{
	private SensorTools self = this;

	/**
	 * Matches the -1 that Battery returns when the field is missing.
	 */
	public final static int NONE_BATTERY = -1;	
	
	/**
	 * Sensor type codes, contiguous from 0x00 to 0x12.
	 */
	public final static int TYPE_DOOR = 0x00;
	public final static int TYPE_PIR = 0x01;
	public final static int TYPE_SIREN = 0x02;
	public final static int TYPE_REMOTE = 0x03;
	public final static int TYPE_PLUG = 0x04;
	public final static int TYPE_TEMP_HUM = 0x05;
	public final static int TYPE_ROUTER = 0x06;
	public final static int TYPE_VIBRATE = 0x07;
	public final static int TYPE_LEAK = 0x08;
	public final static int TYPE_SMOKE = 0x09;
	public final static int TYPE_GAS = 0x0a;
	public final static int TYPE_TEMP = 0x0b;
	public final static int TYPE_HUM = 0x0c;
	public final static int TYPE_PANIC = 0x0d;
	public final static int TYPE_IAQ = 0x0e;
	public final static int TYPE_ADE = 0x0f;
	public final static int TYPE_FDS = 0x10;
	public final static int TYPE_SWITCH = 0x11;
	public final static int TYPE_TEMP_HYG = 0x12;

	// 狀態定義
	public final static int STATUS_UNKNOWN = 0;
	/**
	 * These status codes leave gaps: low power is 10 and unavailable is 20.
	 */
	public final static int STATUS_NORMAL = 1;
	public final static int STATUS_TRIGGERED = 2;
	public final static int STATUS_REMOTE_ALARM = 3;
	public final static int STATUS_REMOTE_DISALARM = 4;
	public final static int STATUS_REMOTE_SOS = 5;
	public final static int STATUS_LOWPOWER = 10;
	public final static int STATUS_UNAVAILABLE = 20;	
	
	private SensorTools()
	{
	}

	/**
	 * Every method is static and stateless, so the passed JSONObject is the only shared data.
	 */
	public static class SensorInfo
	{
		public static String Name(JSONObject seninfo)
		{
			return seninfo.optString("name", "");
		}

		/**
		 * Temperature and humidity readings and limits come back as ints; a stored -1 reads the
		 * same as a missing or non-numeric field.
		 */
		public static int tempCur(JSONObject seninfo)
		{
			return seninfo.optInt("tempCur", -1);
		}
		public static int tHigh(JSONObject seninfo)
		{
			return seninfo.optInt("tHigh", -1);
		}

		public static int tLow(JSONObject seninfo)
		{
			return seninfo.optInt("tLow", -1);
		}

		public static int humiCur(JSONObject seninfo)
		{
			return seninfo.optInt("humiCur", -1);
		}
		public static int hHigh(JSONObject seninfo)
		{
			return seninfo.optInt("hHigh", -1);
		}

		public static int hLow(JSONObject seninfo)
		{
			return seninfo.optInt("hLow", -1);
		}
		public static int ID(JSONObject seninfo)
		{
			return seninfo.optInt("id", -1);
		}

		public static int Type(JSONObject seninfo)
		{
			return seninfo.optInt("type", -1);
		}

		public static int Status(JSONObject seninfo)
		{
			return seninfo.optInt("status", -1);
		}

		public static int Battery(JSONObject seninfo)
		{
			return seninfo.optInt("battery", -1);
		}

		/**
		 * A missing alarm time reads as 0.
		 */
		public static long AlarmTime(JSONObject seninfo)
		{
			return seninfo.optLong("alarm_time", 0);
		}

		/**
		 * A value above 0 is true; a missing, 0 or negative value is false.
		 */
		public static boolean IsOpen(JSONObject seninfo)
		{
			return seninfo.optInt("is_open", -1) > 0;
		}
		
		public static boolean IsPushAlarmOn(JSONObject seninfo)
		{
			return seninfo.optInt("is_push_alarm_on", -1) > 0;
		}

		public static boolean IsSirenAlarmOn(JSONObject seninfo)
		{
			return seninfo.optInt("is_siren_alarm_on", -1) > 0;
		}
		
		public static boolean IsHealthType(JSONObject seninfo)
		{
			return seninfo.optInt("is_health_type", -1) > 0;
		}

		public static boolean IsSceneAffect(JSONObject seninfo)
		{
			return seninfo.optInt("is_scene_affect", -1) > 0;
		}
		
		/**
		 * Any exception from put is ignored, including a null seninfo, so a failed write leaves
		 * the record as it was and gives no signal.
		 */
		public static void SetAlarmTime(JSONObject seninfo, long alarmtime)
		{
			try
			{
				seninfo.put("alarm_time", alarmtime);
			} 
			catch (Exception ex)
			{

			}
		}

		public static void SetBattery(JSONObject seninfo, int battery)
		{
			try
			{
				seninfo.put("battery", battery);
			} 
			catch (Exception ex)
			{

			}
		}

		public static void SetOpen(JSONObject seninfo, int isopen)
		{
			try
			{
				seninfo.put("is_open", isopen);
			} 
			catch (Exception ex)
			{

			}
		}

		public static void SetName(JSONObject seninfo, String name)
		{
			try
			{
				seninfo.put("name", name);
			} 
			catch (Exception ex)
			{

			}
		}

		public static void SetStatus(JSONObject seninfo, int status)
		{
			try
			{
				seninfo.put("status", status);
			} 
			catch (Exception ex)
			{

			}
		}
		
		/**
		 * Booleans are written as 1 or 0, which the > 0 test in the readers maps back.
		 */
		public static void SetPushAlarmOn(JSONObject seninfo, boolean pushalarm)
		{
			try
			{
				seninfo.put("is_push_alarm_on", pushalarm ? 1 : 0);
			}
			catch (Exception ex)
			{

			}
		}

		public static void SetSirenAlarmOn(JSONObject seninfo, boolean sirenalarm)
		{
			try
			{
				seninfo.put("is_siren_alarm_on", sirenalarm ? 1 : 0);
			}
			catch (Exception ex)
			{

			}
		}
		
		public static void SetSceneAffect(JSONObject seninfo, boolean sceneaffect)
		{
			try
			{
				seninfo.put("is_scene_affect", sceneaffect ? 1 : 0);
			}
			catch (Exception ex)
			{

			}
		}

	}
}
