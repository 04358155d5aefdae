/*
 * Opens each settings screen through Robolectric, changes its controls with small helpers, then
 * reads the stored preferences and reopens the screen to check the choice comes back. Beyond
 * single screens it checks that widget updates stop while any settings screen is in front and
 * resume when it pauses. It also checks that the net screen turns an opacity step into a colour
 * string using the background chosen on the general screen, and that leaving the flash screen
 * redraws placed flashlight widgets. Preferences are read as an array in key order, so expected
 * values are compared by position and by type.
 */
package de.taldavo.asciisystemwidgetsplusplus.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;
import de.taldavo.asciisystemwidgetsplusplus.services.FlashLightService;
import de.taldavo.asciisystemwidgetsplusplus.services.KeepAliveForegroundService;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.FlashlightWidget;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Missing keys come back as null, and stored values keep their type, so an Integer 60 does not
     * equal a String "60".
     */
    private Object[] prefs(String... keys) {
        return Arrays.stream(keys).map(PreferenceManager.getDefaultSharedPreferences(app).getAll()::get).toArray();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup();
    }

    /**
     * Clicks happen in the given order, which matters when several ids belong to one radio group;
     * the activity is returned for chaining.
     */
    private static Activity click(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
        return a;
    }

    private static boolean checked(Activity a, int id) {
        // Throws ClassCastException if the id is not a checkable view.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void slide(Activity a, int id, int progress) {
        SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        // Calling onStopTrackingTouch by hand mimics the user releasing the thumb; setProgress
        // alone ends no touch, so code that reacts only to the release would not run otherwise.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void updatesPauseWhileAScreenIsOpen() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Updates are scheduled again at the top of each pass, so every screen is tested from a
        // running state instead of relying on the previous screen's pause.
        for (Class<?> screen : new Class<?>[] {GeneralActivity.class, MultiActivity.class, TimeActivity.class,
                MemoryActivity.class, SdActivity.class, BatteryActivity.class, NetStatActivity.class, FlashActivity.class}) {
            MainActivity.scheduleUpdateDefault(app);
            ActivityController<? extends Activity> c = open(screen.asSubclass(Activity.class));
            // The message names the screen that failed, since all eight run in one test.
            assertNull(screen.getSimpleName(), alarms.peekNextScheduledAlarm());
            assertFalse(MultiCalcReceiver.widgetUpdatesRunning);
            c.pause();
            assertNotNull(alarms.peekNextScheduledAlarm());
            assertTrue(MultiCalcReceiver.widgetUpdatesRunning);
        }
    }

    @Test
    public void generalStoresBackgroundIntervalSizeBaseAndKeepAlive() {
        // Each id is a separate option, so all four must read as checked after reopening.
        int[] choices = {R.id.bgWhite, R.id.interval60, R.id.conversion1024, R.id.keepAliveCb};
        Activity a = click(open(GeneralActivity.class).get(), choices);
        // ARGB: white with alpha 0x80, about half opaque.
        assertEquals(0x80FFFFFF, ((ColorDrawable) a.findViewById(R.id.previewTv).getBackground()).getColor());
        // bgWhite stores bgColorIsBlack false, interval60 stores 60, conversion1024 stores
        // conversion1000 false and the checkbox stores KEEP_ALIVE true.
        assertArrayEquals(new Object[] {false, 60, false, true},
                prefs("bgColorIsBlack", "updateInterval", "conversion1000", "KEEP_ALIVE"));
        a = open(GeneralActivity.class).get();
        for (int id : choices) assertTrue(checked(a, id));
        assertEquals(View.VISIBLE, a.findViewById(R.id.keepAliveCb).getVisibility());
        assertEquals(a.getString(R.string.help) + "\n\n\n" + a.getString(R.string.imprint), text(a.findViewById(R.id.helpTv)));
    }

    @Test
    public void generalFontColourBarStoresColourAndTintsPreview() {
        Activity a = open(GeneralActivity.class).get();
        slide(a, R.id.sbFontR, 0);
        // Moving red to 0 gives 0xFF00FFFF: only the red byte is cleared while alpha, green and
        // blue stay at 0xFF, and colorR keeps the slider value 0.
        assertArrayEquals(new Object[] {0xFF00FFFF, 0}, prefs("fontColor", "colorR"));
        a = open(GeneralActivity.class).get();
        assertEquals(0, ((SeekBar) a.findViewById(R.id.sbFontR)).getProgress());
        assertEquals(0xFF00FFFF, ((TextView) a.findViewById(R.id.previewTv)).getCurrentTextColor());
    }

    @Test
    public void generalAsciiPresetFillsPreviewAndEmptyFieldsStoreDefaults() {
        ActivityController<GeneralActivity> c = open(GeneralActivity.class);
        Activity a = click(c.get(), R.id.asciiLettersUsedAlt2);
        TextView used = a.findViewById(R.id.letterUsed), free = a.findViewById(R.id.letterFree);
        // The preset fills the used field with a bar and the free field with a space, and stores
        // both at once.
        assertEquals("| ", text(used) + text(free));
        assertArrayEquals(new Object[] {"|", " "}, prefs("asciiUsed", "asciiFree"));
        String title = a.getString(R.string.preview_title);
        // The preview draws 70% on a 10-character bar: 7 used characters, 3 free ones (spaces
        // here), one separating space, then the percent.
        assertEquals(title + " |||||||    70%", text(a.findViewById(R.id.asciiPreview)));
        used.setText("");
        free.setText("");
        // Both fields are emptied before pause; on leaving, the screen stores "#" and "." instead
        // and redraws the preview with them.
        c.pause();
        assertArrayEquals(new Object[] {"#", "."}, prefs("asciiUsed", "asciiFree"));
        assertEquals(title + " #######... 70%", text(a.findViewById(R.id.asciiPreview)));
    }

    @Test
    public void generalNotificationButtonOpensAppNotificationSettings() {
        click(open(GeneralActivity.class).get(), R.id.goNotiSettingsBtn);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // The same click also starts the keep-alive service.
        assertEquals(KeepAliveForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void multiStoresLineClockTapAndOneGravityCell() {
        Activity a = open(MultiActivity.class).get();
        assertEquals(View.GONE, a.findViewById(R.id.startRadioMulti).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.startRadioPlusMulti).getVisibility());
        // Clicking showMem turns that line off (stored false). Bottom-right stores Gravity.RIGHT
        // (5) and Gravity.BOTTOM (80) with cell number 8; the battery test shows top-left as cell
        // 0.
        click(a, R.id.showMem, R.id.startClockAppMulti, R.id.bottomRightMulti);
        assertArrayEquals(new Object[] {false, "clockApp", 5, 80, 8},
                prefs("multiShowMem", "clockTapActionMulti", "gravityXMulti", "gravityYMulti", "gravityNumberMulti"));
        // Both the live screen and a reopened one must show a single checked gravity cell, with
        // centre cleared.
        for (Activity shown : new Activity[] {a, open(MultiActivity.class).get()}) {
            assertFalse(checked(shown, R.id.centerMulti) || checked(shown, R.id.showMem));
            assertTrue(checked(shown, R.id.bottomRightMulti) && checked(shown, R.id.startClockAppMulti));
        }
    }

    @Test
    public void timeStoresSwitchesAndClockTap() {
        int[] choices = {R.id.showDate, R.id.showUptimeTime, R.id.showSecondsTime, R.id.startClockAppClock};
        click(open(TimeActivity.class).get(), choices);
        // Date and uptime are toggled off and seconds on, so a click inverts each switch's
        // default.
        assertArrayEquals(new Object[] {false, false, true, "clockApp"},
                prefs("showDateTime", "showUptimeTime", "showSecondsTime", "clockTapActionClock"));
        Activity a = open(TimeActivity.class).get();
        assertFalse(checked(a, R.id.showDate) || checked(a, R.id.showUptimeTime));
        assertTrue(checked(a, R.id.showSecondsTime) && checked(a, R.id.startClockAppClock));
    }

    @Test
    public void memoryStoresBarLength() {
        click(open(MemoryActivity.class).get(), R.id.percentNoneMem);
        // Length 0 means no bar; the receiver test shows such a bar leaves only the percent.
        assertArrayEquals(new Object[] {0}, prefs("percentBarLengthMemory"));
        assertTrue(checked(open(MemoryActivity.class).get(), R.id.percentNoneMem));
    }

    @Test
    public void sdStoresTextSize() {
        click(open(SdActivity.class).get(), R.id.largeTextSd);
        assertArrayEquals(new Object[] {16}, prefs("textSizeSd"));
        assertTrue(checked(open(SdActivity.class).get(), R.id.largeTextSd));
    }

    @Test
    public void batteryStoresGravity() {
        click(open(BatteryActivity.class).get(), R.id.topLeftBattery);
        // Top-left stores Gravity.LEFT (3), Gravity.TOP (48) and cell 0.
        assertArrayEquals(new Object[] {3, 48, 0}, prefs("gravityXBattery", "gravityYBattery", "gravityNumberBattery"));
        assertTrue(checked(open(BatteryActivity.class).get(), R.id.topLeftBattery));
    }

    @Test
    public void netStatLeavingTurnsOpacityStepIntoColour() {
        // The general screen is opened and paused first so its background choice is stored before
        // the net screen builds a colour from it.
        open(GeneralActivity.class).pause();
        ActivityController<NetStatActivity> c = open(NetStatActivity.class);
        slide(c.get(), R.id.opaSbNet, 0);
        c.pause();
        // Step 0 gives alpha 0x00 on the black background.
        assertArrayEquals(new Object[] {"#00000000"}, prefs("opacityNet"));
        // The click comes after pause, so the background choice is stored by the click itself, not
        // by leaving.
        click(open(GeneralActivity.class).pause().get(), R.id.bgWhite);
        slide(c.resume().get(), R.id.opaSbNet, 10);
        c.pause();
        // After switching to white, step 10 gives full alpha 0xFF on white; together with step 5
        // giving 0x80 in the flash test, steps 0 to 10 span alpha 0x00 to 0xFF.
        assertArrayEquals(new Object[] {"#FFFFFFFF"}, prefs("opacityNet"));
        assertEquals(10, ((SeekBar) open(NetStatActivity.class).get().findViewById(R.id.opaSbNet)).getProgress());
    }

    @Test
    public void flashPictureSetsBackgroundAndOverlayColour() {
        Activity a = click(open(FlashActivity.class).get(), R.id.flashButton1);
        slide(a, R.id.opaSbFlash, 5);
        // Picture 1 uses a white background, and step 5 becomes alpha 0x80 on it, stored without
        // leaving the screen.
        assertArrayEquals(new Object[] {1, false, "#80FFFFFF"}, prefs("flashPic", "flashBgBlack", "opacityFlash"));
        click(a, R.id.flashButton2);
        // Switching to picture 2 keeps the alpha but changes the colour to black.
        assertArrayEquals(new Object[] {2, true, "#80000000"}, prefs("flashPic", "flashBgBlack", "opacityFlash"));
    }

    @Test
    public void flashStoresDurationForeverAsZero() {
        click(open(FlashActivity.class).get(), R.id.flashForever);
        // The forever choice stores 0 minutes; the services test shows 0 sets no auto-off alarm.
        assertArrayEquals(new Object[] {0}, prefs("flashDuration"));
        assertTrue(checked(open(FlashActivity.class).get(), R.id.flashForever));
    }

    @Test
    public void leavingFlashRedrawsPlacedFlashlightWidgets() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // torchOn is static and carries between tests, so it is reset for a known off state.
        FlashLightService.torchOn = false;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(FlashlightWidget.class, R.layout.flashlight_widget);
        ActivityController<FlashActivity> c = open(FlashActivity.class);
        click(c.get(), R.id.flashButton4);
        // While the screen is open, the click does not yet change the placed widget's button text.
        assertEquals("", text(widgets.getViewFor(id).findViewById(R.id.flashWidgetButton)));
        c.pause();
        // Pausing pushes new views to placed widgets, showing the off text because the torch is
        // off.
        assertEquals(app.getString(R.string.asciiFlashOff), text(widgets.getViewFor(id).findViewById(R.id.flashWidgetButton)));
    }
}
