/*
 * Tests DebugLog's size, duration, time, color and weekday formatting under Robolectric. Each test
 * pins the default locale to US and the zone to UTC, and both are restored afterwards, so results
 * do not depend on the machine. The helpers build instants from day and clock fields, set the
 * preference for 1000-based sizes, and set the system 12/24-hour clock setting.
 */
package app.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import de.taldavo.asciisystemwidgetsplusplus.R;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is constructed, before setUp changes it, so tearDown can
     * restore the machine's own value.
     */
    final Locale locale = Locale.getDefault();
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    static long at(int day, int h, int m, int s, int ms) {
        Calendar c = Calendar.getInstance();
        // clear drops every field taken from the current time, so nothing such as leftover seconds
        // leaks into the instant.
        c.clear();
        c.set(2024, Calendar.JANUARY, day, h, m, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    String size(long bytes, boolean shortForm) {
        return DebugLog.formatFileSize(ctx, bytes, shortForm);
    }

    void setBase1000(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("conversion1000", on).commit();
    }

    void setClock(String mode) {
        Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, mode);
    }

    @Test
    public void formatFileSizeAtBase1000() {
        // With the preference still unset, 1000 bytes already gives 1kB, matching base 1000.
        assertEquals("1kB", size(1000, true));
        setBase1000(true);
        assertEquals("999B", size(999, true));
        // The short form keeps one decimal and the long form two, so 1234 gives 1.2kB and 1.23kB.
        assertEquals("1.2kB", size(1234, true));
        assertEquals("1.23kB", size(1234, false));
        assertEquals("1.23MB", size(1_234_567, false));
        assertEquals("1.5GB", size(1_500_000_000L, true));
        // Five trillion bytes still shows in GB, with a US grouping comma.
        assertEquals("5,000GB", size(5_000_000_000_000L, true));
    }

    @Test
    public void formatFileSizeAtBase1024() {
        setBase1000(false);
        // At base 1024, 1000 bytes stays below one kilobyte and is grouped as 1,000B.
        assertEquals("1,000B", size(1000, true));
        assertEquals("1.5kB", size(1536, true));
        // 1,310,720 / 1,048,576 = 1.25, so MB here means 1024 squared bytes.
        assertEquals("1.25MB", size(1_310_720, false));
        // 2L << 30 is exactly 2 * 1024^3, shown without decimals.
        assertEquals("2GB", size(2L << 30, false));
    }

    @Test
    public void formatDurationBranches() {
        // A negative duration gives an empty string.
        assertEquals("", DebugLog.formatDuration(ctx, -1, true, false, false));
        assertEquals("5s", DebugLog.formatDuration(ctx, 5_000, true, false, false));
        // Seconds are zero-padded to two digits once a larger unit shows, so 65 s gives 1m 05s.
        assertEquals("1m 05s", DebugLog.formatDuration(ctx, 65_000, true, false, false));
        assertEquals("1m 15s", DebugLog.formatDuration(ctx, 75_000, true, false, false));
        assertEquals("1h 2m 05s", DebugLog.formatDuration(ctx, 3_725_000, true, false, false));
        assertEquals("1d 1h 1m 01s", DebugLog.formatDuration(ctx, 90_061_000, true, false, false));
        // Without seconds, 59 s shows as 0m, so the minutes are truncated, not rounded.
        assertEquals("0m", DebugLog.formatDuration(ctx, 59_000, false, false, false));
        assertEquals("1h 2m", DebugLog.formatDuration(ctx, 3_725_000, false, false, false));
        assertEquals("1d 1h 1m", DebugLog.formatDuration(ctx, 90_061_000, false, false, false));
        // 90,061,000 ms is 1 day, 1 h, 1 min and 1 s; the second flag folds the day into 25h.
        assertEquals("25h 1m", DebugLog.formatDuration(ctx, 90_061_000, false, true, false));
        // With the third flag set, the result is 25h whether the second flag is set or not.
        assertEquals("25h", DebugLog.formatDuration(ctx, 90_061_000, true, false, true));
        assertEquals("25h", DebugLog.formatDuration(ctx, 90_061_000, true, true, true));
    }

    @Test
    public void formatTimeAndClockIn12Hours() {
        setClock("12");
        // In 12-hour mode midnight shows as 12 am, and milliseconds are padded to three digits, so
        // 9 gives 009.
        assertEquals("12:05:07:009 am", DebugLog.formatTime(ctx, at(15, 0, 5, 7, 9), true, true));
        assertEquals("12:30 pm", DebugLog.formatTime(ctx, at(15, 12, 30, 0, 0), false, false));
        // With milliseconds off, 13:05:07 becomes 01:05:07 pm, with the hour zero-padded.
        assertEquals("01:05:07 pm", DebugLog.formatTime(ctx, at(15, 13, 5, 7, 45), true, false));
        assertEquals("12:05 am", DebugLog.formatClock(ctx, at(15, 0, 5, 0, 0)));
        assertEquals("12:30 pm", DebugLog.formatClock(ctx, at(15, 12, 30, 0, 0)));
    }

    @Test
    public void formatTimeAndClockIn24Hours() {
        setClock("24");
        // In 24-hour mode midnight shows as 00.
        assertEquals("00:05:07:045", DebugLog.formatTime(ctx, at(15, 0, 5, 7, 45), true, true));
        assertEquals("13:30", DebugLog.formatTime(ctx, at(15, 13, 30, 0, 0), false, false));
        assertEquals("13:30", DebugLog.formatClock(ctx, at(15, 13, 30, 0, 0)));
    }

    @Test
    public void getBackgroundColorBranches() {
        assertEquals("#00000000", DebugLog.getBackgroundColor(true, 0));
        // Within 0 to 10, the alpha scales with the level; 5 gives 80 hex, and 10 gives fully
        // opaque.
        assertEquals("#80000000", DebugLog.getBackgroundColor(true, 5));
        assertEquals("#FF000000", DebugLog.getBackgroundColor(true, 10));
        // A level outside 0 to 10 falls back to a fixed alpha, which differs between black and
        // white.
        assertEquals("#33000000", DebugLog.getBackgroundColor(true, 11));
        assertEquals("#00FFFFFF", DebugLog.getBackgroundColor(false, 0));
        assertEquals("#80FFFFFF", DebugLog.getBackgroundColor(false, 5));
        assertEquals("#FFFFFFFF", DebugLog.getBackgroundColor(false, 10));
        assertEquals("#4DFFFFFF", DebugLog.getBackgroundColor(false, -1));
    }

    @Test
    public void getWeekdayAbbreviationOfKnownDays() {
        // Days 15, 17 and 21 of the helper's month are expected to give Monday, Wednesday and
        // Sunday; noon keeps each instant clear of day boundaries.
        assertEquals(ctx.getString(R.string.mo), DebugLog.getWeekdayAbbreviation(ctx, at(15, 12, 0, 0, 0)));
        assertEquals(ctx.getString(R.string.we), DebugLog.getWeekdayAbbreviation(ctx, at(17, 12, 0, 0, 0)));
        assertEquals(ctx.getString(R.string.su), DebugLog.getWeekdayAbbreviation(ctx, at(21, 12, 0, 0, 0)));
    }
}
