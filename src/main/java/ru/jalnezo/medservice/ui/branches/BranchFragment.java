/*
 * Shows one clinic branch: text fields filled from the local database, a map placed in a child
 * fragment, and buttons that lead to booking, staff, services or back. All handlers share the
 * inherited mClinicId, mBranchId and mListener. initUI binds the views, wires the buttons and
 * starts the map, and initData reads the branch record for the two ids. newInstance carries the
 * ids as fragment arguments.
 */
package ru.jalnezo.medservice.ui.branches;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import ru.jalnezo.medservice.R;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.BaseClinicFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.service.ClinicDoctorsFragment;
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexMapFragment;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class BranchFragment extends BaseClinicFragment {

    private TextView clinicName;
    private TextView clinicAddress;
    private TextView clinicPhone;
    private TextView clinicWorkingPeriod;
    private TextView clinicDescription;
    private TextView clinicEmail;

    private Button mBtnRecord;
    private Button mBtnHome;
    private Button mBtnWorkers;
    private Button mBtnServices;

    /**
     * Putting the ids in the arguments Bundle lets them survive the system recreating the
     * fragment. The key strings arg_clinicId and arg_branchId are the only link to the code that
     * reads them back.
     */
    public static BranchFragment newInstance(int clinicId, int branchId) {

        Bundle args = new Bundle();
        args.putInt("arg_clinicId", clinicId);
        args.putInt("arg_branchId", branchId);
        BranchFragment fragment = new BranchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_branch;
    }

    @Override
    protected void initUI(View view) {
        mBtnHome = view.findViewById(R.id.andromeda_btn_home);
        mBtnWorkers = view.findViewById(R.id.andromeda_branch_btn_workers);
        mBtnServices = view.findViewById(R.id.andromeda_branch_btn_services);

        clinicName = view.findViewById(R.id.clinic_name);
        clinicAddress = view.findViewById(R.id.clinic_address);
        clinicPhone = view.findViewById(R.id.clinic_phone);
        clinicWorkingPeriod = view.findViewById(R.id.clinic_working_period);
        clinicDescription = view.findViewById(R.id.clinic_description);
        clinicEmail = view.findViewById(R.id.clinic_mail);

        mBtnRecord = view.findViewById(R.id.andromeda_clinics_btn_record);
        // Booking takes the clinic id saved through DataPathDefault rather than mClinicId, while
        // the branch comes from this screen.
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastMaster.Debug(v.getContext(), "Запись на приём");
                int clinicId = DataPathDefault.clinicIdLoadFromXml(getContext());
                //Создание ViewModel. Пердача параметров в другие фрагменты.
                ReceptionRecordViewModel model = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
                // The ViewModel is scoped to the activity, so DoctorSelectionFragment and the
                // later booking steps get this same instance. The branch id is written after
                // init(), so it is set on the freshly initialised model.
                model.init();
                model.setBranchId(mBranchId);
                showPreFragment(DoctorSelectionFragment.newInstance(clinicId, mBranchId));

            }
        });

        mBtnWorkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Staff and services both open with the same clinic and branch pair this screen
                // was created with.
                mListener.ChangeFragment(WorkersFragment.newInstance(mClinicId, mBranchId), TAG, true);
            }
        });

        mBtnServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.ChangeFragment(ClinicDoctorsFragment.newInstance(mClinicId, mBranchId), TAG, true);
            }
        });

        mBtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home goes through the activity's back handling rather than opening a screen of
                // its own.
                getActivity().onBackPressed();
            }
        });

        startYandexMapFragment();

    }

    /**
     * The map gets the same clinic and branch ids, so it shows the branch whose details are on
     * screen.
     */
    private void startYandexMapFragment() {
        YandexMapFragment yandexMapFragment = YandexMapFragment.newInstance(mClinicId,mBranchId);
        // Hands the map a reference back to this fragment through its public field before the
        // transaction is committed.
        yandexMapFragment.mStartYandexFragment = this;
        // replace, not add, so running initUI again swaps the map in the container instead of
        // stacking a second one.
        getChildFragmentManager().beginTransaction().replace(R.id.map_fragment_container, yandexMapFragment).commit();
    }

    @Override
    protected void initData(View view) {
        // With a non-positive clinic id nothing is read, and every text view keeps whatever the
        // layout gave it.
        if (mClinicId > 0) {
            DBHelper dbHelper = new DBHelper(view.getContext());
            BranchDataModel clinic = dbHelper.ReadClinicBranch(mClinicId, mBranchId);
            // Each optional field shows "-" when it is null or blank. Otherwise each literal
            // backslash-n pair in the stored text becomes a real line break. For example, "Mon-Fri
            // 8-20\nSat 9-15", stored with a backslash and an n, is shown on two lines.
            if (StringHelper.IsNullOrWhiteSpace(clinic.address))
                clinicAddress.setText("-");
            else
                clinicAddress.setText(clinic.address.replace("\\n", System.getProperty("line.separator")));
            if (StringHelper.IsNullOrWhiteSpace(clinic.phone))
                clinicPhone.setText("-");
            else
                clinicPhone.setText(clinic.phone.replace("\\n", System.getProperty("line.separator")));
            if (StringHelper.IsNullOrWhiteSpace(clinic.working_period))
                clinicWorkingPeriod.setText("-");
            else
                clinicWorkingPeriod.setText(clinic.working_period.replace("\\n", System.getProperty("line.separator")));
            if (StringHelper.IsNullOrWhiteSpace(clinic.description))
                clinicDescription.setText("-");
            else
                clinicDescription.setText(clinic.description.replace("\\n", System.getProperty("line.separator")));
            if (StringHelper.IsNullOrWhiteSpace(clinic.email))
                clinicEmail.setText("-");
            else
                clinicEmail.setText(clinic.email.replace("\\n", System.getProperty("line.separator")));

            // The name is shown as stored, with no blank check and no line-break conversion.
            clinicName.setText(clinic.name);
        }
    }
}
