package app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.taldavo.asciisystemwidgetsplusplus.R;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DebugLog {

	/**
	 * Debug logging hook; currently does nothing.
	 * @param message: inserted message.
	 */
	public static void logMessage(final String message) {
	}
	
	/**
	 * Formats a byte count with a unit (B, kB, MB, GB) in the device language.
	 * The base (1000 or 1024) comes from the "conversion1000" preference.
	 * @param shortFormat: true to get short format, false to get extended format.
	 * @return The formated file size.
	 * */
	public static String formatFileSize(final Context context, final long size, final boolean shortFormat) {
		
		double divisor;

		// The base is read from the default preferences file, unlike PrefsHelper's "APP_PREFS";
		// missing means 1000.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("conversion1000", true)) {
			divisor = 1000;
		} else {
			divisor = 1024;
		}
		
		
		double doubleSize = size;
		String unitIndicator = "B";
		
		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());// get default language format
		
		// Each step divides once more, and GB is the largest unit, so larger values print as many
		// GB, e.g. 5,000,000,000,000 bytes at base 1000 gives "5000GB".
		if (doubleSize >= divisor) {
			unitIndicator = "kB";
			
			doubleSize /= divisor;
			if (doubleSize >= divisor) {
				unitIndicator = "MB";
				
				doubleSize /= divisor;
				if (doubleSize >= divisor) {
					unitIndicator = "GB";
					
					doubleSize /= divisor;
					
				}
			}
		}
		
		if (shortFormat) {format.setMaximumFractionDigits(1);}			// set short format
		else {format.setMaximumFractionDigits(2);}					// set extended format
		
		// The unit follows with no space, e.g. 1536 at base 1024 gives "1.5kB".
		return format.format(doubleSize) + unitIndicator;
	}
	
	
	
	/**
	 * Formats a duration as days, hours, minutes and optionally seconds.
	 * @param showSeconds: true to also show seconds.
	 * @param extendHours: true to count the days into the hours.
	 * @param onlyHours: true to show the total hours only.
	 * @return The formated duration, or an empty String for negative durations.
	 * */
	public static String formatDuration(final Context context, final long milliseconds,
					final boolean showSeconds,
					final boolean extendHours,
					final boolean onlyHours) {
		
		
		if (milliseconds < 0) {return "";}
		
		long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
		// Hours, minutes and seconds are remainders within the next larger unit; 90,061,000 ms is
		// 1 day, 1 h, 1 min, 1 s.
		long hours = TimeUnit.MILLISECONDS.toHours(milliseconds) % 24;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
		
		if (extendHours) {
			
			// Days are folded into hours, so 1 day 2 h becomes 26 h and the day part is dropped
			// from every format below.
			hours += days*24;
			days = 0;
		}
		
		if (onlyHours) {
			// Days are zeroed when extendHours is set, so adding days*24 here gives total hours
			// either way.
			return String.format("%d" + context.getText(R.string.hoursShort), hours+days*24);
		}
		else if (showSeconds) {
			
			boolean addZeroSign = (seconds < 10);		// pad single-digit seconds with a leading zero
			
			if (days == 0 && hours == 0 && minutes == 0) {
				return String.format("%d" + context.getText(R.string.secondsShort), seconds);
			}
			else if (days == 0 && hours == 0) {
				// Only seconds get a leading zero; minutes and hours are printed unpadded after
				// the first unit.
				return String.format("%d" + context.getText(R.string.minutesShort) + (addZeroSign ? " 0" : " ") + "%d" + context.getText(R.string.secondsShort), minutes, seconds);
			}
			else if (days == 0) {
				return String.format("%d" + context.getText(R.string.hoursShort) + " %d" + context.getText(R.string.minutesShort) + (addZeroSign ? " 0" : " ") + "%d" + context.getText(R.string.secondsShort), hours, minutes, seconds);
			}
			return String.format("%d" + context.getText(R.string.daysShort) + " %d" + context.getText(R.string.hoursShort) + " %d" + context.getText(R.string.minutesShort) + (addZeroSign ? " 0" : " ") + "%d" + context.getText(R.string.secondsShort), days, hours, minutes, seconds);
		}
		else {
			// Without seconds, durations under a minute print as "0" plus the minutes suffix.
			if (days == 0 && hours == 0) {
				return String.format("%d" + context.getText(R.string.minutesShort), minutes);
			}
			else if (days == 0) {
				return String.format("%d" + context.getText(R.string.hoursShort) + " %d" + context.getText(R.string.minutesShort), hours, minutes);
			}
			return String.format("%d" + context.getText(R.string.daysShort) + " %d" + context.getText(R.string.hoursShort) + " %d" + context.getText(R.string.minutesShort), days, hours, minutes);
		}
	}
	
	/**
	 * Converts the milliseconds into a formatted String
	 * @param context: The context
	 * @param msecTime: The time to format in milliseconds UTC
	 * @param showSeconds: true to get HH:MM:SS, false to get HH:MM.
	 * @param showMillis: true to get HH:MM:SS:MS, false to get HH:MM.
	 * @return Returns a formatted String H:M in selected language
	 */
	public static String formatTime(final Context context, final long msecTime,
					final boolean showSeconds,
					final boolean showMillis) {
		
		int hour = 0;
		int minute = 0;
		int second = 0;
		int msecond = 0;
		boolean is24h = DateFormat.is24HourFormat(context);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(msecTime);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		msecond = calendar.get(Calendar.MILLISECOND);
		
		
		boolean pm = false;
		if (!is24h) {
			
			// 12-hour clock: 0 becomes 12 am and 12 becomes 12 pm, e.g. 13:05 shows as "01:05 pm".
			if (hour >= 12) {
				pm = true;
				hour-=12;
			}
			else {pm = false;}
			if (hour == 0) {hour = 12;}
		}
		
		String hourString = (hour < 10 ? "0" : "") + hour;
		String minuteString = (minute < 10 ? "0" : "") + minute;
		String secondString = (second < 10 ? "0" : "") + second;
		// Milliseconds are padded to three digits, e.g. 7 becomes "007".
		String msecondString = (msecond < 10 ? "00" : (msecond < 100 ? "0" : "")) + msecond;
		
		return hourString + ":" + minuteString + (showSeconds ? ":" + secondString : "") + (showMillis ? ":" + msecondString : "") + (is24h ? "" : (pm ? " pm" : " am"));
	}
	
	
	/**
	 * Converts the milliseconds into a formatted String
	 * @param context: The context
	 * @param msecTime: The time to format in milliseconds UTC
	 * @return Returns a formatted String. Always on long-format HOUR_MINUTE
	 */
	public static String formatClock(final Context context, final long msecTime) {
		
		int hour = 0;
		int minute = 0;
		boolean is24h = DateFormat.is24HourFormat(context);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(msecTime);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		
		boolean pm = false;
		if (!is24h) {
			
			if (hour >= 12) {
				pm = true;
				hour-=12;
			}
			else {pm = false;}
			if (hour == 0) {hour = 12;}
		}
		
		String hourString = (hour < 10 ? "0" : "") + hour;
		String minuteString = (minute < 10 ? "0" : "") + minute;
		
		return hourString + ":" + minuteString + (is24h ? "" : (pm ? " pm" : " am"));
	}
	
	/**
	 * Creates a monospace toast.
	 * @param message: inserted message.
	 * @param length: duration of the toast or with Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 * @return The toast in monospace font
	 */
	
	public static Toast makeMonospaceToast(final Context context, final String message, final int length) {
		
		Toast toast = Toast.makeText(context, message, length);
		
		toast.setGravity(Gravity.CENTER, 0, 100);
		try {
			
			// Relies on the default toast view being a LinearLayout with the text first; any other
			// layout, or a null view, is caught and the toast is returned unstyled.
			LinearLayout mLayout = (LinearLayout) toast.getView();
			TextView mTextView = (TextView) mLayout.getChildAt(0);
			mTextView.setTypeface(Typeface.MONOSPACE);
			mTextView.setTextSize(DebugLog.isTablet(context) ? 24 : 14);
		}
		catch (Exception e) {
			
		}
		return toast;
	}
	
	
	
	/**
	 * Shows a short-monospace-Dialog.
	 * @param message: inserted message.
	 */
	public static void showMonospaceDialog(final Context context, String message) {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});
		
		AlertDialog alert = builder.create();
		// The message view exists only after show(), so the font is set afterwards.
		alert.show();
		
		TextView textview = (TextView) alert.findViewById(android.R.id.message);
		textview.setTypeface(Typeface.MONOSPACE);
		textview.setTextSize(DebugLog.isTablet(context) ? 24 : 14);
	}
	
	
	/**
	 * Gets a black/white semi-transparent Hex Color String: black for white text, white otherwise.
	 * @param opacity: opacity step 0-10
	 * @return The color according to the theme and the opacity
	 */
	public static String getBackgroundColor(Boolean whiteText, int opacity) {
		
		String color = "#33000000";
		
		// Unknown opacity steps keep "#33000000" for white text but become "#4DFFFFFF" otherwise.
		if (whiteText) {
			switch (opacity) {
				// The alpha byte rises by about a tenth of 255 per step, e.g. step 5 is 0x80,
				// roughly 50%.
				case 0: color = "#00000000"; break;
				case 1: color = "#1A000000"; break;
				case 2: color = "#33000000"; break;
				case 3: color = "#4D000000"; break;
				case 4: color = "#66000000"; break;
				case 5: color = "#80000000"; break;
				case 6: color = "#99000000"; break;
				case 7: color = "#B3000000"; break;
				case 8: color = "#CC000000"; break;
				case 9: color = "#E6000000"; break;
				case 10: color = "#FF000000"; break;
				default: break;
			}
		}
		else {
			switch (opacity) {
				case 0: color = "#00FFFFFF"; break;
				case 1: color = "#1AFFFFFF"; break;
				case 2: color = "#33FFFFFF"; break;
				case 3: color = "#4DFFFFFF"; break;
				case 4: color = "#66FFFFFF"; break;
				case 5: color = "#80FFFFFF"; break;
				case 6: color = "#99FFFFFF"; break;
				case 7: color = "#B3FFFFFF"; break;
				case 8: color = "#CCFFFFFF"; break;
				case 9: color = "#E6FFFFFF"; break;
				case 10: color = "#FFFFFFFF"; break;
				default: color = "#4DFFFFFF"; break;
			}
		}
		
		return color;
	}
	
	/**
	 * Checks if there is an SD-Card and if it is removable
	 * @return true if there is a removable SD-Card and false if there is a not-removable SD-Card or no removable SD-Card.
	 */
	
	public static boolean isSdCardRemovable() {
		String state = Environment.getExternalStorageState();
		
		// Without mounted external storage this reports false rather than asking about
		// removability.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			
			return Environment.isExternalStorageRemovable();
		}
		return false;
	}
	
	
	/**
	 * Checks if it is tablet
	 * @param context: The context
	 * @return true if is tablet
	 */
	public static boolean isTablet(final Context context) {
		
		boolean result = false;
		if (context != null) {
			
			try {
				
				boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
				boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
				
				if (xlarge || large) {
					
					result = true;
				}
			}
			catch (Exception e) {
			}
		}
		return result;
	}
	
	
	
	/**
	 * Gets a abbreviated Weekday
	 * @param context: Needed for Weekday names
	 * @param utcTime in milliseconds
	 * @return The abbreviated weekday
	 */
	public static String getWeekdayAbbreviation(final Context context, final Long utcTime) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(utcTime);
		
		// the full German date contains the weekday name
		java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, Locale.GERMAN);
		String dayname = format.format(calendar.getTime());
		
		if (dayname.toLowerCase().contains("montag")) {
			return context.getString(R.string.mo);
		}
		else if (dayname.toLowerCase().contains("dienstag")) {
			return context.getString(R.string.tu);
		}
		else if (dayname.toLowerCase().contains("mittwoch")) {
			return context.getString(R.string.we);
		}
		else if (dayname.toLowerCase().contains("donnerstag")) {
			return context.getString(R.string.th);
		}
		else if (dayname.toLowerCase().contains("freitag")) {
			return context.getString(R.string.fr);
		}
		else if (dayname.toLowerCase().contains("samstag")) {
			return context.getString(R.string.sa);
		}
		else if (dayname.toLowerCase().contains("sonntag")) {
			return context.getString(R.string.su);
		}
		else {
			// When no German day name is found, the first two characters of the formatted date are
			// used.
			return format.format(calendar.getTime()).substring(0, 2);
		}
	}
}
