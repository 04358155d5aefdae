/*
 * Edits the appearance settings for all widgets in the default shared preferences and shows a live
 * sample of the widget text. onCreate only opens the preferences and their one shared editor.
 * onResume looks up the views, loads the stored values into them and attaches listeners, most of
 * which commit each change at once. The static alpha strings are rewritten by
 * updateBackgroundColors, and applyPreviewColor reads alpha50 from them for the preview
 * background. Widget updates stay cancelled while this screen is in front, and onPause stores the
 * fields again and reschedules the updates.
 */
package de.taldavo.asciisystemwidgetsplusplus.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.taldavo.asciisystemwidgetsplusplus.R;

public class GeneralActivity extends Activity {
	SharedPreferences prefs;
	/**
	 * A single editor created in onCreate is shared by every listener, and each put is followed by
	 * a commit.
	 */
	SharedPreferences.Editor prefsEditor;
	TextView previewView;
	SeekBar sbFontR;
	SeekBar sbFontG;
	SeekBar sbFontB;
	RadioButton bgBlack;
	RadioButton bgWhite;
	EditText letterUsed;
	EditText letterFree;
	/**
	 * Holds the last ARGB font color set by saveFontColor or applyPreviewColor, and onPause writes
	 * it again under "fontColor".
	 */
	int fontColor;
	CheckBox keepAliveCbox;
	/**
	 * The watchers are kept in fields so onPause can remove exactly the instances that onResume
	 * added.
	 */
	TextWatcher usedWatcher;
	TextWatcher freeWatcher;

	/**
	 * These are ARGB strings for Color.parseColor, where the first byte is the alpha in steps of
	 * about a tenth of 0xFF (0x80 is 128 of 255, about 50%). They are static, so MainActivity
	 * reads the current alpha30 as well.
	 */
	public static String alpha0 = "#00000000"; // 00 transparent
	public static String alpha10 = "#1A000000"; // 10
	public static String alpha20 = "#33000000";
	public static String alpha30 = "#4D000000"; // 30
	public static String alpha40 = "#66000000";
	public static String alpha50 = "#80000000"; // 50
	public static String alpha60 = "#99000000";
	public static String alpha70 = "#B3000000"; // 70
	public static String alpha80 = "#CC000000";
	public static String alpha90 = "#E6000000"; // 90
	public static String alpha100 = "#FF000000"; // 100

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// An empty field falls back to the same default ("#" or ".") that the watchers and
		// updatePreview use.
		prefsEditor.putString("asciiUsed", (letterUsed.getText().toString().isEmpty()) ? "#" : letterUsed.getText().toString());
		prefsEditor.putString("asciiFree", (letterFree.getText().toString().isEmpty()) ? "." : letterFree.getText().toString());
		prefsEditor.putInt("fontColor", fontColor);
		// onResume adds the watchers anew.
		letterUsed.removeTextChangedListener(usedWatcher);
		letterFree.removeTextChangedListener(freeWatcher);

		// The single commit writes all pending puts before scheduleUpdate runs, so the triggered
		// update sees the final symbols and color.
		prefsEditor.commit();

