/*
 * Tests that PrefsHelper stores int, long, float, string and boolean values in the APP_PREFS file
 * and reads them back, with the default's type choosing how to read. It also checks that storing
 * null fails and keeps the old value, and that a default of another type, or a null default, gives
 * null.
 */
package app.utils;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void eachSupportedTypeRoundTripsInAppPrefs() {
        Object[][] cases = {{"i", 7, 0}, {"l", 1L << 40, 0L}, {"f", 1.5f, 0f}, {"s", "v", ""}, {"b", true, false}};
        for (Object[] c : cases) {
            assertTrue(PrefsHelper.putPreference(ctx, (String) c[0], c[1]));
            assertEquals(c[1], PrefsHelper.getPreference(ctx, (String) c[0], c[2]));
        }
        // Reading the file directly shows that the value was stored as a long and not narrowed.
        assertEquals(1L << 40, ctx.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getLong("l", 0));
        // A missing key returns the given default.
        assertEquals(3, PrefsHelper.getPreference(ctx, "missing", 3));
    }

    @Test
    public void putNullFailsAndKeepsTheValue() {
        PrefsHelper.putPreference(ctx, "s", "keep");
        assertFalse(PrefsHelper.putPreference(ctx, "s", null));
        assertEquals("keep", PrefsHelper.getPreference(ctx, "s", ""));
    }

    @Test
    public void unsupportedDefaultTypeGivesNull() {
        PrefsHelper.putPreference(ctx, "i", 7);
        // The stored int is not returned through a Double default, so the default's type decides
        // the read.
        assertNull(PrefsHelper.getPreference(ctx, "i", 2.0));
        assertNull(PrefsHelper.getPreference(ctx, "i", null));
    }
}
