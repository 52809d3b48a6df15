/*
 * Static helpers for device checks and password rules. IsGoogleServicesAvailable caches a positive
 * result in a static flag. IsSystemRooted runs a chain of root checks and stops at the first hit.
 * The password checks return "success" or a short string naming the failed rule or character.
 */
package com.torsavio.partial;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torsavio.cloud.Tools;

import java.io.File;
import java.net.InetAddress;

public class Utils
{
	/**
	 * Cached result; while it is true, later calls skip the checks and return it.
	 */
	private static boolean _IsGooleServiceEnable = false;
	private Utils self = this;

	private Utils()
	{
	}

	public static boolean IsGoogleServicesAvailable(Context context)
	{
		try
		{
			if (!_IsGooleServiceEnable)
			{
				// A failed Play services check leaves the flag false, so the check runs again on
				// the next call.
				int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
				_IsGooleServiceEnable |= (result == ConnectionResult.SUCCESS);
				
				// getByName throws when the host cannot be resolved, so a failed lookup ends in
				// the catch, which sets the flag false.
				if (_IsGooleServiceEnable)
					_IsGooleServiceEnable &= InetAddress.getByName("www.google.com") != null;
				else
					Tools.Log_2.Print(Log.DEBUG, "GooglePlayServicesAvailable Error Code : " + result);
			}
		}
		catch (Exception ex)
		{
			_IsGooleServiceEnable = false;
		}
		Tools.Log_2.Print(_IsGooleServiceEnable ? Log.VERBOSE : Log.DEBUG, "GooglePlayServicesAvailable : " + _IsGooleServiceEnable);
		return _IsGooleServiceEnable;
	}
    /**
     * level > 0 enables the three checks that spawn a "which su" process; level 0 runs only the
     * property, file and writable-directory checks. Each check has its own try, so an error in one
     * moves on to the next.
     */
    public static boolean IsSystemRooted(int level)
	{
		try
		{
            // A tags string containing test-keys means the system image was signed with test keys.
            String tags = Build.TAGS;
            if (tags != null && tags.contains("test-keys"))
			    return true;
			else
				Tools.Log_2.Print(Log.DEBUG, "Testing rooted method : test-keys --> FAIL");
        }
		catch (Exception ex)
		{

        }

        try
		{
            File file = new File("/system/app/Superuser.apk");
            if (file.exists())
				return true;
			else
				Tools.Log_2.Print(Log.DEBUG, "Testing rooted method : Superuser.apk --> FAIL");
        }
		catch (Exception ex)
		{

        }
        try
		{
            String[] paths = { "/system/app/Superuser.apk", "/sbin/su",
                    "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                    "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
            for (String path : paths)
			{
                if (new File(path).exists())
					return true;
            }
			Tools.Log_2.Print(Log.DEBUG, "Testing rooted method : Files detect --> FAIL");
        }
		catch (Exception ex)
		{

        }
        try
		{
            // waitFor returns the exit code, and 0 means which found su; a missing binary makes
            // exec throw, which is caught.
            if (level > 0 && Runtime.getRuntime().exec("/system/xbin/which su").waitFor() == 0)
				return true;
			else
				Tools.Log_2.Print(Log.DEBUG, "Testing rooted method : run command 1 --> FAIL");
        }
		catch (Exception ex)
		{

        }
        try
		{
            if (level > 0 && Runtime.getRuntime().exec("/system/bin/which su").waitFor() == 0)
            	return true;
			else
				Tools.Log_2.Print(Log.DEBUG, "Testing rooted method : run command 2 --> FAIL");
        }
		catch (Exception ex)
		{

        }
        try
		{
            if (level > 0 && Runtime.getRuntime().exec("which su").waitFor() == 0)
				return true;
			else
				Tools.Log_2.Print(Log.DEBUG, "Testing rooted method : run command 3 --> FAIL");
        }
		catch (Exception ex)
		{
        }
		try
		{
			// Writable system directory detect
			File system = new File("/system");
			File bin = new File("/system/bin");
			File bin2 = new File("/vendor/bin");
			File sys = new File("/sys");
			// The non-short-circuit | evaluates all four canWrite calls; any one writable
			// directory counts.
			if (system.canWrite() | bin.canWrite() | bin2.canWrite() | sys.canWrite())
				return true;
			else
				Tools.Log_2.Print(Log.DEBUG, "Testing rooted method : Dir writable detect --> FAIL");
		}
		catch (Exception ex)
		{

		}
        Tools.Log_2.Print(Log.DEBUG, "Detect device rooted : UNROOTED");
		return false;
    }

	/**
	 * Checks every window of four chars and fails on a run that rises or falls by one code point
	 * at each step, e.g. "1234" or "dcba". It compares char codes, so letters count too. Strings
	 * shorter than 4 skip the loop and pass, and a null string throws inside the try and returns
	 * "fail".
	 */
	public static String CheckContinueNumber(String pass)
	{
		try
		{
			for (int i = 0; i < pass.length() - 3; i ++)
			{
				char cur = pass.charAt(i);
				char next1 = pass.charAt(i + 1);
				char next2 = pass.charAt(i + 2);
				char next3 = pass.charAt(i + 3);

				// 檢查數字連續(降位)
				if (cur - next1 == 1 && next1 - next2 == 1 && next2 - next3 == 1)
					return "fail";
				if (cur - next1 == -1 && next1 - next2 == -1 && next2 - next3 == -1)
					return "fail";
			}
			return "success";
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return "fail";
	}

	public static String CheckPasswordValid(String passline)
	{
		return CheckPasswordValid(passline, "");
	}

	/**
	 * Returns "success", "<2" when fewer than two character classes appear, the first disallowed
	 * character, a character repeated four times, "$$$$", or "???" on an exception such as null
	 * input. Characters in ignorechar are removed from every class, so they become disallowed; '$'
	 * is the exception, because it is accepted separately.
	 */
	public static String CheckPasswordValid(String passline, String ignorechar)
	{
		try
		{
			String[] pattern = { "0123456789",
					"abcdefghijklmnopqrstuvwxyz",
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ",
					"-~`!@#%^*()_-+=|{}[].?/"};

			boolean[] pattern_exist = {false, false, false};
			if (ignorechar.length() > 0)
			{
				for (int i = 0; i < ignorechar.length(); i ++)
				{
					char curchar = ignorechar.charAt(i);
					pattern[0] = pattern[0].replace("" + curchar, "");
					pattern[1] = pattern[1].replace("" + curchar, "");
					pattern[2] = pattern[2].replace("" + curchar, "");
					pattern[3] = pattern[3].replace("" + curchar, "");
				}
			}
			// The allowed set after ignorechar removal; '$' is not in it and is checked on its
			// own.
			String pattern_all = pattern[0] + pattern[1] + pattern[2] + pattern[3];

			for (int i = 0; i < passline.length(); i ++)
			{
				char curchar = passline.charAt(i);

				// 檢查密碼字元是否合法
				if (pattern_all.indexOf(curchar) < 0 && curchar != '$')
					return "" + passline.substring(i, i + 1);

				// types: digits, letters (lower or upper case), symbols ('$' too)
				if (pattern_exist[0] == false && pattern[0].indexOf(curchar) >= 0)
					pattern_exist[0] = true;

				if (pattern_exist[1] == false && pattern[1].indexOf(curchar) >= 0)
					pattern_exist[1] = true;

				if (pattern_exist[1] == false && pattern[2].indexOf(curchar) >= 0)
					pattern_exist[1] = true;

				if (pattern_exist[2] == false && pattern[3].indexOf(curchar) >= 0)
					pattern_exist[2] = true;

				if (pattern_exist[2] == false && curchar == '$')
					pattern_exist[2] = true;
			}

			// Example: "abc123" has letters and digits, so count is 2 and it passes; "abcdef"
			// counts 1 and returns "<2".
			int count = 0;
			for (int i = 0; i < 3; i ++)
			{
				if (pattern_exist[i]) count++;
			}
			if (count < 2)
			{
				Tools.Log_2.Print(Log.INFO, "Password type less 2");
				return "<2";
			}

			for (int i = 0; i < pattern_all.length(); i ++)
			{
				// Builds four copies of one character, e.g. "a" becomes "aaaa"; the first such run
				// found in the password is returned.
				String find = "0000".replaceAll("0", pattern_all.substring(i, i + 1));
				if (passline.indexOf(find) > -1)
				{
					Tools.Log_2.Print(Log.INFO, "Password char repeat 4 times");
					return find;
				}
			}
			// '$' is not in pattern_all, so its four-in-a-row run is checked separately.
			if (passline.indexOf("$$$$") > -1)
			{
				Tools.Log_2.Print(Log.INFO, "Password char continue : $");
				return "$$$$";
			}
			return "success";
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return "???";
	}
}
