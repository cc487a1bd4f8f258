/*
 * Robolectric tests of the screen off and screen on broadcasts while BkService runs. Setup clicks
 * lock button light on, which writes 1 to the button light and queues a service start that Phone
 * then runs. Toasts are cleared afterwards so only those from a broadcast count. Each test sends
 * broadcasts through Phone and reads back light file values, modes and the latest toast, with the
 * Galaxy S model set where its second backlight file matters.
 */
package com.solravio.adjbrightness;

import static com.solravio.adjbrightness.Phone.broadcast;
import static com.solravio.adjbrightness.Phone.click;
import static com.solravio.adjbrightness.Phone.mode;
import static com.solravio.adjbrightness.Phone.stored;
import static com.solravio.adjbrightness.Phone.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** BkService started by its box, and ScreenEvent acting on the screen broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	private AdjOptions screen;
	private ServiceController<BkService> service;

	/** The lock button light on box starts the service (and writes 1 to the button light). */
	@Before
	public void startService() throws Exception {
		Phone.resetFiles();
		screen = (AdjOptions) Start.open();
		click(screen, R.string.pref_lock_on_button_bklight_key);
		service = Phone.runStartedService();
		ShadowToast.reset();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void screenEventsReachTheServiceUntilItStops() throws Exception {
		// Screen off turns the button light to 0, and screen on writes the brightness, which is 20
		// when no brightness has been stored.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("0", value(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("20", value(AdjBrightness.LCD_BACKLIGHT));
		// After the service is destroyed the files are reset and screen on leaves 255, so no
		// receiver acts once the service is gone.
		service.destroy();
		Phone.resetFiles();
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("255", value(AdjBrightness.LCD_BACKLIGHT));
	}

	@Test
	public void screenOnRestoresTheBrightnessAndTheButtonLight() throws Exception {
		// Reset first, so the 1 and 444 on the button light come from the broadcast and not from
		// the setup click.
		Phone.resetFiles();
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("20", value(AdjBrightness.LCD_BACKLIGHT));
		assertEquals("444", mode(AdjBrightness.LCD_BACKLIGHT));
		assertEquals(screen.getString(R.string.set_finished), toast());
		assertEquals("1", value(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		assertEquals("444", mode(AdjBrightness.LCD_BUTTON_BACKLIGHT));
	}

	@Test
	public void screenOnOnAGalaxySRaisesLowValuesOnBothFiles() throws Exception {
		ShadowBuild.setModel("GT-I9000");
		// The 20 seen on other models is written as 31 to both backlight files here, while a
		// stored 120 is written unchanged.
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("31", value(AdjBrightness.LCD_BACKLIGHT));
		assertEquals("31", value(AdjBrightness.LCD_ACTUAL_BACKLIGHT));
		stored().edit().putInt("bright_value", 120).commit();
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("120", value(AdjBrightness.LCD_BACKLIGHT));
	}

	@Test
	public void screenOnWithoutMessagesOrAutoRestore() throws Exception {
		stored().edit().putBoolean("show_msg", false).commit();
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("20", value(AdjBrightness.LCD_BACKLIGHT));
		assertNull(toast());

		// With auto restore off the backlight keeps 255, but the button light is still written 1
		// because lock on is checked.
		stored().edit().putBoolean("auto_set", false).commit();
		Phone.resetFiles();
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("255", value(AdjBrightness.LCD_BACKLIGHT));
		assertEquals("1", value(AdjBrightness.LCD_BUTTON_BACKLIGHT));
	}

	@Test
	public void screenOnFailedWriteSaysSoAndSkipsTheButtonLight() throws Exception {
		Phone.resetFiles();
		// A directory in place of the file makes the echo fail, so the failure message shows and
		// the button light keeps 255.
		File lcd = Phone.file(AdjBrightness.LCD_BACKLIGHT);
		lcd.delete();
		lcd.mkdir();
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals(screen.getString(R.string.set_failed), toast());
		assertEquals("255", value(AdjBrightness.LCD_BUTTON_BACKLIGHT));
	}

	@Test
	public void screenOffWithWorkaroundWritesZeroAndFreesTheBacklights() throws Exception {
		ShadowBuild.setModel("GT-I9000");
		click(screen, R.string.pref_workaround_key);
		// Screen on must lock the second backlight first, so the 644 after screen off shows that
		// screen off freed it.
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals("444", mode(AdjBrightness.LCD_ACTUAL_BACKLIGHT));
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("0", value(AdjBrightness.LCD_BACKLIGHT));
		assertEquals("644", mode(AdjBrightness.LCD_BACKLIGHT));
		assertEquals("644", mode(AdjBrightness.LCD_ACTUAL_BACKLIGHT));
		assertEquals("0", value(AdjBrightness.LCD_BUTTON_BACKLIGHT));
		assertEquals("644", mode(AdjBrightness.LCD_BUTTON_BACKLIGHT));
	}

	@Test
	public void screenOffKeepsALockedBacklightReadOnly() throws Exception {
		// No lock is stored in this class, so the click turns the lock on; screen off then neither
		// writes 0 nor frees the backlight.
		click(screen, R.string.pref_lock_screen_brightness_key);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("255", value(AdjBrightness.LCD_BACKLIGHT));
		assertEquals("444", mode(AdjBrightness.LCD_BACKLIGHT));
	}
}
