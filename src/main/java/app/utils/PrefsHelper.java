package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *Static class for quick shared preferences access
 */
public final class PrefsHelper {

	/**
	 * Writes a Object To Shared Preferences
	 * @return Returns true if successful and false if failed
	 */
	public static final boolean putPreference(Context context, String key, Object value) {
		
		// A null value is never written and reports failure, so an existing entry for the key
		// stays untouched.
		if (value == null) {return false;}
		
		try {
			
			SharedPreferences.Editor prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit();
			
			// Only Integer, Long, Float, String and Boolean are stored; any other type still
			// applies an empty edit and returns true.
			if (value instanceof Integer) {
				prefs.putInt(key, (int) value);
				
			}
			else if (value instanceof Long) {
				prefs.putLong(key, (long) value);
				
			}
			else if (value instanceof Float) {
				prefs.putFloat(key, (float) value);
				
			}
			else if (value instanceof String) {
				prefs.putString(key, (String) value);
				
			}
			else if (value instanceof Boolean) {
				prefs.putBoolean(key, (boolean) value);
				
			}
			
			// apply() commits asynchronously, so true means the edit was queued, not that it
			// reached disk.
			prefs.apply();
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Reads a Object From Shared Preferences, typed like the default value
	 * @return Returns the stored value, or null if the default value's type is not supported
	 */
	public final static Object getPreference(Context context, String key, Object defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		Object object = null;
		
		// The default's runtime type picks the getter; reading a key stored under another type
		// throws ClassCastException.
		if (defaultValue instanceof Integer) {
			object = prefs.getInt(key, (int) defaultValue);
		}
		else if (defaultValue instanceof Long) {
			object = prefs.getLong(key, (long) defaultValue);
			
		}
		else if (defaultValue instanceof Float) {
			object = prefs.getFloat(key, (float) defaultValue);
			
		}
		else if (defaultValue instanceof String) {
			object = prefs.getString(key, (String) defaultValue);
			
		}
		else if (defaultValue instanceof Boolean) {
			object = prefs.getBoolean(key, (boolean) defaultValue);
			
		}
		
		// Stays null when the default is null or an unsupported type.
		return object;
		
	}
}
