package app.utils;

import android.app.Activity;

import de.taldavo.asciisystemwidgetsplusplus.R;

/**
 * Shows the app's change notes.
 */
public class Changelog {

	/**
	 * @param firstLaunch: true on the first launch, the only time the notes are shown.
	 */
	public static void show(final Activity activity, final boolean firstLaunch) {
		// Later launches show nothing, so the notes appear only on the first launch.
		if (firstLaunch) {
			DebugLog.showMonospaceDialog(activity, activity.getString(R.string.changelog));
		}
	}
}
