/*
 * Adds a branch RecyclerView and a presenter to the clinic screen. The fragment is itself an
 * AdapterView.OnItemClickListener, so it can be handed to BranchesRVAdapter. Every click is
 * forwarded to onRVItemClick, where the subclass handles it.
 */
package ru.jalnezo.simedpatientcommon.clinics.baseFragments;

import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.clinics.ClinicsPresenter;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

/** A clinic screen with a list of branches, filled by its presenter. */
public abstract class BaseClinicsFragment extends BaseClinicFragment implements AdapterView.OnItemClickListener {
    public RecyclerView recyclerView;
    protected ClinicsPresenter mPresenter;

    public abstract RecyclerView.Adapter getRVAdapter(List<BranchDataModel> clinicsList);

    public abstract void onRVItemClick(AdapterView<?> parent, View view, int position, long id);

    public abstract void setTowns(List<String> data);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onRVItemClick(parent, view, position, id);
    }
}
