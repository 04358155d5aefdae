/*
 * Lets the user set the battery widget's look: opacity, percent bar length, text size and
 * position, each written to the default SharedPreferences under a battery-specific key. onCreate
 * fetches the preferences and one editor that every listener reuses, committing right after its
 * puts. onResume calls MainActivity.cancelUpdates, reads the tablet flag and then rebuilds every
 * control from the stored values, so the flag is set before setupViews reads it. onPause calls
 * MainActivity.scheduleUpdateDefault, so the two calls bracket the time this screen is in the
 * foreground.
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

/*
 * Activity for Battery preferences.
 */
public class BatteryActivity extends Activity {

	/**
	 * Single editor taken from prefs and shared by all listeners; each listener commits after its
	 * puts, so a change is stored as soon as the user makes it.
	 */
	SharedPreferences.Editor editor;
        SharedPreferences prefs;

	/**
	 * Set in onResume from DebugLog.isTablet and read both by the text size listeners and by the
	 * lookup that checks the saved size, which shift every size up by 2 when it is true.
	 */
	boolean largeDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		MainActivity.cancelUpdates(this);

		largeDevice = DebugLog.isTablet(this);

		setupViews();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause; the settings have already been committed by their listeners by
		// then.
		MainActivity.scheduleUpdateDefault(this);
	}

	/**
	 * Runs on every resume: loads each stored value, checks the matching control and attaches
	 * listeners that write back to prefs. Listeners are replaced on each run rather than stacked,
	 * since a view holds one click or change listener.
	 */
	private void setupViews() {
		/* Battery Widget views */
		// init the SeekBar
		SeekBar opaSbBattery = (SeekBar) findViewById(R.id.opaSbBattery);
		final TextView title = (TextView) findViewById(R.id.opaTitleBattery);
		// Progress is stored as a step and shown as ten times that in percent: the default 3 shows
		// "30%".
		int progress = prefs.getInt("opaValBattery", 3);
		opaSbBattery.setProgress(progress);
		title.setText(getText(R.string.opacity).toString() + " " + progress*10 + "%");
		// set the OnSeekBarChangeListener
		opaSbBattery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label follows the drag; the value is saved once, in
				// onStopTrackingTouch, so dragging from 3 to 7 writes just 7.
				String newVal = getText(R.string.opacity).toString() + " " + progress*10 + "%";
				title.setText(newVal);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// save the value in shared preferences
				editor.putInt("opaValBattery", seekBar.getProgress());
				// commit writes synchronously, so the value is stored before the listener returns.
				editor.commit();
			}
		});

		// init percentage view selection views
		RadioButton percentNoneBattery = (RadioButton) findViewById(R.id.percentNoneBattery);
		RadioButton percent10Battery = (RadioButton) findViewById(R.id.percent10Battery);
		RadioButton percent20Battery = (RadioButton) findViewById(R.id.percent20Battery);
		RadioButton percent50Battery = (RadioButton) findViewById(R.id.percent50Battery);
		// set the OnClickListeners
		percentNoneBattery.setOnClickListener(l -> {
			editor.putInt("percentBarLengthBattery", 0);
			editor.commit();
		});
		percent10Battery.setOnClickListener(l -> {
			editor.putInt("percentBarLengthBattery", 10);
			editor.commit();
		});
		percent20Battery.setOnClickListener(l -> {
			editor.putInt("percentBarLengthBattery", 20);
			editor.commit();
		});
		percent50Battery.setOnClickListener(l -> {
			editor.putInt("percentBarLengthBattery", 50);
			editor.commit();
		});
		// mark the selected value as checked
		int selectedPercentLength = prefs.getInt("percentBarLengthBattery", 20);
		// Default is 20 when nothing is stored; a stored value other than 0, 10, 20 or 50 leaves
		// every button unchecked.
		if (selectedPercentLength == 0)
			percentNoneBattery.setChecked(true);
		else if (selectedPercentLength == 10)
			percent10Battery.setChecked(true);
		else if (selectedPercentLength == 20)
			percent20Battery.setChecked(true);
		else if (selectedPercentLength == 50)
			percent50Battery.setChecked(true);

		// init text size selection views
		RadioButton smallTextBattery = (RadioButton) findViewById(R.id.smallTextBattery);
		RadioButton mediumTextBattery = (RadioButton) findViewById(R.id.mediumTextBattery);
		RadioButton largeTextBattery = (RadioButton) findViewById(R.id.largeTextBattery);
		RadioButton extraLargeTextBattery = (RadioButton) findViewById(R.id.extraLargeTextBattery);
		// set OnClickListeners
		smallTextBattery.setOnClickListener(l -> {
			// Sizes are two points larger on a tablet: small is 14 there and 12 elsewhere, and
			// each step up adds 2.
			editor.putInt("textSizeBattery", largeDevice ? 14 : 12);
			editor.commit();
		});
		mediumTextBattery.setOnClickListener(l -> {
			editor.putInt("textSizeBattery", largeDevice ? 16 : 14);
			editor.commit();
		});
		largeTextBattery.setOnClickListener(l -> {
			editor.putInt("textSizeBattery", largeDevice ? 18 : 16);
			editor.commit();
		});
		extraLargeTextBattery.setOnClickListener(l -> {
			editor.putInt("textSizeBattery", largeDevice ? 20 : 18);
			editor.commit();
		});
		// mark the selected value as checked
		int selectedTextSize = prefs.getInt("textSizeBattery", largeDevice ? 16 : 14);
		// Compares against the same tablet-dependent values the listeners store, with medium as
		// default; a size such as 12 read while largeDevice is true matches no button, and none is
		// checked.
		if (selectedTextSize == (largeDevice ? 14 : 12))
			smallTextBattery.setChecked(true);
		else if (selectedTextSize == (largeDevice ? 16 : 14))
			mediumTextBattery.setChecked(true);
		else if (selectedTextSize == (largeDevice ? 18 : 16))
			largeTextBattery.setChecked(true);
		else if (selectedTextSize == (largeDevice ? 20 : 18))
			extraLargeTextBattery.setChecked(true);

		// init gravity selection views
		RadioButton topLeftBattery = (RadioButton) findViewById(R.id.topLeftBattery);
		RadioButton topCenterBattery = (RadioButton) findViewById(R.id.topCenterBattery);
		RadioButton topRightBattery = (RadioButton) findViewById(R.id.topRightBattery);
		RadioButton centerLeftBattery = (RadioButton) findViewById(R.id.centerLeftBattery);
		RadioButton centerBattery = (RadioButton) findViewById(R.id.centerBattery);
		RadioButton centerRightBattery = (RadioButton) findViewById(R.id.centerRightBattery);
		RadioButton bottomLeftBattery = (RadioButton) findViewById(R.id.bottomLeftBattery);
		RadioButton bottomCenterBattery = (RadioButton) findViewById(R.id.bottomCenterBattery);
		RadioButton bottomRightBattery = (RadioButton) findViewById(R.id.bottomRightBattery);
		// mark the selected value as checked
		selectGravityButton(prefs.getInt("gravityNumberBattery", 4));
		// set OnClickListeners
		topLeftBattery.setOnClickListener(l -> {
			// Each cell stores a horizontal value, a vertical value and its own index from 0 to 8,
			// in row order. The index is what restores the checked button.
			editor.putInt("gravityXBattery", Gravity.LEFT);
			editor.putInt("gravityYBattery", Gravity.TOP);
			editor.putInt("gravityNumberBattery", 0);
			editor.commit();
			// selectGravityButton unchecks the other eight after each tap; on load it was called
			// with the stored index, or 4, the center cell, when none is stored.
			selectGravityButton(0);
		});
		topCenterBattery.setOnClickListener(l -> {
			editor.putInt("gravityXBattery", Gravity.CENTER);
			editor.putInt("gravityYBattery", Gravity.TOP);
			editor.putInt("gravityNumberBattery", 1);
			editor.commit();
			selectGravityButton(1);
		});
		topRightBattery.setOnClickListener(l -> {
			editor.putInt("gravityXBattery", Gravity.RIGHT);
			editor.putInt("gravityYBattery", Gravity.TOP);
			editor.putInt("gravityNumberBattery", 2);
			editor.commit();
			selectGravityButton(2);
		});
		centerLeftBattery.setOnClickListener(l -> {
			editor.putInt("gravityXBattery", Gravity.LEFT);
			editor.putInt("gravityYBattery", Gravity.CENTER);
			editor.putInt("gravityNumberBattery", 3);
			editor.commit();
			selectGravityButton(3);
		});
		centerBattery.setOnClickListener(l -> {
			editor.putInt("gravityXBattery", Gravity.CENTER);
			editor.putInt("gravityYBattery", Gravity.CENTER);
			editor.putInt("gravityNumberBattery", 4);
			editor.commit();
			selectGravityButton(4);
		});
		centerRightBattery.setOnClickListener(l -> {
			editor.putInt("gravityXBattery", Gravity.RIGHT);
			editor.putInt("gravityYBattery", Gravity.CENTER);
			editor.putInt("gravityNumberBattery", 5);
			editor.commit();
			selectGravityButton(5);
		});
		bottomLeftBattery.setOnClickListener(l -> {
			editor.putInt("gravityXBattery", Gravity.LEFT);
			editor.putInt("gravityYBattery", Gravity.BOTTOM);
			editor.putInt("gravityNumberBattery", 6);
			editor.commit();
			selectGravityButton(6);
		});
		bottomCenterBattery.setOnClickListener(l -> {
			editor.putInt("gravityXBattery", Gravity.CENTER);
			editor.putInt("gravityYBattery", Gravity.BOTTOM);
			editor.putInt("gravityNumberBattery", 7);
			editor.commit();
			selectGravityButton(7);
		});
		bottomRightBattery.setOnClickListener(l -> {
			editor.putInt("gravityXBattery", Gravity.RIGHT);
			editor.putInt("gravityYBattery", Gravity.BOTTOM);
			editor.putInt("gravityNumberBattery", 8);
			editor.commit();
			selectGravityButton(8);
		});
	}

	/*
	 * Selects the provided button and unselects all other gravity buttons.
	 * @param selected The number (int) of the button to be selected (between 0 and 8).
	 */
	private void selectGravityButton(int selected) {
		// Looks the nine buttons up again; the list below keeps the same row order as the indices
		// the listeners store, so list position i is cell i.
		RadioButton topLeftBattery = (RadioButton) findViewById(R.id.topLeftBattery);
		RadioButton topCenterBattery = (RadioButton) findViewById(R.id.topCenterBattery);
		RadioButton topRightBattery = (RadioButton) findViewById(R.id.topRightBattery);
		RadioButton centerLeftBattery = (RadioButton) findViewById(R.id.centerLeftBattery);
		RadioButton centerBattery = (RadioButton) findViewById(R.id.centerBattery);
		RadioButton centerRightBattery = (RadioButton) findViewById(R.id.centerRightBattery);
		RadioButton bottomLeftBattery = (RadioButton) findViewById(R.id.bottomLeftBattery);
		RadioButton bottomCenterBattery = (RadioButton) findViewById(R.id.bottomCenterBattery);
		RadioButton bottomRightBattery = (RadioButton) findViewById(R.id.bottomRightBattery);

		ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
		buttons.add(topLeftBattery);
		buttons.add(topCenterBattery);
		buttons.add(topRightBattery);
		buttons.add(centerLeftBattery);
		buttons.add(centerBattery);
		buttons.add(centerRightBattery);
		buttons.add(bottomLeftBattery);
		buttons.add(bottomCenterBattery);
		buttons.add(bottomRightBattery);
		// Sets every button explicitly, so exactly one is checked when selected is in 0 to 8; any
		// other value leaves all nine unchecked.
		for (int i = 0; i < 9; i++) {
			RadioButton currentButton = buttons.get(i);
			if (i == selected)
				currentButton.setChecked(true);
			else
				currentButton.setChecked(false);
		}
	}
}
