package ru.jalnezo.simedpatientcommon.clinics.baseFragments;

import androidx.fragment.app.Fragment;

/** Implemented by the hosting activity: shows the fragment in its container. */
public interface OnChangeFragmentListener {
    void ChangeFragment(Fragment fragment, String tag, boolean addToBackStack);
}
