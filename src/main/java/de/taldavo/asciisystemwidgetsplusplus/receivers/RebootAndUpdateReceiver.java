/*
 * Calls MainActivity.scheduleUpdateDefault for every broadcast it receives and ignores the
 * intent's action and extras, so all deliveries have the same effect.
 */
package de.taldavo.asciisystemwidgetsplusplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;

public class RebootAndUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.scheduleUpdateDefault(context);
    }

}
