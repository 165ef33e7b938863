/*
 * Loads the promotions list once per execute call. onPreExecute runs on the caller's thread.
 * doInBackground and the Api call run on a new thread, and the response or exception is posted to
 * the main looper.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequestResponse;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.Api;

/** Requests the promotions list on a background thread; the result comes on the main thread. */
public class PromotionHTTPLoader {
    private final Context context;
    private final GetPromotionsRequest request;
    private final OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> listener;

    public PromotionHTTPLoader(Context context, GetPromotionsRequest request, OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> listener) {
        // Only the application context is kept, so a running request does not hold an activity.
        this.context = context.getApplicationContext();
        this.request = request;
        this.listener = listener;
    }

    public void execute() {
        // Created on each call and bound to the main looper, whichever thread calls execute.
        Handler main = new Handler(Looper.getMainLooper());
        listener.onPreExecute();
        new Thread(() -> {
            listener.doInBackground();
            try {
                GetPromotionsRequestResponse response = Api.call(context, "promotions", request, GetPromotionsRequestResponse.class);
                main.post(() -> listener.onPostExecute(response));
            } catch (Exception e) {
                // Any exception from the call, not just network errors, reaches onError.
                main.post(() -> listener.onError(e));
            }
        }).start();
    }
}
