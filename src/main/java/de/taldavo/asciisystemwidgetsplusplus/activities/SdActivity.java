/*
 * Builds a settings screen whose controls read from and write to the default shared preferences
 * under keys ending in "Sd". setupControls loads each stored value into an opacity seek bar and
 * into radio buttons for percent-bar length, text size and position, and each listener commits its
 * change right away. onResume calls MainActivity.cancelUpdates before building the controls, and
 * onPause only calls MainActivity.scheduleUpdateDefault. The opacity is therefore kept only as its
 * raw 0–10 step.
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
import java.util.List;

public class SdActivity extends Activity {

	/**
	 * Assigned in onCreate, which Android runs before onResume, so setupControls can read it.
	 */
	SharedPreferences prefs;
	/**
	 * A single editor from onCreate serves every listener. Each change is followed by commit,
	 * which writes it at once.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Refreshed on every resume. The text-size lambdas read it when clicked.
	 */
	boolean largeScreen;

	/**
	 * Runs on each resume. Setting a listener replaces the earlier one, so handlers do not pile
	 * up.
	 */
	private void setupControls() {
		// Controls
		// Create objects
		SeekBar opaSb = findViewById(R.id.opaSbSd);
		TextView opaTitle = findViewById(R.id.opaTitleSd);
		// Load current opacity and set accordingly
		int curOpaVal = prefs.getInt("opaValSd", 3);
		// The seek-bar listener is attached after this call, so the label on the next line is set
		// by hand; a stored 3 reads as the opacity text plus " 30%".
		opaSb.setProgress(curOpaVal);
		opaTitle.setText(getText(R.string.opacity).toString() + " " + curOpaVal * 10 + "%");
		// Set listener
		opaSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar sbar) {
				// Saved only when the drag ends. The progress callback below updates just the
				// label text.
				editor.putInt("opaValSd", sbar.getProgress());
				editor.commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar sbar) {
			}

			@Override
			public void onProgressChanged(SeekBar sbar, int val, boolean changed) {
				// Each 0–10 step is worth ten percent, so 5 shows "50%".
				String stringOpacity = getText(R.string.opacity).toString() + " " + val * 10 + "%";
				opaTitle.setText(stringOpacity);
			}
		});
		// Create objects
		RadioButton percentNoneB = findViewById(R.id.percentNoneSd);
		RadioButton percent10B = findViewById(R.id.percent10Sd);
		RadioButton percent20B = findViewById(R.id.percent20Sd);
		RadioButton percent50B = findViewById(R.id.percent50Sd);
		// Set onClickListeners
		percentNoneB.setOnClickListener(v -> {
			// Stores the chosen length as a plain number, with 0 for the "none" button.
			editor.putInt("percentBarLengthSd", 0);
			editor.commit();
		});
		percent10B.setOnClickListener(v -> {
			editor.putInt("percentBarLengthSd", 10);
			editor.commit();
		});
		percent20B.setOnClickListener(v -> {
			editor.putInt("percentBarLengthSd", 20);
			editor.commit();
		});
		percent50B.setOnClickListener(v -> {
			editor.putInt("percentBarLengthSd", 50);
			editor.commit();
		});
		// Load percent bar value and select button accordingly
		int curPercentBarLength = prefs.getInt("percentBarLengthSd", 20);
		if (curPercentBarLength == 0) {
			percentNoneB.setChecked(true);
		} else if (curPercentBarLength == 10) {
			percent10B.setChecked(true);
		} else if (curPercentBarLength == 20) {
			percent20B.setChecked(true);
		} else if (curPercentBarLength == 50) {
			percent50B.setChecked(true);
		}
		// Create objects
		RadioButton smallTextB = findViewById(R.id.smallTextSd);
		RadioButton mediumTextB = findViewById(R.id.mediumTextSd);
		RadioButton largeTextB = findViewById(R.id.largeTextSd);
		RadioButton extraLargeTextB = findViewById(R.id.extraLargeTextSd);
		// Sizes are a bit larger on large screens
		smallTextB.setOnClickListener(v -> {
			// Each size is two points larger on large screens, e.g. small is 14 there and
			// 12 otherwise.
			editor.putInt("textSizeSd", largeScreen ? 14 : 12);
			editor.commit();
		});
		mediumTextB.setOnClickListener(v -> {
			editor.putInt("textSizeSd", largeScreen ? 16 : 14);
			editor.commit();
		});
		largeTextB.setOnClickListener(v -> {
			editor.putInt("textSizeSd", largeScreen ? 18 : 16);
			editor.commit();
		});
		extraLargeTextB.setOnClickListener(v -> {
			editor.putInt("textSizeSd", largeScreen ? 20 : 18);
			editor.commit();
		});
		// Load text size value and select button accordingly
		int curTextSizeVal = prefs.getInt("textSizeSd", largeScreen ? 16 : 14);
		if (curTextSizeVal == (largeScreen ? 14 : 12)) {
			smallTextB.setChecked(true);
		} else if (curTextSizeVal == (largeScreen ? 16 : 14)) {
			mediumTextB.setChecked(true);
		} else if (curTextSizeVal == (largeScreen ? 18 : 16)) {
			largeTextB.setChecked(true);
		} else if (curTextSizeVal == (largeScreen ? 20 : 18)) {
			extraLargeTextB.setChecked(true);
		}
		// Create objects
		RadioButton topLeftB = findViewById(R.id.topLeftSd);
		RadioButton topCenterB = findViewById(R.id.topCenterSd);
		RadioButton topRightB = findViewById(R.id.topRightSd);
		RadioButton centerLeftB = findViewById(R.id.centerLeftSd);
		RadioButton centerB = findViewById(R.id.centerSd);
		RadioButton centerRightB = findViewById(R.id.centerRightSd);
		RadioButton bottomLeftB = findViewById(R.id.bottomLeftSd);
		RadioButton bottomCenterB = findViewById(R.id.bottomCenterSd);
		RadioButton bottomRightB = findViewById(R.id.bottomRightSd);
		// Load gravity value and select button accordingly
		int curGravVal = prefs.getInt("gravityNumberSd", 4);
		// Restores the position before the listeners are set. Indices 0–8 run row by row from top
		// left, and the default 4 is center.
		selectGravityButton(curGravVal);
		// Set onClickListeners for buttons
		// Set horizontal and vertical gravity accordingly, save gravity as number for
		// later restore and highlight active button
		topLeftB.setOnClickListener(v -> {
			// The horizontal and vertical gravity get their own keys. The number is kept only to
			// restore the checked button.
			editor.putInt("gravityXSd", Gravity.LEFT);
			editor.putInt("gravityYSd", Gravity.TOP);
			editor.putInt("gravityNumberSd", 0);
			editor.commit();
			// Unchecks the other eight so that only the clicked position stays checked.
			selectGravityButton(0);
		});
		topCenterB.setOnClickListener(v -> {
			editor.putInt("gravityXSd", Gravity.CENTER);
			editor.putInt("gravityYSd", Gravity.TOP);
			editor.putInt("gravityNumberSd", 1);
			editor.commit();
			selectGravityButton(1);
		});
		topRightB.setOnClickListener(v -> {
			editor.putInt("gravityXSd", Gravity.RIGHT);
			editor.putInt("gravityYSd", Gravity.TOP);
			editor.putInt("gravityNumberSd", 2);
			editor.commit();
			selectGravityButton(2);
		});
		centerLeftB.setOnClickListener(v -> {
			editor.putInt("gravityXSd", Gravity.LEFT);
			editor.putInt("gravityYSd", Gravity.CENTER);
			editor.putInt("gravityNumberSd", 3);
			editor.commit();
			selectGravityButton(3);
		});
		centerB.setOnClickListener(v -> {
			editor.putInt("gravityXSd", Gravity.CENTER);
			editor.putInt("gravityYSd", Gravity.CENTER);
			editor.putInt("gravityNumberSd", 4);
			editor.commit();
			selectGravityButton(4);
		});
		centerRightB.setOnClickListener(v -> {
			editor.putInt("gravityXSd", Gravity.RIGHT);
			editor.putInt("gravityYSd", Gravity.CENTER);
			editor.putInt("gravityNumberSd", 5);
			editor.commit();
			selectGravityButton(5);
		});
		bottomLeftB.setOnClickListener(v -> {
			editor.putInt("gravityXSd", Gravity.LEFT);
			editor.putInt("gravityYSd", Gravity.BOTTOM);
			editor.putInt("gravityNumberSd", 6);
			editor.commit();
			selectGravityButton(6);
		});
		bottomCenterB.setOnClickListener(v -> {
			editor.putInt("gravityXSd", Gravity.CENTER);
			editor.putInt("gravityYSd", Gravity.BOTTOM);
			editor.putInt("gravityNumberSd", 7);
			editor.commit();
			selectGravityButton(7);
		});
		bottomRightB.setOnClickListener(v -> {
			editor.putInt("gravityXSd", Gravity.RIGHT);
			editor.putInt("gravityYSd", Gravity.BOTTOM);
			editor.putInt("gravityNumberSd", 8);
			editor.commit();
			selectGravityButton(8);
		});
	}

	/**
	 * Looks up the nine position buttons again and checks only the one at index button. Any value
	 * outside 0–8 leaves all of them unchecked.
	 */
	private void selectGravityButton(int button) {
		// Create objects
		RadioButton topLeftB = findViewById(R.id.topLeftSd);
		RadioButton topCenterB = findViewById(R.id.topCenterSd);
		RadioButton topRightB = findViewById(R.id.topRightSd);
		RadioButton centerLeftB = findViewById(R.id.centerLeftSd);
		RadioButton centerB = findViewById(R.id.centerSd);
		RadioButton centerRightB = findViewById(R.id.centerRightSd);
		RadioButton bottomLeftB = findViewById(R.id.bottomLeftSd);
		RadioButton bottomCenterB = findViewById(R.id.bottomCenterSd);
		RadioButton bottomRightB = findViewById(R.id.bottomRightSd);
		// Add to List
		List<RadioButton> modeButtons = new ArrayList<>();
		modeButtons.add(topLeftB);
		modeButtons.add(topCenterB);
		modeButtons.add(topRightB);
		modeButtons.add(centerLeftB);
		modeButtons.add(centerB);
		modeButtons.add(centerRightB);
		modeButtons.add(bottomLeftB);
		modeButtons.add(bottomCenterB);
		modeButtons.add(bottomRightB);
		// Loop and set correct button only
		for (int x = 0; x < modeButtons.size(); x++) {
			RadioButton cur = modeButtons.get(x);
			if (x == button)
				cur.setChecked(true);
			else
				cur.setChecked(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every ID that setupControls and selectGravityButton look up must exist in this layout.
		setContentView(R.layout.activity_sd);
		// Preferences
		// Get prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Create editor
		editor = prefs.edit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Schedules again what onResume cancelled. Every change has already been committed by its
		// listener, so nothing is written here.
		MainActivity.scheduleUpdateDefault(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cancels before the controls are built, and onPause schedules again, so the two calls
		// pair up over each visible period.
		MainActivity.cancelUpdates(this);
		// Check if large screen
		largeScreen = DebugLog.isTablet(this);
		// Apply changes
		setupControls();
	}
}
