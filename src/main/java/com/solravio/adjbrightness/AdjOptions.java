/*
 * Settings screen that loads its layout from R.xml.options and sends every checkbox and the
 * notification list to one handler, onPreferenceChange. The handler stores each choice as a flag
 * in the private "perference" preferences, which ScreenEvent reads on screen events. For hardware
 * choices it builds shell commands that write to or chmod the files named by AdjBrightness
 * constants, and runs them on a new thread through execCmdThread. It also starts or stops the
 * background service as the auto restore, workaround and button light lock flags require, and
 * writes the system brightness mode for the two brightness options.
 */
package com.solravio.adjbrightness;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

public class AdjOptions extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Key of the system setting that selects manual or automatic brightness, written through
	 * Settings.System.
	 */
	private static final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";

	/**
	 * {@link #SCREEN_BRIGHTNESS_MODE} value for manual mode.
	 */
	private static final int SCREEN_BRIGHTNESS_MODE_MANUAL = 0;

	/**
	 * {@link #SCREEN_BRIGHTNESS_MODE} value for automatic mode.
	 */
	private static final int SCREEN_BRIGHTNESS_MODE_AUTOMATIC = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);

		registerCheckBoxChangeListener(R.string.pref_auto_exit_key);

		registerCheckBoxChangeListener(R.string.pref_workaround_key);

		registerCheckBoxChangeListener(R.string.pref_auto_restore_key);

		registerCheckBoxChangeListener(R.string.pref_lock_screen_brightness_key);
		registerCheckBoxChangeListener(R.string.pref_enable_system_auto_brightness_key);

		registerCheckBoxChangeListener(R.string.pref_lock_off_button_bklight_key);
		registerCheckBoxChangeListener(R.string.pref_lock_on_button_bklight_key);

		registerCheckBoxChangeListener(R.string.pref_lock_off_amber_light_key);
		registerCheckBoxChangeListener(R.string.pref_lock_off_green_light_key);

		// The notification list is not a checkbox, so its listener is set here directly.
		ListPreference lstPref = (ListPreference) findPreference(getString(R.string.pref_notification_key));
		lstPref.setOnPreferenceChangeListener(this);

		SharedPreferences share = getSharedPreferences("perference",
				Context.MODE_PRIVATE);

		// Only this checkbox is reloaded from the "perference" file, where onPreferenceChange
		// stores it as lock_value; a missing value shows as unchecked.
		CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(getString(R.string.pref_lock_screen_brightness_key));
		boolean bChecked = share.getBoolean("lock_value", false);
		cbPref.setChecked(bChecked);
	}

	/**
	 * Keys missing from the loaded layout are skipped instead of failing.
	 */
	private void registerCheckBoxChangeListener(int prefStrId) {
		CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(getString(prefStrId));
		if (null != cbPref) {
			cbPref.setOnPreferenceChangeListener(this);
		}
	}

	/**
	 * Returning true lets the framework save the new value; a key that matches no branch leaves
	 * bRet false, so the framework rejects that change. A second checkbox is changed through
	 * setChecked, which does not call this listener, so each branch writes that checkbox's flag
	 * into the editor itself.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		boolean bRet = false;
		SharedPreferences share = getSharedPreferences("perference",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();

		String strCmd = null;
		CheckBoxPreference cbPref = null;
		String strPrefKey = preference.getKey();
		if (strPrefKey.equals(getString(R.string.pref_auto_exit_key))) {
			editor.putBoolean("exit_after_set", (Boolean) newValue);
			editor.commit();
			bRet = true;
		} else if (strPrefKey.equals(getString(R.string.pref_notification_key))) {
			String strValue = (String) newValue;
			// Only "Text" and "None" change show_msg; any other value leaves the stored flag as it
			// is, though the commit still runs.
			if (strValue.equals("Text")) {
				editor.putBoolean("show_msg", true);
			} else if (strValue.equals("None")) {
				editor.putBoolean("show_msg", false);
			}
			editor.commit();
			bRet = true;
		} else if (strPrefKey.equals(getString(R.string.pref_workaround_key))) {
			editor.putBoolean("workaround", (Boolean) newValue);

			// Workaround depends on auto restore. Turning workaround on also checks auto restore,
			// and turning auto restore off clears workaround. The service is stopped only when
			// neither auto restore nor the button light lock on still needs it.
			if ((Boolean) newValue) {
				cbPref = (CheckBoxPreference) findPreference(getString(R.string.pref_auto_restore_key));
				cbPref.setChecked(true);
				editor.putBoolean("auto_set", true);
				// auto restore need to work in background.
				AdjBrightness.startBkService(this);
			} else if (!share.getBoolean("auto_set", true)
					&& !share.getBoolean("lock_on_btn_light", false)) {
				// The flags are read as stored before this commit; auto_set counts as true when
				// unset. Example: auto_set false and lock_on_btn_light false stop the service, but
				// an unset auto_set keeps it running.
				AdjBrightness.stopBkService(this);
			}
			editor.commit();
			bRet = true;
		} else if (strPrefKey.equals(getString(R.string.pref_auto_restore_key))) {
			editor.putBoolean("auto_set", (Boolean) newValue);

			if ((Boolean) newValue) {
				AdjBrightness.startBkService(this);
			} else {
				cbPref = (CheckBoxPreference) findPreference(getString(R.string.pref_workaround_key));
				cbPref.setChecked(false);
				editor.putBoolean("workaround", false);
				// The service keeps running while the button light lock on still needs screen on
				// events.
				if (!share.getBoolean("lock_on_btn_light", false)) {
					AdjBrightness.stopBkService(this);
				}
			}
			editor.commit();
			bRet = true;
		} else if (strPrefKey
				.equals(getString(R.string.pref_lock_screen_brightness_key))) {

			editor.putBoolean("lock_value", (Boolean) newValue);
			editor.commit();

			// Unchecking leaves the command at 644, which makes the backlight file writable again.
			// Checking first sets the system mode to manual, then replaces the command with 444,
			// which makes the file read-only.
			strCmd = "chmod 644 " + AdjBrightness.LCD_BACKLIGHT + "\n";

			if ((Boolean) newValue) {
				Settings.System.putInt(getContentResolver(),
						SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);
				strCmd = "chmod 444 " + AdjBrightness.LCD_BACKLIGHT + "\n";
			}

			execCmdThread(strCmd);
			bRet = true;
		} else if (strPrefKey
				.equals(getString(R.string.pref_lock_off_button_bklight_key))) {

			editor.putBoolean("lock_btn_light", (Boolean) newValue);

			// When checking, the order matters: 644 first makes the file writable, echo 0 writes
			// the value, then 444 locks it. Unchecking only restores 644 and writes no value.
			strCmd = "chmod 644 " + AdjBrightness.LCD_BUTTON_BACKLIGHT + "\n";

			if ((Boolean) newValue) {
				strCmd += "echo 0 > " + AdjBrightness.LCD_BUTTON_BACKLIGHT
						+ "\n";
				strCmd += "chmod 444 " + AdjBrightness.LCD_BUTTON_BACKLIGHT
						+ "\n";

				// The off and on locks exclude each other: checking one unchecks the other and
				// clears its stored flag. The service is stopped only when auto restore doesn't
				// need it.
				cbPref = (CheckBoxPreference) findPreference(getString(R.string.pref_lock_on_button_bklight_key));
				cbPref.setChecked(false);
				editor.putBoolean("lock_on_btn_light", false);
				if (!share.getBoolean("auto_set", true)) {
					AdjBrightness.stopBkService(this);
				}
			}
			editor.commit();
			execCmdThread(strCmd);
			bRet = true;
		} else if (strPrefKey
				.equals(getString(R.string.pref_lock_on_button_bklight_key))) {

			editor.putBoolean("lock_on_btn_light", (Boolean) newValue);

			strCmd = "chmod 644 " + AdjBrightness.LCD_BUTTON_BACKLIGHT + "\n";

			// Same sequence as the off lock, but it writes 1.
			if ((Boolean) newValue) {
				strCmd += "echo 1 > " + AdjBrightness.LCD_BUTTON_BACKLIGHT
						+ "\n";
				strCmd += "chmod 444 " + AdjBrightness.LCD_BUTTON_BACKLIGHT
						+ "\n";

				cbPref = (CheckBoxPreference) findPreference(getString(R.string.pref_lock_off_button_bklight_key));
				cbPref.setChecked(false);
				editor.putBoolean("lock_btn_light", false);
				// this need background service to work.
				AdjBrightness.startBkService(this);
			} else if (!share.getBoolean("auto_set", true)) {
				// When unchecked, the service is stopped only if auto_set is stored as false.
				AdjBrightness.stopBkService(this);
			}
			editor.commit();

			execCmdThread(strCmd);
			bRet = true;
		} else if (strPrefKey
				.equals(getString(R.string.pref_lock_off_amber_light_key))) {

			editor.putBoolean("lock_amber_light", (Boolean) newValue);
			editor.commit();

			// Checking writes 0 to both the blink file and the light file and makes each
			// read-only; unchecking only makes them writable again.
			if ((Boolean) newValue) {
				strCmd = "echo 0 > " + AdjBrightness.LCD_AMBER_BLINK + "\n";
				strCmd += "chmod 444 " + AdjBrightness.LCD_AMBER_BLINK + "\n";
				strCmd += "echo 0 > " + AdjBrightness.LCD_AMBER_LIGHT + "\n";
				strCmd += "chmod 444 " + AdjBrightness.LCD_AMBER_LIGHT + "\n";
			} else {
				strCmd = "chmod 644 " + AdjBrightness.LCD_AMBER_BLINK + "\n";
				strCmd += "chmod 644 " + AdjBrightness.LCD_AMBER_LIGHT + "\n";
			}
			execCmdThread(strCmd);
			bRet = true;
		} else if (strPrefKey
				.equals(getString(R.string.pref_lock_off_green_light_key))) {

			editor.putBoolean("lock_green_light", (Boolean) newValue);
			editor.commit();

			// Same pattern as the amber light, applied to the green files.
			if ((Boolean) newValue) {
				strCmd = "echo 0 > " + AdjBrightness.LCD_GREEN_BLINK + "\n";
				strCmd += "chmod 444 " + AdjBrightness.LCD_GREEN_BLINK + "\n";
				strCmd += "echo 0 > " + AdjBrightness.LCD_GREEN_LIGHT + "\n";
				strCmd += "chmod 444 " + AdjBrightness.LCD_GREEN_LIGHT + "\n";
			} else {
				strCmd = "chmod 644 " + AdjBrightness.LCD_GREEN_BLINK + "\n";
				strCmd += "chmod 644 " + AdjBrightness.LCD_GREEN_LIGHT + "\n";
			}
			execCmdThread(strCmd);
			bRet = true;
		} else if (strPrefKey
				.equals(getString(R.string.pref_enable_system_auto_brightness_key))) {

			// Only the system setting is written here; nothing goes into the "perference" file.
			if ((Boolean) newValue) {
				Settings.System.putInt(getContentResolver(),
						SCREEN_BRIGHTNESS_MODE,
						SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			} else {
				Settings.System.putInt(getContentResolver(),
						SCREEN_BRIGHTNESS_MODE,
						SCREEN_BRIGHTNESS_MODE_MANUAL);
			}

			bRet = true;
		}

		return bRet;
	}

	/**
	 * Looper.prepare gives the new thread a Looper, which Android requires before a Handler or
	 * Toast is created on that thread.
	 */
	private void execCmdThread(final String strCmd) {
		new Thread() {
			public void run() {
				Looper.prepare();
				AdjBrightness.execCmd(strCmd);
			}
		}.start();
	}

}
