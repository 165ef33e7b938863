package ru.jalnezo.simedpatientcommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

public class ToastMaster {
    /** Logs the message; debuggable builds also show it as a toast. */
    public static void Debug(Context context, String message) {
        Log.d("ToastMaster", message);
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
