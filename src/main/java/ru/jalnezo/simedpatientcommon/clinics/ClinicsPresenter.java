/*
 * Reads the app clinic's branches from the database and gives them to the fragment's RecyclerView
 * through the fragment's own adapter. It keeps the last list so clicks can look branches up by
 * position.
 */
package ru.jalnezo.simedpatientcommon.clinics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.BaseClinicsFragment;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

/** Fills the view's list with the stored branches of the clinic this app serves. */
public class ClinicsPresenter {
    private final BaseClinicsFragment view;
    private final Context context;
    private List<BranchDataModel> branches = new ArrayList<>();

    public ClinicsPresenter(BaseClinicsFragment view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void updateRVData() {
        // The database helper closes when the block ends. A new adapter is set on each call, even
        // for an unchanged list.
        try (DBHelper db = new DBHelper(context)) {
            branches = db.ReadClinicBranches(DataPathDefault.clinicIdLoadFromXml(context));
        }
        view.recyclerView.setAdapter(view.getRVAdapter(branches));
    }

    /** The branch shown at this position, or null. */
    public BranchDataModel getBranchAt(int position) {
        // Out-of-range positions, such as -1 for no position, give null instead of throwing.
        return position >= 0 && position < branches.size() ? branches.get(position) : null;
    }
}
