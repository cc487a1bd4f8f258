/*
 * Builds root shell command lines that write values to the phone's light files and change their
 * modes, and starts or stops BkService. setBrightnessValue and toggleButtonBacklight only put the
 * text together; execCmd runs it through su and reports the exit status, so every write depends on
 * a working root shell. A light file is made read-only (444) after a write that should hold, and
 * writable (644) again before the next write.
 */
package com.solravio.adjbrightness;

import java.io.DataOutputStream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * The phone's light files, and the root shell commands that AdjOptions and ScreenEvent run on
 * them.
 */
public class AdjBrightness {

	public static final String LCD_BACKLIGHT = "/sys/class/leds/lcd-backlight/brightness";
	public static final String LCD_BUTTON_BACKLIGHT = "/sys/class/leds/button-backlight/brightness";
	public static final String LCD_AMBER_BLINK = "/sys/class/leds/amber/blink";
	public static final String LCD_AMBER_LIGHT = "/sys/class/leds/amber/brightness";
	public static final String LCD_GREEN_BLINK = "/sys/class/leds/green/blink";
	public static final String LCD_GREEN_LIGHT = "/sys/class/leds/green/brightness";

	/**
	 * Galaxy S drives its panel through this second backlight file.
	 */
	public static final String LCD_ACTUAL_BACKLIGHT = "/sys/class/backlight/s5p_bl/brightness";

	public static void startBkService(Context context) {
		context.startService(new Intent(context, BkService.class));
	}

	public static void stopBkService(Context context) {
		context.stopService(new Intent(context, BkService.class));
	}

	/**
	 * Runs the command lines through the root shell and returns its exit status, or -1 when the
	 * shell can't be run.
	 */
	public static int execCmd(String strCmd) {
		// Commands go to su's standard input, so strCmd must end with a newline, or the appended
		// exit would run on as part of its last line. Closing the stream ends the input, and
		// waitFor blocks until su exits.
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(strCmd);
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			return process.waitFor();
		} catch (Exception e) {
			Log.e("AdjBrightness", "su failed", e);
			return -1;
		}
	}

	/**
	 * Writes the value to the LCD backlight (on a Galaxy S to its second file too) and makes the
	 * file read-only, so the system keeps it until ScreenEvent makes it writable at screen off.
	 * Returns -1 when the write fails.
	 */
	public static int setBrightnessValue(int nValue) {
		String strCmd = writeAndLock(nValue, LCD_BACKLIGHT);
		if (isGalaxyS()) {
			// Joined with && so the Galaxy S file is written only if the first echo and chmod
			// succeed; for 20 this adds "echo 20 > /sys/class/backlight/s5p_bl/brightness && chmod
			// 444" on that same file.
			strCmd += " && " + writeAndLock(nValue, LCD_ACTUAL_BACKLIGHT);
		}
		return execCmd(strCmd + "\n") == 0 ? nValue : -1;
	}

	private static String writeAndLock(int nValue, String strFile) {
		return "echo " + nValue + " > " + strFile + " && chmod 444 " + strFile;
	}

	public static boolean isGalaxyS() {
		// Prefix match, so any model name starting with GT-I9000 counts; a null model never does.
		return Build.MODEL != null && Build.MODEL.startsWith("GT-I9000");
	}

	/**
	 * With "lock_on_btn_light", the button light is turned on and held at screen on, and turned
	 * off and freed at screen off.
	 */
	public static void toggleButtonBacklight(SharedPreferences share, boolean bOn) {
		if (!share.getBoolean("lock_on_btn_light", false)) {
			return;
		}
		// The file may still be 444 from the last screen on, so it is made writable before the
		// echo; at screen off it is left at 644.
		String strCmd = "chmod 644 " + LCD_BUTTON_BACKLIGHT + "\n";
		strCmd += "echo " + (bOn ? 1 : 0) + " > " + LCD_BUTTON_BACKLIGHT + "\n";
		if (bOn) {
			strCmd += "chmod 444 " + LCD_BUTTON_BACKLIGHT + "\n";
		}
		execCmd(strCmd);
	}
}
