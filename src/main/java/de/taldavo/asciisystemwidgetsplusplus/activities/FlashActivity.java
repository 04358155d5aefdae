/*
 * Lets the user configure the flashlight widget: background opacity, flash duration and picture,
 * stored in the default SharedPreferences. saveOpacityPref turns the SeekBar step into a color
 * string taken from a black or white palette of static fields, chosen by the picture, and the
 * preview layout is repainted from that stored string after every change. onResume calls
 * MainActivity.cancelUpdates and builds the controls; onPause redraws every placed
 * FlashlightWidget with the new values and then calls MainActivity.scheduleUpdateDefault.
 */
package de.taldavo.asciisystemwidgetsplusplus.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.FlashlightWidget;

public class FlashActivity extends Activity {

	// colors
	public static String overlayTransparent = "#00000000";
	/**
	 * Colors are #AARRGGBB strings for Color.parseColor, with alpha first: 0x1A is 26 of 255,
	 * about 10%. The fields are static and rewritten by saveOpacityPref, so they hold whichever
	 * palette it last chose.
	 */
	public static String overlay10 = "#1A000000";
	public static String overlay20 = "#33000000";
	public static String overlay30 = "#4D000000";
	public static String overlay40 = "#66000000";
	public static String overlay50 = "#80000000";
	public static String overlay60 = "#99000000";
	public static String overlay70 = "#B3000000";
	public static String overlay80 = "#CC000000";
	public static String overlay90 = "#E6000000";
	public static String overlayOpaque = "#FF000000";

	SharedPreferences.Editor editor;
        SharedPreferences prefs;

	/**
	 * Preview area behind the chosen picture; assigned in setupOpacityControls, which must run
	 * before setupFlashOptions and the listeners that paint it.
	 */
	LinearLayout selectedLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// update Flashlight launcher widgets
		ComponentName name = new ComponentName(this, FlashlightWidget.class);
		// Fetches the ids of all placed flashlight widgets and calls onUpdate on a new provider
		// directly, so they redraw with the settings chosen here.
		AppWidgetManager awm = AppWidgetManager.getInstance(this);
		int[] widgetIds = awm.getAppWidgetIds(name);
		(new FlashlightWidget()).onUpdate(this, awm, widgetIds);

		MainActivity.scheduleUpdateDefault(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MainActivity.cancelUpdates(this);

		setupOpacityControls();
	}

	private void setupOpacityControls() {
		/* flashlight widget views */
		// init OpaSeekBar
		SeekBar opaSbFlash = (SeekBar) findViewById(R.id.opaSbFlash);
		final TextView title = (TextView) findViewById(R.id.opaTitleFlash);
		// Default step 0 shows "0%"; the preview color comes from the stored string, or overlay30
		// of the current palette when none is stored.
		int progress = prefs.getInt("opaValFlash", 0);
		opaSbFlash.setProgress(progress);
		title.setText(getText(R.string.opacity).toString() + " " + progress*10 + "%");
		selectedLayout = (LinearLayout) findViewById(R.id.flashSelectedLayout);
		selectedLayout.setBackgroundColor(Color.parseColor(prefs.getString("opacityFlash", FlashActivity.overlay30)));
		// OnSeekBarChangeListener
		opaSbFlash.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each progress change is saved and turned into a color at once, so the preview
				// follows the thumb; onStopTrackingTouch repeats the same steps for the final
				// value.
				String newVal = getText(R.string.opacity).toString() + " " + progress*10 + "%";
				title.setText(newVal);

				// save the value in shared preferences
				editor.putInt("opaValFlash", seekBar.getProgress());
				editor.commit();
				// Must come after the commit above, because saveOpacityPref reads opaValFlash back
				// from prefs.
				saveOpacityPref();
				selectedLayout.setBackgroundColor(Color.parseColor(prefs.getString("opacityFlash", FlashActivity.overlay30)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// save the value in shared preferences
				editor.putInt("opaValFlash", seekBar.getProgress());
				editor.commit();
				saveOpacityPref();
				selectedLayout.setBackgroundColor(Color.parseColor(prefs.getString("opacityFlash", FlashActivity.overlay30)));
			}
		});

