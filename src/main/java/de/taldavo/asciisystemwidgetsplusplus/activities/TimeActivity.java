/*
 * Builds the settings screen for the time widget and saves each choice to the default
 * SharedPreferences the moment the control is used, committing right away. onResume cancels widget
 * updates through MainActivity and onPause schedules them again, so no updates run while settings
 * are being edited. Every resume re-reads the stored values and re-attaches all listeners in
 * setupViews. Text sizes depend on whether DebugLog reports a tablet. Widget position is stored as
 * a horizontal flag, a vertical flag and a row-major index from 0 to 8, and that index drives
 * which of the nine position buttons is checked.
 */
package de.taldavo.asciisystemwidgetsplusplus.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class TimeActivity extends Activity {
    /**
     * The editor is created once in onCreate and shared by every listener. Each listener commits
     * its own change, so the preference is written before the handler returns.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Set on each resume. When true, every text size option stores a value 2 higher, so small is
     * 14 instead of 12 and extra large is 20 instead of 18.
     */
    boolean largeScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Schedules the updates again that onResume cancelled, so the widget picks up the edited
        // settings once this screen leaves the foreground.
        MainActivity.scheduleUpdateDefault(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Updates stay off while this screen is visible and resume in onPause.
        MainActivity.cancelUpdates(this);

        // Must be set before setupViews, because the size values written and matched there depend
        // on it.
        largeScale = DebugLog.isTablet(this);

        setupViews();
    }


    /**
     * Reads every stored setting into its control and installs a listener that writes the new
     * value back. Each call replaces the listeners set by the previous resume, because the
     * setOn...Listener methods keep a single listener.
     */
    private void setupViews() {
        // Opacity
        final SeekBar opaSb = (SeekBar)findViewById(R.id.opaSbTime);
        final TextView opaTv = (TextView)findViewById(R.id.opaTitleTime);
        // Progress is stored in tens of percent. The default 3 reads as "30%", and a stored 7 sets
        // the bar to 7 and the label to "70%".
        int tmpProgress = prefs.getInt("opaValTime",3);
        opaSb.setProgress(tmpProgress);
        opaTv.setText(getText(R.string.opacity).toString() + " " + tmpProgress*10 + "%");
        SeekBar.OnSeekBarChangeListener opaSbListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb while it is dragged, but the value is stored only in
                // onStopTrackingTouch, so one drag produces one write.
                String newTitle = getText(R.string.opacity).toString() + " " + progress*10 + "%";
                opaTv.setText(newTitle);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefsEditor.putInt("opaValTime", opaSb.getProgress());
                prefsEditor.commit();
            }
        };
        opaSb.setOnSeekBarChangeListener(opaSbListener);

        // Textsize
        RadioButton smallText = (RadioButton)findViewById(R.id.smallTextTime);
        RadioButton mediumText = (RadioButton)findViewById(R.id.mediumTextTime);
        RadioButton largeText = (RadioButton)findViewById(R.id.largeTextTime);
        RadioButton extraLargeText = (RadioButton)findViewById(R.id.extraLargeTextTime);
        // Each size button stores the value for its size on the current scale. The same four
        // choices therefore map to 12/14/16/18 on a phone and to 14/16/18/20 on a tablet.
        smallText.setOnClickListener(v -> {
            prefsEditor.putInt("textSizeTime", largeScale ? 14 : 12);
            prefsEditor.commit();
        });
        mediumText.setOnClickListener(v -> {
            prefsEditor.putInt("textSizeTime", largeScale ? 16 : 14);
            prefsEditor.commit();
        });
        largeText.setOnClickListener(v -> {
            prefsEditor.putInt("textSizeTime", largeScale ? 18 : 16);
            prefsEditor.commit();
        });
        extraLargeText.setOnClickListener(v -> {
            prefsEditor.putInt("textSizeTime", largeScale ? 20 : 18);
            prefsEditor.commit();
        });

        // The default is the medium value for the current scale. A stored value that fits no
        // option on this scale checks nothing; for example, 20 saved on a tablet and read with
        // largeScale false matches none of 12, 14, 16 or 18.
        int textSize = prefs.getInt("textSizeTime", largeScale ? 16 : 14);
        if(textSize == (largeScale ? 14 : 12)) {
            smallText.setChecked(true);
        } else if(textSize == (largeScale ? 16 : 14)) {
            mediumText.setChecked(true);
        } else if(textSize == (largeScale ? 18 : 16)) {
            largeText.setChecked(true);
        } else if(textSize == (largeScale ? 20 : 18)) {
            extraLargeText.setChecked(true);
        }

        // Gravity
        RadioButton topLeft = (RadioButton)findViewById(R.id.topLeftTime);
        RadioButton topCenter = (RadioButton)findViewById(R.id.topCenterTime);
        RadioButton topRight = (RadioButton)findViewById(R.id.topRightTime);
        RadioButton centerLeft = (RadioButton)findViewById(R.id.centerLeftTime);
        RadioButton center = (RadioButton)findViewById(R.id.centerTime);
        RadioButton centerRight = (RadioButton)findViewById(R.id.centerRightTime);
        RadioButton bottomLeft = (RadioButton)findViewById(R.id.bottomLeftTime);
        RadioButton bottomCenter = (RadioButton)findViewById(R.id.bottomCenterTime);
        RadioButton bottomRight = (RadioButton)findViewById(R.id.bottomRightTime);

        // The default index 4 is the centre. selectGravityButton checks one button and unchecks
        // the other eight by hand, which is how only one of the nine stays selected.
        selectGravityButton(prefs.getInt("gravityNumberTime", 4));

        // Every position button writes three keys: the horizontal Gravity flag, the vertical
        // Gravity flag and an index equal to row*3+column. For example, bottom-centre is 2*3+1 =
        // 7. The index must match the button's place in selectGravityButton's list.
        topLeft.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.LEFT);
            prefsEditor.putInt("gravityYTime", Gravity.TOP);
            prefsEditor.putInt("gravityNumberTime", 0);
            prefsEditor.commit();
            selectGravityButton(0);
        });
        topCenter.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.CENTER);
            prefsEditor.putInt("gravityYTime", Gravity.TOP);
            prefsEditor.putInt("gravityNumberTime", 1);
            prefsEditor.commit();
            selectGravityButton(1);
        });
        topRight.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.RIGHT);
            prefsEditor.putInt("gravityYTime", Gravity.TOP);
            prefsEditor.putInt("gravityNumberTime", 2);
            prefsEditor.commit();
            selectGravityButton(2);
        });
        centerLeft.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.LEFT);
            prefsEditor.putInt("gravityYTime", Gravity.CENTER);
            prefsEditor.putInt("gravityNumberTime", 3);
            prefsEditor.commit();
            selectGravityButton(3);
        });
        center.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.CENTER);
            prefsEditor.putInt("gravityYTime", Gravity.CENTER);
            prefsEditor.putInt("gravityNumberTime", 4);
            prefsEditor.commit();
            selectGravityButton(4);
        });
        centerRight.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.RIGHT);
            prefsEditor.putInt("gravityYTime", Gravity.CENTER);
            prefsEditor.putInt("gravityNumberTime", 5);
            prefsEditor.commit();
            selectGravityButton(5);
        });
        bottomLeft.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.LEFT);
            prefsEditor.putInt("gravityYTime", Gravity.BOTTOM);
            prefsEditor.putInt("gravityNumberTime", 6);
            prefsEditor.commit();
            selectGravityButton(6);
        });
        bottomCenter.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.CENTER);
            prefsEditor.putInt("gravityYTime", Gravity.BOTTOM);
            prefsEditor.putInt("gravityNumberTime", 7);
            prefsEditor.commit();
            selectGravityButton(7);
        });
        bottomRight.setOnClickListener(v -> {
            prefsEditor.putInt("gravityXTime", Gravity.RIGHT);
            prefsEditor.putInt("gravityYTime", Gravity.BOTTOM);
            prefsEditor.putInt("gravityNumberTime", 8);
            prefsEditor.commit();
            selectGravityButton(8);
        });

        // A click has already toggled the box when the listener runs, so isChecked() gives the new
        // state. Date and uptime default to shown and seconds to hidden.
        final CheckBox showDate = (CheckBox)findViewById(R.id.showDate);
        showDate.setChecked(prefs.getBoolean("showDateTime", true));
        showDate.setOnClickListener(v -> {
            prefsEditor.putBoolean("showDateTime", showDate.isChecked());
            prefsEditor.commit();
        });

        final CheckBox cbUptime = (CheckBox)findViewById(R.id.showUptimeTime);
        cbUptime.setChecked(prefs.getBoolean("showUptimeTime", true));
        cbUptime.setOnClickListener(v -> {
            prefsEditor.putBoolean("showUptimeTime", cbUptime.isChecked());
            prefsEditor.commit();
        });
        final CheckBox showSeconds = (CheckBox)findViewById(R.id.showSecondsTime);
        showSeconds.setChecked(prefs.getBoolean("showSecondsTime", false));
        showSeconds.setOnClickListener(v -> {
            prefsEditor.putBoolean("showSecondsTime", showSeconds.isChecked());
            prefsEditor.commit();
        });

        final RadioButton tapOnClockClock = (RadioButton)findViewById(R.id.startClockAppClock);
        final RadioButton tapNextAlarmClock = (RadioButton)findViewById(R.id.showNextAlarmClock);
        final RadioButton tapStartRadioClock = (RadioButton)findViewById(R.id.startRadioClock);
        final RadioButton tapStartRadioPlusClock = (RadioButton)findViewById(R.id.startRadioPlusClock);
        // Two explicit actions that other apps may handle. resolveActivity returning non-null
        // means some activity accepts the action, and the result is used only to show or hide the
        // matching tap option.
        Intent benclockInt = new Intent("de.taldavo.benradioclock.intent.action.alarmlist_new");
        Intent benclockPlusInt = new Intent("de.taldavo.benclockradioplusplus.intent.action.alarmlist_new");
        boolean isBenClockInstalled = benclockInt.resolveActivity(getPackageManager()) != null;
        boolean isBenClockPlusInstalled = benclockPlusInt.resolveActivity(getPackageManager()) != null;

        // The next-alarm option appears only on API 21 and later.
        tapNextAlarmClock.setVisibility(android.os.Build.VERSION.SDK_INT >= 21 ? View.VISIBLE : View.GONE);
        tapStartRadioClock.setVisibility(isBenClockInstalled ? View.VISIBLE : View.GONE);
        tapStartRadioPlusClock.setVisibility(isBenClockPlusInstalled ? View.VISIBLE : View.GONE);

        // Each tap option is checked only when the stored string equals its own value, with
        // "nextAlarm" as the default. A stored value that belongs to a hidden option stays checked
        // on that hidden button.
        tapOnClockClock.setChecked( prefs.getString("clockTapActionClock", "nextAlarm").equals("clockApp"));
        tapNextAlarmClock.setChecked( prefs.getString("clockTapActionClock", "nextAlarm").equals("nextAlarm"));
        tapStartRadioClock.setChecked( prefs.getString("clockTapActionClock", "nextAlarm").equals("startRadio"));
        tapStartRadioPlusClock.setChecked( prefs.getString("clockTapActionClock", "nextAlarm").equals("startRadioPlus"));

        // Each listener stores the same string that the checks above compare against, so a choice
        // survives the next resume.
        tapOnClockClock.setOnClickListener(v -> {
            prefsEditor.putString("clockTapActionClock", "clockApp");
            prefsEditor.commit();
        });
        tapNextAlarmClock.setOnClickListener(v -> {
            prefsEditor.putString("clockTapActionClock", "nextAlarm");
            prefsEditor.commit();
        });
        tapStartRadioClock.setOnClickListener(v -> {
            prefsEditor.putString("clockTapActionClock", "startRadio");
            prefsEditor.commit();
        });
        tapStartRadioPlusClock.setOnClickListener(v -> {
            prefsEditor.putString("clockTapActionClock", "startRadioPlus");
            prefsEditor.commit();
        });
    }


    /**
     * Looks up the nine position buttons, orders them row by row from top-left (0) to bottom-right
     * (8), checks the one whose index equals gravityNumber and unchecks the rest. A value outside
     * 0 to 8 leaves all nine unchecked.
     */
    private void selectGravityButton(int gravityNumber) {
        RadioButton topLeft = (RadioButton)findViewById(R.id.topLeftTime);
        RadioButton topCenter = (RadioButton)findViewById(R.id.topCenterTime);
        RadioButton topRight = (RadioButton)findViewById(R.id.topRightTime);
        RadioButton centerLeft = (RadioButton)findViewById(R.id.centerLeftTime);
        RadioButton center = (RadioButton)findViewById(R.id.centerTime);
        RadioButton centerRight = (RadioButton)findViewById(R.id.centerRightTime);
        RadioButton bottomLeft = (RadioButton)findViewById(R.id.bottomLeftTime);
        RadioButton bottomCenter = (RadioButton)findViewById(R.id.bottomCenterTime);
        RadioButton bottomRight = (RadioButton)findViewById(R.id.bottomRightTime);
        ArrayList<RadioButton> arrayList = new ArrayList<RadioButton>();
        arrayList.add(topLeft);
        arrayList.add(topCenter);
        arrayList.add(topRight);
        arrayList.add(centerLeft);
        arrayList.add(center);
        arrayList.add(centerRight);
        arrayList.add(bottomLeft);
        arrayList.add(bottomCenter);
        arrayList.add(bottomRight);

        for(int i = 0; i < 9; i++) {
            RadioButton tmpButt = arrayList.get(i);
            if(i == gravityNumber) {
                tmpButt.setChecked(true);
            } else {
                tmpButt.setChecked(false);
            }
        }
    }
}
