/*
 * Settings screen for the multiline widget: it loads stored choices from the default
 * SharedPreferences into the layout and commits each change back immediately through one shared
 * editor. loadSettings handles opacity, percent-bar length, text size and a nine-way position
 * grid. It also handles eight checkboxes for which lines appear, three for date, uptime and
 * seconds, and four options for what a tap on the clock does. The two clock-radio options are
 * shown only when some installed activity resolves their intent action, and the next-alarm option
 * only on API 21 or later. Each onResume calls MainActivity.cancelUpdates, sets the size scale
 * from DebugLog.isTablet and runs loadSettings; onPause calls MainActivity.scheduleUpdateDefault.
 */
package de.taldavo.asciisystemwidgetsplusplus.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;

import java.util.ArrayList;

/**
 * Activity for displaying multiline widget settings
 */
public class MultiActivity extends Activity {

	/**
	 * Shifts every text size by 2. The size listeners read it when clicked, not when they are
	 * created, so it must be current before loadSettings runs.
	 */
	boolean largeScreen;

	SharedPreferences preferences;
	/**
	 * One Editor, shared by all listeners and committed after each individual change.
	 */
	SharedPreferences.Editor editor;

	/**
	 * Load and initialize general preferences into views and set click listeners to save
	 */
	private void loadSettings() {
		// get views
		final SeekBar opaSb = (SeekBar) findViewById(R.id.opaSbMulti);
		final TextView title = (TextView) findViewById(R.id.opaTitleMulti);

		// set title and actual value, save on change
		int value = preferences.getInt("opaValMulti", 3);
		// The bar position is the stored value in tenths; for example, the default 3 is shown as
		// "30%".
		opaSb.setProgress(value);
		title.setText(getText(R.string.opacity).toString() + " " + value * 10 + "%");
		opaSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				title.setText(getText(R.string.opacity).toString() + " " + progress * 10 + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// not needed
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Committed once, when the finger lifts; onProgressChanged above only refreshes
				// the label.
				editor.putInt("opaValMulti", seekBar.getProgress());
				editor.commit();
			}
		});

		// get references for switches and set click listeners
		RadioButton percentNone = (RadioButton) findViewById(R.id.percentNoneMulti);
		RadioButton percent10 = (RadioButton) findViewById(R.id.percent10Multi);
		RadioButton percent20 = (RadioButton) findViewById(R.id.percent20Multi);
		RadioButton percent50 = (RadioButton) findViewById(R.id.percent50Multi);

		// Bar lengths are written only as 0, 10, 20 or 50.
		percentNone.setOnClickListener(view -> {
            editor.putInt("percentBarLengthMulti", 0);
            editor.commit();
        });

		percent10.setOnClickListener(view -> {
            editor.putInt("percentBarLengthMulti", 10);
            editor.commit();
        });

		percent20.setOnClickListener(view -> {
            editor.putInt("percentBarLengthMulti", 20);
            editor.commit();
        });

		percent50.setOnClickListener(view -> {
            editor.putInt("percentBarLengthMulti", 50);
            editor.commit();
        });

		// set current state of radio buttons
		int value2 = preferences.getInt("percentBarLengthMulti", 20);
		// The default 20 selects percent20 when nothing is stored. Any other value outside the
		// four options checks no button.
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
		RadioButton small = (RadioButton) findViewById(R.id.smallTextMulti);
		RadioButton middle = (RadioButton) findViewById(R.id.mediumTextMulti);
		RadioButton large = (RadioButton) findViewById(R.id.largeTextMulti);
		RadioButton extraLarge = (RadioButton) findViewById(R.id.extraLargeTextMulti);

		// Sizes are stored as absolute values, from 14 to 20 on a large screen or 12 to 18
		// otherwise, in steps of 2.
		small.setOnClickListener(view -> {
            editor.putInt("textSizeMulti", largeScreen ? 14 : 12);
            editor.commit();
        });

		middle.setOnClickListener(view -> {
            editor.putInt("textSizeMulti", largeScreen ? 16 : 14);
            editor.commit();
        });

		large.setOnClickListener(view -> {
            editor.putInt("textSizeMulti", largeScreen ? 18 : 16);
            editor.commit();
        });

		extraLarge.setOnClickListener(view -> {
            editor.putInt("textSizeMulti", largeScreen ? 20 : 18);
            editor.commit();
        });

		// set current state of radio buttons
		int textSize = preferences.getInt("textSizeMulti", largeScreen ? 16 : 14);
		// The stored size is matched against the table for the current screen flag. A 14 saved on
		// a large screen (small) therefore shows as middle on a phone, and an 18 saved on a phone
		// checks nothing on a large screen.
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
		final RadioButton topLeft = (RadioButton) findViewById(R.id.topLeftMulti);
		final RadioButton topCenter = (RadioButton) findViewById(R.id.topCenterMulti);
		final RadioButton topRight = (RadioButton) findViewById(R.id.topRightMulti);
		final RadioButton centerLeft = (RadioButton) findViewById(R.id.centerLeftMulti);
		final RadioButton center = (RadioButton) findViewById(R.id.centerMulti);
		final RadioButton centerRight = (RadioButton) findViewById(R.id.centerRightMulti);
		final RadioButton bottomLeft = (RadioButton) findViewById(R.id.bottomLeftMulti);
		final RadioButton bottomCenter = (RadioButton) findViewById(R.id.bottomCenterMulti);
		RadioButton bottomRight = (RadioButton) findViewById(R.id.bottomRightMulti);

		// select current gravity button
		int gravityButton = preferences.getInt("gravityNumberMulti", 4);
		// Index 0 is top-left and 8 is bottom-right, counting along each row; center (4) is the
		// default.
		selectGravityButton(gravityButton);

		// set on click listeners on buttons
		topLeft.setOnClickListener(view -> {
            // X and Y Gravity values and the grid index are committed together, so the three keys
            // stay consistent; the grid is then redrawn by selectGravityButton.
            editor.putInt("gravityXMulti", Gravity.LEFT);
            editor.putInt("gravityYMulti", Gravity.TOP);
            editor.putInt("gravityNumberMulti", 0);
            editor.commit();
            selectGravityButton(0);
        });

		topCenter.setOnClickListener(view -> {
            editor.putInt("gravityXMulti", Gravity.CENTER);
            editor.putInt("gravityYMulti", Gravity.TOP);
            editor.putInt("gravityNumberMulti", 1);
            editor.commit();
            selectGravityButton(1);
        });

		topRight.setOnClickListener(view -> {
            editor.putInt("gravityXMulti", Gravity.RIGHT);
            editor.putInt("gravityYMulti", Gravity.TOP);
            editor.putInt("gravityNumberMulti", 2);
            editor.commit();
            selectGravityButton(2);
        });

		centerLeft.setOnClickListener(view -> {
            editor.putInt("gravityXMulti", Gravity.LEFT);
            editor.putInt("gravityYMulti", Gravity.CENTER);
            editor.putInt("gravityNumberMulti", 3);
            editor.commit();
            selectGravityButton(3);
        });

		center.setOnClickListener(view -> {
            editor.putInt("gravityXMulti", Gravity.CENTER);
            editor.putInt("gravityYMulti", Gravity.CENTER);
            editor.putInt("gravityNumberMulti", 4);
            editor.commit();
            selectGravityButton(4);
        });

		centerRight.setOnClickListener(view -> {
            editor.putInt("gravityXMulti", Gravity.RIGHT);
            editor.putInt("gravityYMulti", Gravity.CENTER);
            editor.putInt("gravityNumberMulti", 5);
            editor.commit();
            selectGravityButton(5);
        });

		bottomLeft.setOnClickListener(view -> {
            editor.putInt("gravityXMulti", Gravity.LEFT);
            editor.putInt("gravityYMulti", Gravity.BOTTOM);
            editor.putInt("gravityNumberMulti", 6);
            editor.commit();
            selectGravityButton(6);
        });

		bottomCenter.setOnClickListener(view -> {
            editor.putInt("gravityXMulti", Gravity.CENTER);
            editor.putInt("gravityYMulti", Gravity.BOTTOM);
            editor.putInt("gravityNumberMulti", 7);
            editor.commit();
            selectGravityButton(7);
        });

		bottomRight.setOnClickListener(view -> {
            editor.putInt("gravityXMulti", Gravity.RIGHT);
            editor.putInt("gravityYMulti", Gravity.BOTTOM);
            editor.putInt("gravityNumberMulti", 8);
            editor.commit();
            selectGravityButton(8);
        });

		// get references for switches
		CheckBox time = (CheckBox) findViewById(R.id.showTime);
		// These eight boxes choose which lines the widget shows. All default to shown when nothing
		// is stored.
		CheckBox spacer1 = (CheckBox) findViewById(R.id.showSpacer1);
		CheckBox mem = (CheckBox) findViewById(R.id.showMem);
		CheckBox intsd = (CheckBox) findViewById(R.id.showInternalSd);
		CheckBox extsd = (CheckBox) findViewById(R.id.showExternalSd);
		CheckBox bat = (CheckBox) findViewById(R.id.showBat);
		CheckBox spacer2 = (CheckBox) findViewById(R.id.showSpacer2);
		CheckBox net = (CheckBox) findViewById(R.id.showNet);

		// set current checks
		time.setChecked(preferences.getBoolean("multiShowTime", true));
		spacer1.setChecked(preferences.getBoolean("multiShowSpacer1", true));
		mem.setChecked(preferences.getBoolean("multiShowMem", true));
		intsd.setChecked(preferences.getBoolean("multiShowIntSd", true));
		extsd.setChecked(preferences.getBoolean("multiShowExtSd", true));
		bat.setChecked(preferences.getBoolean("multiShowBat", true));
		spacer2.setChecked(preferences.getBoolean("multiShowSpacer2", true));
		net.setChecked(preferences.getBoolean("multiShowNet", true));

		// set on click listener
		time.setOnClickListener(view -> {
            // By the time onClick runs the CheckBox has already toggled, so isChecked returns the
            // new state to store.
            editor.putBoolean("multiShowTime", time.isChecked());
            editor.commit();
        });
		spacer1.setOnClickListener(view -> {
            editor.putBoolean("multiShowSpacer1", spacer1.isChecked());
            editor.commit();
        });
		mem.setOnClickListener(view -> {
            editor.putBoolean("multiShowMem", mem.isChecked());
            editor.commit();
        });
		intsd.setOnClickListener(view -> {
            editor.putBoolean("multiShowIntSd", intsd.isChecked());
            editor.commit();
        });
		extsd.setOnClickListener(view -> {
            editor.putBoolean("multiShowExtSd", extsd.isChecked());
            editor.commit();
        });
		bat.setOnClickListener(view -> {
            editor.putBoolean("multiShowBat", bat.isChecked());
            editor.commit();
        });
		spacer2.setOnClickListener(view -> {
            editor.putBoolean("multiShowSpacer2", spacer2.isChecked());
            editor.commit();
        });
		net.setOnClickListener(view -> {
            editor.putBoolean("multiShowNet", net.isChecked());
            editor.commit();
        });

		// get references for switches
		CheckBox date = (CheckBox) findViewById(R.id.showDateMulti);
		// Date and uptime default to shown. Seconds default to off and use the key "showSeconds",
		// which has no "multi" prefix.
		CheckBox uptime = (CheckBox) findViewById(R.id.showUptimeMulti);
		CheckBox seconds = (CheckBox) findViewById(R.id.showSeconds);

		// set current states of checkboxes
		date.setChecked(preferences.getBoolean("multiShowDate", true));
		uptime.setChecked(preferences.getBoolean("multiShowUptime", true));
		seconds.setChecked(preferences.getBoolean("showSeconds", false));

		// set on click listeners
		date.setOnClickListener(view -> {
            // As with the line boxes, each click commits the box's new state under its own key.
            editor.putBoolean("multiShowDate", date.isChecked());
            editor.commit();
        });

		uptime.setOnClickListener(view -> {
            editor.putBoolean("multiShowUptime", uptime.isChecked());
            editor.commit();
        });

		seconds.setOnClickListener(view -> {
            editor.putBoolean("showSeconds", seconds.isChecked());
            editor.commit();
        });

		// get references for radio buttons and set click listeners
		RadioButton clockApp = (RadioButton) findViewById(R.id.startClockAppMulti);
		// Four mutually exclusive tap actions, stored as the strings "clockApp", "nextAlarm",
		// "startRadio" and "startRadioPlus".
		RadioButton nextAlarm = (RadioButton) findViewById(R.id.showNextAlarmMulti);
		RadioButton clockRadioApp = (RadioButton) findViewById(R.id.startRadioMulti);
		RadioButton clockRadioAppPlus = (RadioButton) findViewById(R.id.startRadioPlusMulti);

		// check if radio app is available
		Intent clockRadioIntent = new Intent("de.taldavo.benradioclock.intent.action.alarmlist_new");
		// resolveActivity returns null when no installed activity handles the action, which is how
		// each clock-radio option's availability is decided.
		Intent clockRadioIntent2 = new Intent("de.taldavo.benclockradioplusplus.intent.action.alarmlist_new");

		ComponentName clockRadioIntentCompName = clockRadioIntent.resolveActivity(getPackageManager());
		ComponentName clockRadioIntentCompName2 = clockRadioIntent2.resolveActivity(getPackageManager());

		boolean clockRadioIntent1Available = (clockRadioIntentCompName != null);
		boolean clockRadioIntent2Available = (clockRadioIntentCompName2 != null);

		// The next-alarm option is hidden below API level 21.
		if (Build.VERSION.SDK_INT >= 21) {
			nextAlarm.setVisibility(View.VISIBLE);
		} else {
			nextAlarm.setVisibility(View.GONE);
		}

		// Each radio option is hidden with GONE, so it also takes no space in the layout, unless
		// its intent resolved.
		if (clockRadioIntent1Available) {
			clockRadioApp.setVisibility(View.VISIBLE);
		} else {
			clockRadioApp.setVisibility(View.GONE);
		}

		if (clockRadioIntent2Available) {
			clockRadioAppPlus.setVisibility(View.VISIBLE);
		} else {
			clockRadioAppPlus.setVisibility(View.GONE);
		}

		// set current state of radio buttons
		clockApp.setChecked(preferences.getString("clockTapActionMulti", "nextAlarm").equals("clockApp"));
		// Checked states come from the stored string whether or not the button is visible. The
		// default "nextAlarm" applies when nothing is stored, and an unknown string checks none of
		// the four.
		nextAlarm.setChecked(preferences.getString("clockTapActionMulti", "nextAlarm").equals("nextAlarm"));
		clockRadioApp.setChecked(preferences.getString("clockTapActionMulti", "nextAlarm").equals("startRadio"));
		clockRadioAppPlus.setChecked(preferences.getString("clockTapActionMulti", "nextAlarm").equals("startRadioPlus"));

		// set click listener
		clockApp.setOnClickListener(view -> {
            // Each option writes only its own string; the other buttons are not unchecked here.
            editor.putString("clockTapActionMulti", "clockApp");
            editor.commit();
        });
		nextAlarm.setOnClickListener(view -> {
            editor.putString("clockTapActionMulti", "nextAlarm");
            editor.commit();
        });

		// Writes "startRadio"; this option can only be tapped when its intent resolved and the
		// button is shown.
		clockRadioApp.setOnClickListener(view -> {
            editor.putString("clockTapActionMulti", "startRadio");
            editor.commit();
        });

		// Writes "startRadioPlus"; this option can only be tapped when the second intent resolved.
		clockRadioAppPlus.setOnClickListener(view -> {
            editor.putString("clockTapActionMulti", "startRadioPlus");
            editor.commit();
        });
	}

	/**
	 * Mark selected button
	 *
	 * @param x selected button
	 */
	private void selectGravityButton(int x) {
		// get all radio buttons
		final RadioButton topLeft = (RadioButton) findViewById(R.id.topLeftMulti);
		// Looked up fresh on each call, so both loadSettings and the position listeners can use
		// this without stored references.
		final RadioButton topCenter = (RadioButton) findViewById(R.id.topCenterMulti);
		final RadioButton topRight = (RadioButton) findViewById(R.id.topRightMulti);
		final RadioButton centerLeft = (RadioButton) findViewById(R.id.centerLeftMulti);
		final RadioButton center = (RadioButton) findViewById(R.id.centerMulti);
		final RadioButton centerRight = (RadioButton) findViewById(R.id.centerRightMulti);
		final RadioButton bottomLeft = (RadioButton) findViewById(R.id.bottomLeftMulti);
		final RadioButton bottomCenter = (RadioButton) findViewById(R.id.bottomCenterMulti);
		RadioButton bottomRight = (RadioButton) findViewById(R.id.bottomRightMulti);

		// put all radio buttons into array
		ArrayList<RadioButton> buttons = new ArrayList<>();
		// List position must equal the index the listeners store in gravityNumberMulti, from
		// topLeft at 0 to bottomRight at 8.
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

		// Each of the nine buttons is set in turn. For example, x = 5 checks only centerRight, and
		// an out-of-range x such as 9 leaves all of them unchecked.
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
		setContentView(R.layout.activity_multi);

		// Assigned before the first onResume, so loadSettings and every listener find both fields
		// set.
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
		// Paired with the cancelUpdates call in onResume.
		MainActivity.scheduleUpdateDefault(this);
	}

	/**
	 * Called when activity is resumed and load settings
	 * @see Activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.cancelUpdates(this);

		// Updated on every resume and before loadSettings, since both the size buttons' checked
		// state and their stored values depend on it.
		largeScreen = DebugLog.isTablet(this);
		// Called on every resume. The new listeners replace the earlier ones, so handlers do not
		// accumulate.
		loadSettings();
	}
}
