/*
 * Shows an advertising promotion as a WebView built in code. A plain thread fetches the page bytes
 * through Api, decodes them as UTF-8 and posts the result back to the view. If the fetch throws an
 * IOException, the exception's message is loaded as the page instead.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.UI;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;

import ru.jalnezo.simedpatientcommon.core.network.Api;

/** The advertising promotion's page (HTML from the server); a failure shows its message. */
public class AdvertisingPromotionFragment extends Fragment {

    public static AdvertisingPromotionFragment newInstance(int clinicId, int promotionId) {
        Bundle args = new Bundle();
        args.putInt("arg_clinicId", clinicId);
        args.putInt("arg_promotionId", promotionId);
        AdvertisingPromotionFragment fragment = new AdvertisingPromotionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        // The application context keeps the background thread from holding on to the activity.
        Context context = requireContext().getApplicationContext();
        String path = "promotion/content?clinicId=" + requireArguments().getInt("arg_clinicId") + "&id=" + requireArguments().getInt("arg_promotionId");
        new Thread(() -> {
            String html;
            try {
                html = new String(Api.bytes(context, path, null), "UTF-8");
            } catch (IOException e) {
                html = e.getMessage();
            }
            // html is assigned in two places, so it is not effectively final. The lambda below
            // needs a final copy.
            String page = html;
            // post runs the load on the UI thread. Passing a null base URL means the HTML is
            // loaded with no origin of its own.
            webView.post(() -> webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null));
        }).start();
        return webView;
    }
}
