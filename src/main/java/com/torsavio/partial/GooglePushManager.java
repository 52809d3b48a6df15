/*
 * Singleton that tracks push registration state: a token flag and token, per-UID retry delays, and
 * registered-device markers, all reported to a single listener. Failure notifications block the
 * calling thread for a growing number of minutes and then call the listener's fail callback,
 * unless a success arrived in the meantime. Success notifications reset the delays. A background
 * thread started by the private constructor clears the token, the flag and the device markers
 * every hour and then calls onInitGoogleGCMFail.
 */
package com.torsavio.partial;

import java.util.HashMap;

public class GooglePushManager {

	public static final long HOUR = 1000 * 60 * 60;

	private boolean isInitServerToken;
	private static final GooglePushManager manager = new GooglePushManager();

	private static final HashMap<String, Long> uids = new HashMap<String, Long>();

	private static final HashMap<String, Long> devices = new HashMap<String, Long>();
	private String gcmToken = null;
	private GooglePushLister lis;

	private static boolean isRetry = false;
	private static int retryDeley = 0;

	public void setLis(GooglePushLister lis) {
		this.lis = lis;
	}

	/**
	 * 监听接口
	 * 
	 */
	public interface GooglePushLister {

		void onInitGooglePush_DeviceSuccess(String uid);

		void onInitGooglePush_DeviceFail(String uid);

		void onInitGoogleGCMSuccess();

		void onInitGoogleGCMFail();
	}

	private GooglePushManager() {
		new PushCheckThread().start();
	}

	public static final GooglePushManager sharedGooglePushManager() {
		return manager;
	}

	/**
	 * Sleeps on the caller's thread for 3, then 6, then 9 minutes. A fourth failure reaches 12,
	 * which is over 10, and returns without waiting or notifying, and later failures do the same
	 * until notifytGoogleGCMSuccess resets retryDeley. A success during the sleep clears isRetry,
	 * so the callback is skipped.
	 */
	public void notifyGoogleGCMFail() {
		try {
			isRetry = true;
			retryDeley += 3;
			if (retryDeley > 10) {
				return;
			}
			Thread.sleep(retryDeley * 1000 * 60);

			if (!isRetry) {
				return;
			}

			if (lis != null) {
				lis.onInitGoogleGCMFail();
			}
		} catch (Exception exx) {
		}
	}

	/**
	 * The per-UID delay goes 3, 6, 9 minutes, and the next failure resets it to 0 without
	 * notifying, so the cycle starts over. A success during the sleep sets the entry to 0, which
	 * skips the callback.
	 */
	public void notifyGooglePush_DeviceFail(String uid) {
		try { 
			Long delay = uids.get(uid);
			if (delay == null) {
				delay = 0l;
				uids.put(uid, delay);
			}
			delay = delay + 3l;
			uids.put(uid, delay);
			if (delay > 10l) {
				uids.put(uid, 0l);
				return;
			}
			Thread.sleep(delay * 1000 * 60);
			Long currentDelay = uids.get(uid);
			if (currentDelay == null || 0l == currentDelay) {
				return;
			}
			if (lis != null) {
				lis.onInitGooglePush_DeviceFail(uid);
			}
		} catch (Exception exx) {
		}
	}

	public void notifyGooglePush_DeviceSuccess(String uid) {
		uids.put(uid, 0l);
		// The value -1 only marks presence; isRegisterDevice checks for a non-null entry.
		devices.put(uid, -1l);
		if (lis != null) {
			lis.onInitGooglePush_DeviceSuccess(uid);
		}
	}

	public void notifytGoogleGCMSuccess() {
		retryDeley = 0;
		isRetry = false;
		isInitServerToken = true;
		if (lis != null) {
			lis.onInitGoogleGCMSuccess();
		}
	}

	private class PushCheckThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (true) {
				try {
					// Sleeps first, so the first reset happens an hour after the singleton is
					// created.
					Thread.sleep(HOUR);
					isInitServerToken = false;
					gcmToken = null;
					devices.clear();
					refreshPushService();
				} catch (Exception exx) {
				}
			}
		}
	}

	private void refreshPushService() {
		if (lis != null) {
			lis.onInitGoogleGCMFail();
		}
	}

	public boolean checkDevice(String uid) {
		return true;
	}

	public String getGcmToken() {
		return gcmToken;
	}

	public void setGcmToken(String gcmToken) {
		this.gcmToken = gcmToken;
	}

	public boolean isInitToken() {
		return isInitServerToken;
	}

	/**
	 * True after a device success for this UID, until the hourly clear empties the map.
	 */
	public boolean isRegisterDevice(String uid) {
		return devices.get(uid) != null;
	}
}
