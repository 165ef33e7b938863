package ru.jalnezo.simedpatientcommon;

import android.content.Context;

public class DataPathDefault {
    /** The clinic this app serves, from res/values (clinic_id). */
    public static int clinicIdLoadFromXml(Context context) {
        return context.getResources().getInteger(R.integer.clinic_id);
    }
}
