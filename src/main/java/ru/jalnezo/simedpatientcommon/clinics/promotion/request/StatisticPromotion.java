/*
 * Reports that a promotion was shown by sending clinicId and promotionId to
 * statistics/promotionShow on a new thread. Nothing is returned, and any exception is only logged.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.core.network.Api;

/** Tells the server that a promotion was opened; failures are only logged. */
public class StatisticPromotion {
    private final Context context;

    public StatisticPromotion(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startHttpPromotionShow(Context context, int clinicId, int promotionId) {
        // Built before the thread starts, then read only by it.
        Map<String, Integer> body = new HashMap<>();
        body.put("clinicId", clinicId);
        body.put("promotionId", promotionId);
        new Thread(() -> {
            try {
                Api.bytes(this.context, "statistics/promotionShow", body);
            } catch (Exception e) {
                Log.e("StatisticPromotion", e.toString());
            }
        }).start();
    }
}
