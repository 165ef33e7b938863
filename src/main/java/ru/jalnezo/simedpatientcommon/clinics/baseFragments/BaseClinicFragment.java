/*
 * Base for clinic screens. Subclasses supply the layout id and two hooks. Arguments are read in
 * onCreate, and the layout is inflated in onCreateView. In onViewCreated, initUI runs and then
 * initData. The host activity must implement OnChangeFragmentListener; it is captured in onAttach
 * and used to open the next screens on the back stack.
 */
package ru.jalnezo.simedpatientcommon.clinics.baseFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A clinic screen built from a layout: initUI binds the views, then initData fills them. The
 * clinic and branch ids come from the arguments "arg_clinicId" and "arg_branchId".
 */
public abstract class BaseClinicFragment extends Fragment {
    protected final String TAG = getClass().getSimpleName();
    protected int mClinicId;
    protected int mBranchId;
    protected OnChangeFragmentListener mListener;

    protected abstract int getLayoutId();

    protected abstract void initUI(View view);

    protected abstract void initData(View view);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnChangeFragmentListener.
        mListener = (OnChangeFragmentListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both ids stay 0.
        if (getArguments() != null) {
            mClinicId = getArguments().getInt("arg_clinicId");
            mBranchId = getArguments().getInt("arg_branchId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before data fills them; swapping these calls would leave initData with
        // unbound views.
        initUI(view);
        initData(view);
    }

    /** Opens the next screen; back returns here. */
    protected void showPreFragment(Fragment fragment) {
        // TAG, the subclass's simple name, names the back-stack entry.
        mListener.ChangeFragment(fragment, TAG, true);
    }
}