		// With false, the keep-alive service on API 26+ is started only if KEEP_ALIVE is set, and
		// stopped otherwise.
		MainActivity.scheduleUpdate(GeneralActivity.this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Updates stay off while this screen is shown, and onPause schedules them again.
		MainActivity.cancelUpdates(GeneralActivity.this);

		// The keep-alive option and the notification settings link only matter from API 26, where
		// scheduleUpdate manages a foreground service, so below that they are hidden.
		if (Build.VERSION.SDK_INT >=26) {
			findViewById(R.id.keepAliveTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.keepAliveSubTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.keepAliveCb).setVisibility(View.VISIBLE);
			findViewById(R.id.notiConfigTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.notiConfigHelp).setVisibility(View.VISIBLE);
			findViewById(R.id.goNotiSettingsBtn).setVisibility(View.VISIBLE);

			keepAliveCbox = (CheckBox) findViewById(R.id.keepAliveCb);
			keepAliveCbox.setChecked(prefs.getBoolean("KEEP_ALIVE", false));
			// Each click commits the checkbox state at once, without waiting for onPause.
			keepAliveCbox.setOnClickListener(view -> prefsEditor.putBoolean("KEEP_ALIVE", keepAliveCbox.isChecked()).commit());
		} else {
			findViewById(R.id.keepAliveTitle).setVisibility(View.GONE);
			findViewById(R.id.keepAliveSubTitle).setVisibility(View.GONE);
			findViewById(R.id.keepAliveCb).setVisibility(View.GONE);
			findViewById(R.id.notiConfigTitle).setVisibility(View.GONE);
			findViewById(R.id.notiConfigHelp).setVisibility(View.GONE);
			findViewById(R.id.goNotiSettingsBtn).setVisibility(View.GONE);
		}

		// Scheduling with forceKeepAlive true first means that on API 26+ the foreground service
		// is started before the app's notification settings open, whatever KEEP_ALIVE holds.
		findViewById(R.id.goNotiSettingsBtn).setOnClickListener(view -> {
			MainActivity.scheduleUpdate(GeneralActivity.this, true);
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			// for Android 8 and above
			intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
			startActivity(intent);
		});

		TextView helpview = (TextView) findViewById(R.id.helpTv);
		String helpText = getString(R.string.help) + ("\n\n\n") + getString(R.string.imprint);
		helpview.setText(helpText);

		previewView = (TextView) findViewById(R.id.previewTv);
		sbFontR = (SeekBar) findViewById(R.id.sbFontR);
		sbFontR.setMax(255);
		sbFontG = (SeekBar) findViewById(R.id.sbFontG);
		sbFontG.setMax(255);
		sbFontB = (SeekBar) findViewById(R.id.sbFontB);
		sbFontB.setMax(255);
		bgBlack = (RadioButton) findViewById(R.id.bgBlack);
		bgWhite = (RadioButton) findViewById(R.id.bgWhite);

		// Both buttons follow one stored flag that defaults to black. updateBackgroundColors must
		// run before the first applyPreviewColor so that alpha50 matches the flag.
		bgBlack.setChecked(prefs.getBoolean("bgColorIsBlack", true));
		bgWhite.setChecked(!prefs.getBoolean("bgColorIsBlack", true));
		updateBackgroundColors();

		// The flag is committed, then the alpha strings are rebuilt, then the preview is
		// repainted. This order matters because applyPreviewColor reads alpha50.
		bgBlack.setOnClickListener(view -> {
			prefsEditor.putBoolean("bgColorIsBlack", true);
			prefsEditor.commit();
			updateBackgroundColors();
			applyPreviewColor();
		});

		bgWhite.setOnClickListener(view -> {
			prefsEditor.putBoolean("bgColorIsBlack", false);
			prefsEditor.commit();
			updateBackgroundColors();
			applyPreviewColor();
		});

		// Progress is restored before the listeners are attached, so these calls do not fire
		// saveFontColor. A missing channel defaults to 255, which gives white.
		sbFontR.setProgress(prefs.getInt("colorR", 255));
		sbFontG.setProgress(prefs.getInt("colorG", 255));
		sbFontB.setProgress(prefs.getInt("colorB", 255));
		applyPreviewColor();

		sbFontR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress step recomputes the color from all three bars and commits it, so
				// the preview follows the thumb while it is dragged.
				saveFontColor();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release only this channel is stored, so the next onResume can restore the bar
				// position. The combined color was already saved during the drag.
				prefsEditor.putInt("colorR", seekBar.getProgress());
				prefsEditor.commit();
				applyPreviewColor();
			}
		});
		sbFontG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				saveFontColor();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				prefsEditor.putInt("colorG", seekBar.getProgress());
				prefsEditor.commit();
				applyPreviewColor();
			}
		});
		sbFontB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				saveFontColor();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				prefsEditor.putInt("colorB", seekBar.getProgress());
				prefsEditor.commit();
				applyPreviewColor();
			}
		});

		letterUsed = (EditText) findViewById(R.id.letterUsed);
		letterFree = (EditText) findViewById(R.id.letterFree);
		// Text is restored before the watchers are added, so restoring it does not commit back.
		letterUsed.setText(prefs.getString("asciiUsed", "#"));
		letterFree.setText(prefs.getString("asciiFree", "."));

		updatePreview();

		letterUsed.addTextChangedListener(usedWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// An emptied field is stored as "#". Because updatePreview reads the stored value,
				// the preview then shows the default symbol.
				prefsEditor.putString("asciiUsed", (letterUsed.getText().toString().isEmpty()) ? "#" : letterUsed.getText().toString()).commit();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				updatePreview();
			}
		});

		letterFree.addTextChangedListener(freeWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				prefsEditor.putString("asciiFree", (letterFree.getText().toString().isEmpty()) ? "." : letterFree.getText().toString()).commit();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				updatePreview();
			}
		});

		// The presets only set the text, and the watchers then store both symbols and refresh the
		// preview.
		findViewById(R.id.asciiLettersUsedDefault).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				letterUsed.setText("#");
				letterFree.setText(".");
			}
		});
		findViewById(R.id.asciiLettersUsedAlt1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				letterUsed.setText("•");
				letterFree.setText(" ");
			}
		});
		findViewById(R.id.asciiLettersUsedAlt2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				letterUsed.setText("|");
				letterFree.setText(" ");
			}
		});

		setupUpdateInterval();

		setupConversion();
	}

	/**
	 * Builds the sample from the stored symbols, not from the fields: 7 used and 3 free symbols
	 * form a 10-symbol bar for the fixed 70% label. With "#" and "." the line is the title
	 * followed by " #######... 70%".
	 */
	private void updatePreview() {
		String asciiUsed = prefs.getString("asciiUsed", "#");
		String asciiFree = prefs.getString("asciiFree", ".");

		String previewText = getString(R.string.preview_title);
		previewText += " ";
		for (int i = 0; i < 7; i++) {
			previewText += asciiUsed;
		}
		for (int i = 0; i < 3; i++) {
			previewText += asciiFree;
		}
		previewText += " ";
		previewText += "70%";

		// This local looks up asciiPreview, a different view from the previewView field
		// (previewTv) whose colors applyPreviewColor sets.
		TextView previewView = (TextView) findViewById(R.id.asciiPreview);
		previewView.setText(previewText);
	}

	/**
	 * Only the RGB part follows the background (000000 for black, FFFFFF for white), and each
	 * alpha byte keeps its level.
	 */
	private void updateBackgroundColors() {
		if (prefs.getBoolean("bgColorIsBlack", true)) {
			alpha0 = "#00000000";
			alpha10 = "#1A000000";
			alpha20 = "#33000000";
			alpha30 = "#4D000000";
			alpha40 = "#66000000";
			alpha50 = "#80000000";
			alpha60 = "#99000000";
			alpha70 = "#B3000000";
			alpha80 = "#CC000000";
			alpha90 = "#E6000000";
			alpha100 = "#FF000000";
		} else {
			alpha0 = "#00FFFFFF";
			alpha10 = "#1AFFFFFF";
			alpha20 = "#33FFFFFF";
			alpha30 = "#4DFFFFFF";
			alpha40 = "#66FFFFFF";
			alpha50 = "#80FFFFFF";
			alpha60 = "#99FFFFFF";
			alpha70 = "#B3FFFFFF";
			alpha80 = "#CCFFFFFF";
			alpha90 = "#E6FFFFFF";
			alpha100 = "#FFFFFFFF";
		}
	}

	/**
	 * Color.rgb sets alpha to 0xFF, so bars at 255, 128 and 0 store 0xFFFF8000. applyPreviewColor
	 * then reads that value back from the preferences.
	 */
	private void saveFontColor() {
		fontColor = Color.rgb(sbFontR.getProgress(), sbFontG.getProgress(), sbFontB.getProgress());
		prefsEditor.putInt("fontColor", fontColor);
		prefsEditor.commit();
		applyPreviewColor();
	}

	/**
	 * The flag defaults to true, so 1000 is checked unless false was stored. A click commits the
	 * choice at once.
	 */
	private void setupConversion() {
		RadioButton conversion1000 = (RadioButton) findViewById(R.id.conversion1000);
		RadioButton conversion1024 = (RadioButton) findViewById(R.id.conversion1024);

		if (prefs.getBoolean("conversion1000", true)) {
			conversion1000.setChecked(true);
		} else {
			conversion1024.setChecked(true);
		}

		conversion1000.setOnClickListener(view -> {
			prefsEditor.putBoolean("conversion1000", true);
			prefsEditor.commit();
		});

		conversion1024.setOnClickListener(view -> {
			prefsEditor.putBoolean("conversion1000", false);
			prefsEditor.commit();
		});
	}

	/**
	 * Reads the color from the preferences rather than the bars, defaulting to opaque white, and
	 * uses alpha50 from the current black or white set for the background. previewView must
	 * already be looked up when this runs.
	 */
	private void applyPreviewColor() {
		fontColor = prefs.getInt("fontColor", 0xFFFFFFFF);
		previewView.setTextColor(fontColor);
		previewView.setBackgroundColor(Color.parseColor(alpha50));
	}

	/**
	 * The buttons commit 10, 30 or 60. The stored value is read with a default of 10, and any
	 * other stored number leaves all three unchecked.
	 */
	private void setupUpdateInterval() {
		RadioButton interval10 = (RadioButton) findViewById(R.id.interval10);
		RadioButton interval30 = (RadioButton) findViewById(R.id.interval30);
		RadioButton interval60 = (RadioButton) findViewById(R.id.interval60);

		interval10.setOnClickListener(view -> {
			prefsEditor.putInt("updateInterval", 10);
			prefsEditor.commit();
		});

		interval30.setOnClickListener(view -> {
			prefsEditor.putInt("updateInterval", 30);
			prefsEditor.commit();
		});

		interval60.setOnClickListener(view -> {
			prefsEditor.putInt("updateInterval", 60);
			prefsEditor.commit();
		});

		int interval = prefs.getInt("updateInterval", 10);
		if (interval == 10)
			interval10.setChecked(true);
		else if (interval == 30)
			interval30.setChecked(true);
		else if (interval == 60)
			interval60.setChecked(true);

	}
}
