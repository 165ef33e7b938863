/*
 * Shows one branch on a MapKit map. The branch is read from ClinicRepository while the view is
 * built. When it exists, the camera moves to its coordinates and a half-size pin is placed there.
 * onStart and onStop pass the lifecycle on to MapKit and the map view.
 */
package ru.jalnezo.simedpatientcommon.clinics.yandexMap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository;

/** A map with the branch's pin, the camera on it. */
public class YandexMapFragment extends Fragment {
    /** The screen that shows this map. */
    public Fragment mStartYandexFragment;
    /**
     * Created in onCreateView and used by the lifecycle methods that follow.
     */
    private MapView mapView;

    public static YandexMapFragment newInstance(int clinicId, int branchId) {
        Bundle args = new Bundle();
        args.putInt("arg_clinicId", clinicId);
        args.putInt("arg_branchId", branchId);
        YandexMapFragment fragment = new YandexMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mapView = new MapView(requireContext());
        // The lookup runs on the calling thread. A null branch leaves the map at its default
        // camera with no pin.
        BranchDataModel branch = ClinicRepository.getInstance(requireContext())
                .getBranch(requireArguments().getInt("arg_clinicId"), requireArguments().getInt("arg_branchId"));
        if (branch != null) {
            Point point = new Point(branch.latitude, branch.longitude);
            // Zoom 15, with azimuth and tilt at 0, so the map faces north and looks straight down.
            mapView.getMap().move(new CameraPosition(point, 15f, 0f, 0f));
            // A scale of 0.5 draws the pin drawable at half its size.
            mapView.getMap().getMapObjects().addPlacemark(point,
                    ImageProvider.fromResource(requireContext(), R.drawable.pin_for_map), new IconStyle().setScale(.5f));
        }
        return mapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The factory starts before the view, and onStop stops them in the reverse order.
        MapKitFactory.getInstance().onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
        super.onStop();
    }
}
