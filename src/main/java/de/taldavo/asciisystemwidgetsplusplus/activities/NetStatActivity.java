/*
 * Builds a settings screen whose controls read from and write to the default shared preferences
 * under keys ending in "Net". setupControls loads each stored value into a seek bar or radio
 * buttons and attaches listeners that commit changes right away. onResume calls
 * MainActivity.cancelUpdates before building the controls. onPause turns the stored 0–10 opacity
 * step into a GeneralActivity alpha string, commits it and calls
 * MainActivity.scheduleUpdateDefault, so those two calls bracket the time the screen is visible.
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

public class NetStatActivity extends Activity {

	/**
	 * Set in onCreate, which Android runs before onResume, so it is ready when setupControls reads
	 * it.
	 */
	SharedPreferences prefs;
	/**
	 * One editor, created in onCreate, is shared by every listener and onPause. Each change is
	 * followed by commit, which writes it at once.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Refreshed on every resume. The text-size lambdas read it when clicked, not when created.
	 */
	boolean largeScreen;

	/**
	 * Runs on every resume. setOnClickListener and setOnSeekBarChangeListener replace any earlier
	 * listener, so repeated resumes do not stack handlers.
	 */
	private void setupControls() {
		// Controls
		// Create objects
		SeekBar opaSb = findViewById(R.id.opaSbNet);
		TextView opaTitle = findViewById(R.id.opaTitleNet);
		// Load current opacity and set accordingly
		int curOpaVal = prefs.getInt("opaValNet", 3);
		// The listener is not attached yet, so setting the progress does not relabel. The next
		// line builds the label by hand; a stored 3 reads as the opacity text plus " 30%".
		opaSb.setProgress(curOpaVal);
		opaTitle.setText(getText(R.string.opacity).toString() + " " + curOpaVal * 10 + "%");
		// Set listener
		opaSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar sbar) {
				// The value is saved only when a drag ends. onProgressChanged below updates just
				// the label.
				editor.putInt("opaValNet", sbar.getProgress());
				editor.commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar sbar) {
			}

			@Override
			public void onProgressChanged(SeekBar sbar, int val, boolean changed) {
				// The seek value is a 0–10 step shown as a percentage, so 7 shows "70%".
				String stringOpacity = getText(R.string.opacity).toString() + " " + val * 10 + "%";
				opaTitle.setText(stringOpacity);
			}
		});
		// Create objects
		RadioButton smallTextB = findViewById(R.id.smallTextNet);
		RadioButton mediumTextB = findViewById(R.id.mediumTextNet);
		RadioButton largeTextB = findViewById(R.id.largeTextNet);
		RadioButton extraLargeTextB = findViewById(R.id.extraLargeTextNet);
		// Sizes are a bit larger on large screens
		smallTextB.setOnClickListener(v -> {
			// Each size is two points larger on large screens, e.g. medium is 16 there and
			// 14 otherwise.
			editor.putInt("textSizeNet", largeScreen ? 14 : 12);
			editor.commit();
		});
		mediumTextB.setOnClickListener(v -> {
			editor.putInt("textSizeNet", largeScreen ? 16 : 14);
			editor.commit();
		});
		largeTextB.setOnClickListener(v -> {
			editor.putInt("textSizeNet", largeScreen ? 18 : 16);
			editor.commit();
		});
		extraLargeTextB.setOnClickListener(v -> {
			editor.putInt("textSizeNet", largeScreen ? 20 : 18);
			editor.commit();
		});
		// Load text size value and select button accordingly
		int curTextSizeVal = prefs.getInt("textSizeNet", largeScreen ? 16 : 14);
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
		RadioButton topLeftB = findViewById(R.id.topLeftNet);
		RadioButton topCenterB = findViewById(R.id.topCenterNet);
		RadioButton topRightB = findViewById(R.id.topRightNet);
		RadioButton centerLeftB = findViewById(R.id.centerLeftNet);
		RadioButton centerB = findViewById(R.id.centerNet);
		RadioButton centerRightB = findViewById(R.id.centerRightNet);
		RadioButton bottomLeftB = findViewById(R.id.bottomLeftNet);
		RadioButton bottomCenterB = findViewById(R.id.bottomCenterNet);
		RadioButton bottomRightB = findViewById(R.id.bottomRightNet);
		// Load gravity value and select button accordingly
		int curGravVal = prefs.getInt("gravityNumberNet", 4);
		// Called before the listeners below are set. Indices run row by row from 0 (top left) to 8
		// (bottom right), and the default 4 is center.
		selectGravityButton(curGravVal);
		// Set onClickListeners for buttons
		// Set horizontal and vertical gravity accordingly, save gravity as number for
		// later restore and highlight active button
		topLeftB.setOnClickListener(v -> {
			// The horizontal and vertical gravity are stored as separate keys. The number is what
			// the restore at the top reads back.
			editor.putInt("gravityXNet", Gravity.LEFT);
			editor.putInt("gravityYNet", Gravity.TOP);
			editor.putInt("gravityNumberNet", 0);
			editor.commit();
			// The buttons are unchecked by hand in selectGravityButton, so one click leaves only
			// this button checked.
			selectGravityButton(0);
		});
		topCenterB.setOnClickListener(v -> {
			editor.putInt("gravityXNet", Gravity.CENTER);
			editor.putInt("gravityYNet", Gravity.TOP);
			editor.putInt("gravityNumberNet", 1);
			editor.commit();
			selectGravityButton(1);
		});
		topRightB.setOnClickListener(v -> {
			editor.putInt("gravityXNet", Gravity.RIGHT);
			editor.putInt("gravityYNet", Gravity.TOP);
			editor.putInt("gravityNumberNet", 2);
			editor.commit();
			selectGravityButton(2);
		});
		centerLeftB.setOnClickListener(v -> {
			editor.putInt("gravityXNet", Gravity.LEFT);
			editor.putInt("gravityYNet", Gravity.CENTER);
			editor.putInt("gravityNumberNet", 3);
			editor.commit();
			selectGravityButton(3);
		});
		centerB.setOnClickListener(v -> {
			editor.putInt("gravityXNet", Gravity.CENTER);
			editor.putInt("gravityYNet", Gravity.CENTER);
			editor.putInt("gravityNumberNet", 4);
			editor.commit();
			selectGravityButton(4);
		});
		centerRightB.setOnClickListener(v -> {
			editor.putInt("gravityXNet", Gravity.RIGHT);
			editor.putInt("gravityYNet", Gravity.CENTER);
			editor.putInt("gravityNumberNet", 5);
			editor.commit();
			selectGravityButton(5);
		});
		bottomLeftB.setOnClickListener(v -> {
			editor.putInt("gravityXNet", Gravity.LEFT);
			editor.putInt("gravityYNet", Gravity.BOTTOM);
			editor.putInt("gravityNumberNet", 6);
			editor.commit();
			selectGravityButton(6);
		});
		bottomCenterB.setOnClickListener(v -> {
			editor.putInt("gravityXNet", Gravity.CENTER);
			editor.putInt("gravityYNet", Gravity.BOTTOM);
			editor.putInt("gravityNumberNet", 7);
			editor.commit();
			selectGravityButton(7);
		});
		bottomRightB.setOnClickListener(v -> {
			editor.putInt("gravityXNet", Gravity.RIGHT);
			editor.putInt("gravityYNet", Gravity.BOTTOM);
			editor.putInt("gravityNumberNet", 8);
			editor.commit();
			selectGravityButton(8);
		});
	}

	/**
	 * Looks up the nine position buttons again and checks only the one at index button. A value
	 * outside 0–8 leaves all nine unchecked.
	 */
	private void selectGravityButton(int button) {
		// Create objects
		RadioButton topLeftB = findViewById(R.id.topLeftNet);
		RadioButton topCenterB = findViewById(R.id.topCenterNet);
		RadioButton topRightB = findViewById(R.id.topRightNet);
		RadioButton centerLeftB = findViewById(R.id.centerLeftNet);
		RadioButton centerB = findViewById(R.id.centerNet);
		RadioButton centerRightB = findViewById(R.id.centerRightNet);
		RadioButton bottomLeftB = findViewById(R.id.bottomLeftNet);
		RadioButton bottomCenterB = findViewById(R.id.bottomCenterNet);
		RadioButton bottomRightB = findViewById(R.id.bottomRightNet);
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
		// This layout must hold every view ID that setupControls and selectGravityButton look up.
		setContentView(R.layout.activity_net_stat);
		// Preferences
		// Get prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Create editor
		editor = prefs.edit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Convert and write opacity value
		String newConvertedOpacity;
		// A stored 3, the default 3 when nothing is stored, and any value outside 0–10 all reach
		// the default branch and map to alpha30.
		switch (prefs.getInt("opaValNet", 3)) {
			case 0:
				newConvertedOpacity = GeneralActivity.alpha0;
				break;
			case 1:
				newConvertedOpacity = GeneralActivity.alpha10;
				break;
			case 2:
				newConvertedOpacity = GeneralActivity.alpha20;
				break;
			default:
				newConvertedOpacity = GeneralActivity.alpha30;
				break;
			case 4:
				newConvertedOpacity = GeneralActivity.alpha40;
				break;
			case 5:
				newConvertedOpacity = GeneralActivity.alpha50;
				break;
			case 6:
				newConvertedOpacity = GeneralActivity.alpha60;
				break;
			case 7:
				newConvertedOpacity = GeneralActivity.alpha70;
				break;
			case 8:
				newConvertedOpacity = GeneralActivity.alpha80;
				break;
			case 9:
				newConvertedOpacity = GeneralActivity.alpha90;
				break;
			case 10:
				newConvertedOpacity = GeneralActivity.alpha100;
				break;
		}
		// The converted string is stored under "opacityNet" beside the raw step in "opaValNet". It
		// is committed before scheduleUpdateDefault runs.
		editor.putString("opacityNet", newConvertedOpacity);
		// Apply
		editor.commit();
		// Restart
		MainActivity.scheduleUpdateDefault(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cancels first, and onPause schedules again, so the two calls pair up over each visible
		// period.
		MainActivity.cancelUpdates(this);
		// Check if large screen
		largeScreen = DebugLog.isTablet(this);
		// Apply changes
		setupControls();
	}
}