		setupFlashOptions();
	}

	/*
	 * Saves the opacity of the flashlight widget in shared preferences.
	 */
	private void saveOpacityPref() {
		String newOpacity = null;

		// Picks the palette first, since the switch below reads these fields: flashBgBlack true,
		// the default, gives black, and false gives white.
		if (prefs.getBoolean("flashBgBlack", true)) { // black BG
			FlashActivity.overlayTransparent = "#00000000";
			FlashActivity.overlay10 = "#1A000000";
			FlashActivity.overlay20 = "#33000000";
			FlashActivity.overlay30 = "#4D000000";
			FlashActivity.overlay40 = "#66000000";
			FlashActivity.overlay50 = "#80000000";
			FlashActivity.overlay60 = "#99000000";
			FlashActivity.overlay70 = "#B3000000";
			FlashActivity.overlay80 = "#CC000000";
			FlashActivity.overlay90 = "#E6000000";
			FlashActivity.overlayOpaque = "#FF000000";
		} else { // white BG
			FlashActivity.overlayTransparent = "#00FFFFFF";
			FlashActivity.overlay10 = "#1AFFFFFF";
			FlashActivity.overlay20 = "#33FFFFFF";
			FlashActivity.overlay30 = "#4DFFFFFF";
			FlashActivity.overlay40 = "#66FFFFFF";
			FlashActivity.overlay50 = "#80FFFFFF";
			FlashActivity.overlay60 = "#99FFFFFF";
			FlashActivity.overlay70 = "#B3FFFFFF";
			FlashActivity.overlay80 = "#CCFFFFFF";
			FlashActivity.overlay90 = "#E6FFFFFF";
			FlashActivity.overlayOpaque = "#FFFFFFFF";
		}
		
		// Maps step n to the overlay with n*10% alpha, e.g. 7 gives overlay70; a missing value or
		// one outside 0 to 10 falls through to overlay30.
		switch(prefs.getInt("opaValFlash", 3)) {
			case 0:
				newOpacity = FlashActivity.overlayTransparent;
				break;
			case 1:
				newOpacity = FlashActivity.overlay10;
				break;
			case 2:
				newOpacity = FlashActivity.overlay20;
				break;
			case 4:
				newOpacity = FlashActivity.overlay40;
				break;
			case 5:
				newOpacity = FlashActivity.overlay50;
				break;
			case 6:
				newOpacity = FlashActivity.overlay60;
				break;
			case 7:
				newOpacity = FlashActivity.overlay70;
				break;
			case 8:
				newOpacity = FlashActivity.overlay80;
				break;
			case 9:
				newOpacity = FlashActivity.overlay90;
				break;
			case 10:
				newOpacity = FlashActivity.overlayOpaque;
				break;
			case 3:
			default:
				newOpacity = FlashActivity.overlay30;
				break;
		}
		
		// save the new opacity in shared preferences
		editor.putString("opacityFlash", newOpacity);
		// Stores the color string itself, which every repaint in this class parses back with
		// Color.parseColor.
		editor.commit();
	}

	private void setupFlashOptions() {
		/* Flashlight flash duration views */
		// init the button selection views for flash duration
		RadioButton flash2 = (RadioButton) findViewById(R.id.flash2);
		RadioButton flash5 = (RadioButton) findViewById(R.id.flash5);
		RadioButton flash10 = (RadioButton) findViewById(R.id.flash10);
		RadioButton flash30 = (RadioButton) findViewById(R.id.flash30);
		RadioButton flashForever = (RadioButton) findViewById(R.id.flashForever);
		// OnClickListeners
		flash2.setOnClickListener(l -> {
			// Durations are stored as numbers; 0 is what the forever button stores, and 2 is the
			// default when nothing is stored.
			editor.putInt("flashDuration", 2);
			editor.commit();
		});
		flash5.setOnClickListener(l -> {
			editor.putInt("flashDuration", 5);
			editor.commit();
		});
		flash10.setOnClickListener(l -> {
			editor.putInt("flashDuration", 10);
			editor.commit();
		});
		flash30.setOnClickListener(l -> {
			editor.putInt("flashDuration", 30);
			editor.commit();
		});
		flashForever.setOnClickListener(l -> {
			editor.putInt("flashDuration", 0);
			editor.commit();
		});
		// mark selected value as checked
		int selectedFlashDuration = prefs.getInt("flashDuration", 2);
		// Values other than 2, 5, 10, 30 and 0 leave every duration button unchecked.
		if (selectedFlashDuration == 2)
			flash2.setChecked(true);
		else if (selectedFlashDuration == 5)
			flash5.setChecked(true);
		else if (selectedFlashDuration == 10) 
			flash10.setChecked(true);
		else if (selectedFlashDuration == 30) 
			flash30.setChecked(true);
		else if (selectedFlashDuration == 0) 
			flashForever.setChecked(true);

		/* flashlight picture views */
		// init button selection views
		Button flashButton1 = (Button) findViewById(R.id.flashButton1);
		Button flashButton2 = (Button) findViewById(R.id.flashButton2);
		Button flashButton3 = (Button) findViewById(R.id.flashButton3);
		Button flashButton4 = (Button) findViewById(R.id.flashButton4);
		final Button flashButtonSelection = (Button) findViewById(R.id.flashButtonSelection);
		// show the saved opacity and mark the selected picture
		selectedLayout.setBackgroundColor(Color.parseColor(prefs.getString("opacityFlash", FlashActivity.overlay30)));
		// Picture 4 is shown as text on a transparent background instead of a drawable; 1 and 2
		// pick their preview images, and any other value, 3 included, falls to simple2_prev.
		int selectedFlashPic = prefs.getInt("flashPic", 1);
		if (selectedFlashPic == 4) {
			flashButtonSelection.setBackgroundColor(Color.TRANSPARENT);
			String selectionText = getText(R.string.asciiFlashPrev).toString();
			flashButtonSelection.setText(selectionText);
		} else {
			int buttonDrawable = R.drawable.bulb_prev;
			if (selectedFlashPic == 1)
				 buttonDrawable = R.drawable.bulb_prev;
			else if (selectedFlashPic == 2)
				 buttonDrawable = R.drawable.simple1_prev;
			else
				 buttonDrawable = R.drawable.simple2_prev;
			flashButtonSelection.setBackgroundResource(buttonDrawable);
		}
		// set OnClickListeners
		flashButton1.setOnClickListener(l -> {
			// Picture 1 alone sets flashBgBlack false, switching to the white palette; the commit
			// must land before saveOpacityPref, which reads that flag, and the preview then
			// repaints from the string it stored. Pictures 2 to 4 set the black palette the same
			// way.
			flashButtonSelection.setBackgroundResource(R.drawable.bulb_prev);
			// Clears the text left by picture 4, whose preview is text.
			flashButtonSelection.setText("");
			editor.putInt("flashPic", 1);
			editor.putBoolean("flashBgBlack", false);
			editor.commit();
			saveOpacityPref();
			selectedLayout.setBackgroundColor(Color.parseColor(prefs.getString("opacityFlash", FlashActivity.overlay30)));
		});
		flashButton2.setOnClickListener(l -> {
			flashButtonSelection.setBackgroundResource(R.drawable.simple1_prev);
			flashButtonSelection.setText("");
			editor.putInt("flashPic", 2);
			editor.putBoolean("flashBgBlack", true);
			editor.commit();
			saveOpacityPref();
			selectedLayout.setBackgroundColor(Color.parseColor(prefs.getString("opacityFlash", FlashActivity.overlay30)));
		});
		flashButton3.setOnClickListener(l -> {
			flashButtonSelection.setBackgroundResource(R.drawable.simple2_prev);
			flashButtonSelection.setText("");
			editor.putInt("flashPic", 3);
			editor.putBoolean("flashBgBlack", true);
			editor.commit();
			saveOpacityPref();
			selectedLayout.setBackgroundColor(Color.parseColor(prefs.getString("opacityFlash", FlashActivity.overlay30)));
		});
		flashButton4.setOnClickListener(l -> {
			flashButtonSelection.setBackgroundColor(Color.TRANSPARENT);
			String selectionText = getText(R.string.asciiFlashPrev).toString();
			flashButtonSelection.setText(selectionText);
			editor.putInt("flashPic", 4);
			editor.putBoolean("flashBgBlack", true);
			editor.commit();
			saveOpacityPref();
			selectedLayout.setBackgroundColor(Color.parseColor(prefs.getString("opacityFlash", FlashActivity.overlay30)));
		});
	}
}
