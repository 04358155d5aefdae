/*
 * Settings screen for the memory widget: it copies stored values from the default
 * SharedPreferences into the layout's SeekBar and RadioButtons, and commits each change back as
 * soon as the user makes it. onCreate binds the layout and opens the preferences and their editor.
 * Each onResume first calls MainActivity.cancelUpdates, then sets the text-size scale from
 * DebugLog.isTablet, then runs loadSettings, which restores the checked states and attaches the
 * listeners. onPause calls MainActivity.scheduleUpdateDefault. Every key this screen writes ends
 * in "Memory".
 */
package de.taldavo.asciisystemwidgetsplusplus.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;

import java.util.ArrayList;

/**
 * Activity for displaying memory widget settings
 */
public class MemoryActivity extends Activity {

	/**
	 * Selects one of two text-size sets that differ by 2 at every step. It is read when the
	 * buttons are checked and again each time a size listener runs, so it must be set before
	 * loadSettings.
	 */
	boolean largeScreen;

	SharedPreferences preferences;
	/**
	 * A single Editor, created in onCreate, is shared by every listener; each change is put and
	 * then committed on its own.
	 */
	SharedPreferences.Editor editor;

	/**
	 * Load and initialize general preferences into views and set click listeners to save
	 */
	private void loadSettings() {
		// get views
		final SeekBar opaSb = (SeekBar) findViewById(R.id.opaSbMem);
		final TextView title = (TextView) findViewById(R.id.opaTitleMem);

		// set title and actual value, save on change
		int value = preferences.getInt("opaValMemory", 3);
		// Opacity is stored in tenths, so the label shows progress times 10 percent: the default 3
		// reads as "30%".
		opaSb.setProgress(value);
		title.setText(getText(R.string.opacity).toString() + " " + value * 10 + "%");
		opaSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While the user drags, only the label follows the thumb; nothing is written until
				// the touch ends.
				title.setText(getText(R.string.opacity).toString() + " " + progress * 10 + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// not needed
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saving here rather than in onProgressChanged writes one value per drag instead
				// of one per step.
				editor.putInt("opaValMemory", seekBar.getProgress());
				editor.commit();
			}
		});

		// get references for switches and set click listeners
		RadioButton percentNone = (RadioButton) findViewById(R.id.percentNoneMem);
		RadioButton percent10 = (RadioButton) findViewById(R.id.percent10Mem);
		RadioButton percent20 = (RadioButton) findViewById(R.id.percent20Mem);
		RadioButton percent50 = (RadioButton) findViewById(R.id.percent50Mem);

		// These four listeners are the only writers of percentBarLengthMemory, so the stored value
		// is one of 0, 10, 20 or 50 unless something else writes the key.
		percentNone.setOnClickListener(view -> {
            editor.putInt("percentBarLengthMemory", 0);
            editor.commit();
        });

		percent10.setOnClickListener(view -> {
            editor.putInt("percentBarLengthMemory", 10);
            editor.commit();
        });

		percent20.setOnClickListener(view -> {
            editor.putInt("percentBarLengthMemory", 20);
            editor.commit();
        });

		percent50.setOnClickListener(view -> {
            editor.putInt("percentBarLengthMemory", 50);
            editor.commit();
        });

		// set current state of radio buttons
		int value2 = preferences.getInt("percentBarLengthMemory", 20);
		// With no stored value the default 20 checks percent20. A value outside the four options
		// matches no branch and leaves the buttons unchanged.
		if (value2 == 0) {
			percentNone.setChecked(true);
		} else if (value2 == 10) {
			percent10.setChecked(true);
		} else if (value2 == 20) {
			percent20.setChecked(true);
		} else if (value2 == 50) {
			percent50.setChecked(true);
		}

		// get references for switches and set click listeners
		RadioButton small = (RadioButton) findViewById(R.id.smallTextMem);
		RadioButton middle = (RadioButton) findViewById(R.id.mediumTextMem);
		RadioButton large = (RadioButton) findViewById(R.id.largeTextMem);
		RadioButton extraLarge = (RadioButton) findViewById(R.id.extraLargeTextMem);

		// Stored sizes are absolute. Small writes 14 on a large screen and 12 otherwise, and each
		// larger button adds 2, up to 20 or 18.
		small.setOnClickListener(view -> {
            editor.putInt("textSizeMemory", largeScreen ? 14 : 12);
            editor.commit();
        });

		middle.setOnClickListener(view -> {
            editor.putInt("textSizeMemory", largeScreen ? 16 : 14);
            editor.commit();
        });

		large.setOnClickListener(view -> {
            editor.putInt("textSizeMemory", largeScreen ? 18 : 16);
            editor.commit();
        });

		extraLarge.setOnClickListener(view -> {
            editor.putInt("textSizeMemory", largeScreen ? 20 : 18);
            editor.commit();
        });

		// set current state of radio buttons
		int textSize = preferences.getInt("textSizeMemory", largeScreen ? 16 : 14);
		// The same table maps the stored size back to a button, and it only matches under the
		// current largeScreen value. A 16 written on a phone (large) shows as middle on a tablet,
		// and a stored 12 checks nothing there.
		if (textSize == (largeScreen ? 14 : 12)) {
			small.setChecked(true);
		} else if (textSize == (largeScreen ? 16 : 14)) {
			middle.setChecked(true);
		} else if (textSize == (largeScreen ? 18 : 16)) {
			large.setChecked(true);
		} else if (textSize == (largeScreen ? 20 : 18)) {
			extraLarge.setChecked(true);
		}

		// get all radio buttons
		final RadioButton topLeft = (RadioButton) findViewById(R.id.topLeftMem);
		final RadioButton topCenter = (RadioButton) findViewById(R.id.topCenterMem);
		final RadioButton topRight = (RadioButton) findViewById(R.id.topRightMem);
		final RadioButton centerLeft = (RadioButton) findViewById(R.id.centerLeftMem);
		final RadioButton center = (RadioButton) findViewById(R.id.centerMem);
		final RadioButton centerRight = (RadioButton) findViewById(R.id.centerRightMem);
		final RadioButton bottomLeft = (RadioButton) findViewById(R.id.bottomLeftMem);
		final RadioButton bottomCenter = (RadioButton) findViewById(R.id.bottomCenterMem);
		RadioButton bottomRight = (RadioButton) findViewById(R.id.bottomRightMem);

		// select current gravity button
		int gravityButton = preferences.getInt("gravityNumberMemory", 4);
		// The stored index runs row by row from 0 (top-left) to 8 (bottom-right); the default 4 is
		// the center button.
		selectGravityButton(gravityButton);

		// set on click listeners on buttons
		topLeft.setOnClickListener(view -> {
            // Each position writes its horizontal and vertical Gravity constant together with its
            // index in one commit, then redraws the grid through selectGravityButton.
            editor.putInt("gravityXMemory", Gravity.LEFT);
            editor.putInt("gravityYMemory", Gravity.TOP);
            editor.putInt("gravityNumberMemory", 0);
            editor.commit();
            selectGravityButton(0);
        });

		topCenter.setOnClickListener(view -> {
            editor.putInt("gravityXMemory", Gravity.CENTER);
            editor.putInt("gravityYMemory", Gravity.TOP);
            editor.putInt("gravityNumberMemory", 1);
            editor.commit();
            selectGravityButton(1);
        });

		topRight.setOnClickListener(view -> {
            editor.putInt("gravityXMemory", Gravity.RIGHT);
            editor.putInt("gravityYMemory", Gravity.TOP);
            editor.putInt("gravityNumberMemory", 2);
            editor.commit();
            selectGravityButton(2);
        });

		centerLeft.setOnClickListener(view -> {
            editor.putInt("gravityXMemory", Gravity.LEFT);
            editor.putInt("gravityYMemory", Gravity.CENTER);
            editor.putInt("gravityNumberMemory", 3);
            editor.commit();
            selectGravityButton(3);
        });

		center.setOnClickListener(view -> {
            editor.putInt("gravityXMemory", Gravity.CENTER);
            editor.putInt("gravityYMemory", Gravity.CENTER);
            editor.putInt("gravityNumberMemory", 4);
            editor.commit();
            selectGravityButton(4);
        });

		centerRight.setOnClickListener(view -> {
            editor.putInt("gravityXMemory", Gravity.RIGHT);
            editor.putInt("gravityYMemory", Gravity.CENTER);
            editor.putInt("gravityNumberMemory", 5);
            editor.commit();
            selectGravityButton(5);
        });

		bottomLeft.setOnClickListener(view -> {
            editor.putInt("gravityXMemory", Gravity.LEFT);
            editor.putInt("gravityYMemory", Gravity.BOTTOM);
            editor.putInt("gravityNumberMemory", 6);
            editor.commit();
            selectGravityButton(6);
        });

		bottomCenter.setOnClickListener(view -> {
            editor.putInt("gravityXMemory", Gravity.CENTER);
            editor.putInt("gravityYMemory", Gravity.BOTTOM);
            editor.putInt("gravityNumberMemory", 7);
            editor.commit();
            selectGravityButton(7);
        });

		bottomRight.setOnClickListener(view -> {
            editor.putInt("gravityXMemory", Gravity.RIGHT);
            editor.putInt("gravityYMemory", Gravity.BOTTOM);
            editor.putInt("gravityNumberMemory", 8);
            editor.commit();
            selectGravityButton(8);
        });
	}

	/**
	 * Mark selected button
	 *
	 * @param x selected button
	 */
	private void selectGravityButton(int x) {
		// get all radio buttons
		final RadioButton topLeft = (RadioButton) findViewById(R.id.topLeftMem);
		// The nine buttons are looked up again on every call rather than kept in fields, so the
		// method can be used both from loadSettings and from the click listeners.
		final RadioButton topCenter = (RadioButton) findViewById(R.id.topCenterMem);
		final RadioButton topRight = (RadioButton) findViewById(R.id.topRightMem);
		final RadioButton centerLeft = (RadioButton) findViewById(R.id.centerLeftMem);
		final RadioButton center = (RadioButton) findViewById(R.id.centerMem);
		final RadioButton centerRight = (RadioButton) findViewById(R.id.centerRightMem);
		final RadioButton bottomLeft = (RadioButton) findViewById(R.id.bottomLeftMem);
		final RadioButton bottomCenter = (RadioButton) findViewById(R.id.bottomCenterMem);
		RadioButton bottomRight = (RadioButton) findViewById(R.id.bottomRightMem);

		// put all radio buttons into array
		ArrayList<RadioButton> buttons = new ArrayList<>();
		// This order must match the indices the listeners write: position i in the list is the
		// button that stores gravityNumberMemory i.
		buttons.add(topLeft);
		buttons.add(topCenter);
		buttons.add(topRight);
		buttons.add(centerLeft);
		buttons.add(center);
		buttons.add(centerRight);
		buttons.add(bottomLeft);
		buttons.add(bottomCenter);
		buttons.add(bottomRight);

		// check selected button and uncheck all others
		int listCount = 9;

		// Every button is set explicitly, so exactly one stays checked for an index from 0 to 8;
		// an index outside that range unchecks all nine.
		for (int i = 0; i < listCount; ++i) {
			RadioButton current = buttons.get(i);

			if (i == x) {
				// mark button as selected (checked)
				current.setChecked(true);
			} else {
				// uncheck button
				current.setChecked(false);
			}
		}
	}

	/**
	 * Create and initialize activity
	 * @see Activity
	 * @param savedInstanceState Saved activity state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memory);

		// Both fields are assigned here, before onResume can reach loadSettings, which needs them.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
	}

	/**
	 * Called when activity is paused and schedule updates
	 * @see Activity
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with cancelUpdates in onResume, so the two calls frame the time this screen is in
		// the foreground.
		MainActivity.scheduleUpdateDefault(this);
	}

	/**
	 * Called when activity is resumed and load settings
	 * @see Activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs before the settings are loaded, on every return to this screen.
		MainActivity.cancelUpdates(this);

		// Re-read on every resume and before loadSettings, because the stored text sizes are read
		// through this flag.
		largeScreen = DebugLog.isTablet(this);
		// Runs on every resume. Setting a listener replaces the previous one, so repeated resumes
		// do not stack handlers.
		loadSettings();
	}
}
