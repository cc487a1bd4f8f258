/*
 * Robolectric tests that open the settings screen through Start, click its preferences through
 * Phone, and check what each click leaves behind. The checks cover stored preference values, other
 * boxes checked or cleared, light file values and modes, the system brightness mode, and whether
 * BkService is asked to start or stop. Each test begins with fresh light files and a stored lock.
 * Stop requests sit in a queue that the assert helpers consume, so each assertStopped matches
 * exactly one stop request.
 */
package com.solravio.adjbrightness;

import static com.solravio.adjbrightness.Phone.assertNotStopped;
import static com.solravio.adjbrightness.Phone.assertStopped;
import static com.solravio.adjbrightness.Phone.click;
import static com.solravio.adjbrightness.Phone.mode;
import static com.solravio.adjbrightness.Phone.stored;
import static com.solravio.adjbrightness.Phone.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen opened from the launcher, each preference clicked as a user does. */
@RunWith(RobolectricTestRunner.class)
public class AdjOptionsTest {

	private AdjOptions screen;

	@Before
	public void open() throws Exception {
		Phone.resetFiles();
		// Stored before the screen opens, so the lock box starts checked and the first click on it
		// unlocks.
		stored().edit().putBoolean("lock_value", true).commit();
		screen = (AdjOptions) Start.open();
	}

	/**
	 * Reads the checked state of the preference found by the key string that the resource names.
	 */
	private boolean checked(int keyRes) {
		return ((CheckBoxPreference) screen.findPreference(screen.getString(keyRes))).isChecked();
	}

	private int brightnessMode() throws Exception {
		return Settings.System.getInt(screen.getContentResolver(), "screen_brightness_mode");
	}

	/** Picks an item of the list's open dialog. */
	private void choose(int item) {
		// The list preference's click opens a dialog; picking item 1 stores show_msg false and
		// item 0 stores it true. Idling the main looper lets the pick's handling run before the
		// test reads the stored value.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithAllPreferencesAndTheStoredLock() {
		// Category rows are framed by ==, boxes show [x] or [ ], and the list shows its current
		// entry in angle brackets.
		assertEquals(Arrays.asList("== General ==",
				"[ ] Auto exit - Exit after the brightness is set",
				"<Show a text message> Notification",
				"[ ] Workaround - Set the brightness to 0 before the screen turns off",
				"== Screen brightness ==",
				"[x] Auto restore - Restore the brightness when the screen turns on",
				"[x] Lock screen brightness - Keep the system from changing the brightness",
				"[ ] Enable system auto brightness - The brightness is set by hand",
				"== Buttons and lights ==",
				"[ ] Lock button light off - Keep the button backlight off",
				"[ ] Lock button light on - Turn the button backlight on with the screen",
				"[ ] Lock amber light off - Keep the amber notification light off",
				"[ ] Lock green light off - Keep the green notification light off"), Start.rows(screen));
	}

	@Test
	public void autoExitIsStored() throws Exception {
		click(screen, R.string.pref_auto_exit_key);
		assertTrue(stored().getBoolean("exit_after_set", false));
		click(screen, R.string.pref_auto_exit_key);
		assertFalse(stored().getBoolean("exit_after_set", true));
	}

	@Test
	public void notificationListSetsShowMsg() throws Exception {
		click(screen, R.string.pref_notification_key);
		choose(1);
		assertFalse(stored().getBoolean("show_msg", true));
		click(screen, R.string.pref_notification_key);
		choose(0);
		assertTrue(stored().getBoolean("show_msg", false));
	}

	@Test
	public void workaroundChecksAutoRestoreAndRunsTheService() throws Exception {
		// Turning auto restore off first queues a stop and leaves nothing running, so the start
		// consumed later can only come from the workaround box.
		click(screen, R.string.pref_auto_restore_key); // auto restore off first
		assertStopped();
		click(screen, R.string.pref_workaround_key);
		assertTrue(stored().getBoolean("workaround", false));
		assertTrue(checked(R.string.pref_auto_restore_key));
		assertTrue(stored().getBoolean("auto_set", false));
		// Consumes the start request made when checking workaround also checked auto restore.
		Phone.runStartedService();
		click(screen, R.string.pref_workaround_key);
		assertFalse(stored().getBoolean("workaround", true));
		assertNotStopped(); // auto restore still needs it
	}

	@Test
	public void autoRestoreOffClearsWorkaroundAndStopsTheService() throws Exception {
		click(screen, R.string.pref_workaround_key);
		Phone.runStartedService();
		// Clearing auto restore also clears workaround and, with no other box needing the service,
		// stops it; checking it again asks for a start.
		click(screen, R.string.pref_auto_restore_key);
		assertFalse(stored().getBoolean("auto_set", true));
		assertFalse(checked(R.string.pref_workaround_key));
		assertFalse(stored().getBoolean("workaround", true));
		assertStopped();
		click(screen, R.string.pref_auto_restore_key);
		assertTrue(stored().getBoolean("auto_set", false));
		Phone.runStartedService();
	}

