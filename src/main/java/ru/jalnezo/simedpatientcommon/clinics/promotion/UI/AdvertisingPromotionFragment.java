package ru.jalnezo.simedpatientcommon.clinics.promotion.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.R;

/** The advertising promotion's page (HTML from the server). */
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
        webView.loadUrl(getString(R.string.server_address) + "promotion/content?clinicId="
                + requireArguments().getInt("arg_clinicId") + "&id=" + requireArguments().getInt("arg_promotionId"));
        return webView;
    }
}