	@Test
	public void lockScreenBrightnessLocksTheBacklightInManualMode() throws Exception {
		click(screen, R.string.pref_lock_screen_brightness_key); // stored lock on: unlock first
		assertFalse(stored().getBoolean("lock_value", true));
		// Mode 1 is set before locking so the test can see the lock put it back to 0.
		Settings.System.putInt(screen.getContentResolver(), "screen_brightness_mode", 1);
		click(screen, R.string.pref_lock_screen_brightness_key);
		assertTrue(stored().getBoolean("lock_value", false));
		assertEquals(0, brightnessMode());
		// Locking makes the backlight file read-only; unlocking makes it writable again.
		assertEquals("444", mode(AdjBrightness.LCD_BACKLIGHT));
		click(screen, R.string.pref_lock_screen_brightness_key);
		assertEquals("644", mode(AdjBrightness.LCD_BACKLIGHT));
	}

	@Test
	public void lockButtonLightOffWritesZeroAndUnchecksLockOn() throws Exception {
		// Lock on is checked first so the test can see lock off clear it, since the two boxes
		// exclude each other.
		click(screen, R.string.pref_lock_on_button_bklight_key);
		click(screen, R.string.pref_lock_off_button_bklight_key);
		assertTrue(stored().getBoolean("lock_btn_light", false));
		assertEquals("0", value(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		assertEquals("444", mode(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		assertFalse(checked(R.string.pref_lock_on_button_bklight_key));
		assertFalse(stored().getBoolean("lock_on_btn_light", true));
		assertNotStopped(); // auto restore still needs it
		click(screen, R.string.pref_lock_off_button_bklight_key);
		assertEquals("644", mode(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		// With both button light boxes now clear, auto restore was the last thing keeping the
		// service, so clearing it stops it.
		click(screen, R.string.pref_auto_restore_key);
		assertStopped();
		// Lock on asks for the service again and lock off, by clearing lock on, stops it, since
		// auto restore is now off.
		click(screen, R.string.pref_lock_on_button_bklight_key);
		click(screen, R.string.pref_lock_off_button_bklight_key);
		assertStopped();
	}

	@Test
	public void lockButtonLightOnWritesOneAndRunsTheService() throws Exception {
		click(screen, R.string.pref_lock_off_button_bklight_key);
		click(screen, R.string.pref_lock_on_button_bklight_key);
		assertTrue(stored().getBoolean("lock_on_btn_light", false));
		assertEquals("1", value(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		assertEquals("444", mode(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		assertFalse(checked(R.string.pref_lock_off_button_bklight_key));
		assertFalse(stored().getBoolean("lock_btn_light", true));
		// Consumes the start request made by checking lock on.
		Phone.runStartedService();
		click(screen, R.string.pref_lock_on_button_bklight_key);
		assertEquals("644", mode(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		assertNotStopped(); // auto restore still needs it
		// Lock on is checked again and auto restore cleared: the service must stay, and only
		// clearing lock on afterwards stops it.
		click(screen, R.string.pref_lock_on_button_bklight_key);
		click(screen, R.string.pref_auto_restore_key);
		assertNotStopped(); // the button light still needs it
		click(screen, R.string.pref_lock_on_button_bklight_key);
		assertStopped();
	}

	@Test
	public void lockAmberAndGreenLightsOff() throws Exception {
		int[] keys = { R.string.pref_lock_off_amber_light_key, R.string.pref_lock_off_green_light_key };
		String[] flags = { "lock_amber_light", "lock_green_light" };
		String[][] files = { { AdjBrightness.LCD_AMBER_BLINK, AdjBrightness.LCD_AMBER_LIGHT },
				{ AdjBrightness.LCD_GREEN_BLINK, AdjBrightness.LCD_GREEN_LIGHT } };
		// Each light has a blink and a brightness file; both get 0 and 444 when locked and 644
		// when freed. The file path is the assertion message, so a failure names the file.
		for (int i = 0; i < keys.length; i++) {
			click(screen, keys[i]);
			assertTrue(stored().getBoolean(flags[i], false));
			for (String f : files[i]) {
				assertEquals(f, "0", value(f));
				assertEquals(f, "444", mode(f));
			}
			click(screen, keys[i]);
			for (String f : files[i]) {
				assertEquals(f, "644", mode(f));
			}
		}
	}

	@Test
	public void systemAutoBrightnessSetsTheMode() throws Exception {
		// Checking the box sets screen_brightness_mode to 1, and clearing it sets 0.
		click(screen, R.string.pref_enable_system_auto_brightness_key);
		assertEquals(1, brightnessMode());
		click(screen, R.string.pref_enable_system_auto_brightness_key);
		assertEquals(0, brightnessMode());
	}
}
