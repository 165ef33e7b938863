/*
 * Lists a clinic's branches under a horizontally scrolling strip of promotions. The branch list
 * gets its adapter from getRVAdapter, and a row click opens BranchFragment for that branch.
 * Promotions arrive in two stages: initPromotionRequest asks for the list, and its listener stores
 * it in the activity-scoped PromotionViewModel. The observer set in initData then rebuilds the
 * strip and loads each promotion's banner separately, patching items in place. The clinic id is
 * read once from DataPathDefault into mClinicId and reused by every promotion call.
 */
package ru.jalnezo.medservice.ui.branches;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.medservice.R;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.BranchesRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.ClinicsPresenter;
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.BaseClinicsFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionRVAdapterAutoType;
import ru.jalnezo.simedpatientcommon.clinics.promotion.UI.AdvertisingPromotionFragment;
import ru.jalnezo.simedpatientcommon.clinics.promotion.UI.PromotionHistoryFragment;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequestResponse;
import ru.jalnezo.simedpatientcommon.core.entities.Promotion;
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel;
import ru.jalnezo.simedpatientcommon.clinics.promotion.request.PromotionHTTPLoader;
import ru.jalnezo.simedpatientcommon.clinics.promotion.request.StatisticPromotion;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

public class BranchesFragment extends BaseClinicsFragment {

    Button mBtnRecord;
    private PromotionViewModel pvm;
    private PromotionRVAdapterAutoType promotionAdapter;
    private RecyclerView promotionRecyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private LinearLayoutManager horizontalLayout;
    private int mClinicId;

    /**
     * Handles the promotion list request. A non-null list is pushed into the ViewModel, which
     * fires the observer registered in initData. Cancellation and errors are only logged, so the
     * strip keeps its previous content.
     */
    OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> onPromotionHttpLoaderListener = new OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse>() {
        @Override
        public void onCancelled() {
            Log.e(TAG, "cancelled");
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void doInBackground() {
        }

        @Override
        public void onPostExecute(GetPromotionsRequestResponse getPromotionsRequestResponse) {
            // Returns without effect if the ViewModel has not yet been obtained in initData.
            if (pvm == null)
                return;
            if (getPromotionsRequestResponse.promotions != null) {
                pvm.getPromotions().setValue(getPromotionsRequestResponse.promotions);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, e.toString());
        }
    };

    /**
     * Handles one promotion loaded by id and copies its bannerImage into the matching item of the
     * ViewModel list. setPromotionAdapter gets a shallow copy of that list, so the adapter holds
     * the same Promotion objects and index i matches the adapter position. notifyItemChanged then
     * redraws only that row. Changing items instead of calling setValue keeps the observer from
     * firing again and restarting every banner load.
     */
    OnAsynchronousProcessingChangesListener<Promotion> OnProcessingOne = new OnAsynchronousProcessingChangesListener<Promotion>() {
        @Override
        public void onCancelled() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void doInBackground() {
        }

        @Override
        public void onPostExecute(Promotion promotion) {
            if (promotion == null)
                return;
            if (pvm.getPromotions().getValue() == null)
                return;

            // The loop does not stop at the first match, so every item with this id gets the
            // banner.
            for (int i = 0; i < pvm.getPromotions().getValue().size(); i++)
                if (pvm.getPromotions().getValue().get(i).id == promotion.id) {
                    pvm.getPromotions().getValue().get(i).bannerImage = promotion.bannerImage;
                    promotionAdapter.notifyItemChanged(i);
                }
        }

        @Override
        public void onError(Exception e) {
        }
    };

    @Override
    public void initUI(View view) {
        // Read before any request is built, because the promotion calls and click handlers all use
        // this value.
        mClinicId = DataPathDefault.clinicIdLoadFromXml(view.getContext());

        promotionRecyclerView = view.findViewById(R.id.recycler_promotion);
        recyclerViewLayoutManager = new LinearLayoutManager(getContext());
        promotionRecyclerView.setLayoutManager(recyclerViewLayoutManager);
        horizontalLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // The horizontal manager is the one left in effect, which makes the promotions a
        // sideways-scrolling strip.
        promotionRecyclerView.setLayoutManager(horizontalLayout);


        recyclerView = view.findViewById(R.id.clinics_rv_list);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // The divider takes its orientation from a default LinearLayoutManager, which is vertical,
        // so lines separate stacked branch rows.
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(recyclerView.getContext(),
                        llm.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        mBtnRecord = view.findViewById(R.id.andromeda_clinics_btn_record);
        // Unlike BranchFragment, booking starts here with only the clinic id and no branch stored
        // in the shared ViewModel.
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastMaster.Debug(v.getContext(), "Запись на приём");
                int clinicId = DataPathDefault.clinicIdLoadFromXml(v.getContext());
                //Создание ViewModel. Пердача параметров в другие фрагменты.
                ReceptionRecordViewModel model = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
                model.init();
                showPreFragment(DoctorSelectionFragment.newInstance(clinicId));

            }
        });

        // The presenter built here is also the one onRVItemClick asks for the branch at a clicked
        // position.
        mPresenter = new ClinicsPresenter(this, getContext());
        mPresenter.updateRVData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public RecyclerView.Adapter getRVAdapter(List<BranchDataModel> clinicsList) {
        BranchesRVAdapter branchesRVAdapter = new BranchesRVAdapter(getContext(), clinicsList);
        branchesRVAdapter.setOnItemClickListener(this);
        return branchesRVAdapter;
    }

    @Override
    public void onRVItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If the presenter returns no branch, both ids stay 0, the toast shows null for the name,
        // and BranchFragment still opens with zeros.
        BranchDataModel branch = mPresenter.getBranchAt(position);
        int branchId = 0;
        int medorgId = 0;
        if (branch != null) {
            branchId = branch.branchId;
            medorgId = branch.medorgId;
        }
        ToastMaster.Debug(getContext(), "Выбран филиал " + branchId + " - " + (branch != null ? branch.name : null));
        mListener.ChangeFragment(BranchFragment.newInstance(medorgId, branchId), TAG, true);
    }

    @Override
    public void setTowns(List<String> data) {

    }

    @Override
    protected void initData(View view) {
        // The activity-scoped ViewModel outlives this view. Observing with the view lifecycle
        // owner detaches the observer when the view is destroyed, so stale views are never
        // updated.
        pvm = new ViewModelProvider(getActivity()).get(PromotionViewModel.class);
        pvm.getPromotions().observe(getViewLifecycleOwner(), new Observer<List<Promotion>>() {
            @Override
            public void onChanged(List<Promotion> promotions) {
                // The adapter gets a new list holding the same Promotion objects, which
                // OnProcessingOne relies on to update banners in place.
                setPromotionAdapter(new ArrayList<>(promotions));
                for (Promotion promotion : promotions) {
                    if (promotion != null) {
                        // Starts one banner load per non-null promotion, each reported to
                        // OnProcessingOne.
                        pvm.startHttpLoadingOnePromotion(getContext(), mClinicId, promotion.id, OnProcessingOne);
                    }
                }
            }
        });
        initPromotionRequest();
    }

    /**
     * Builds a new adapter on every list emission. A tap first reports the view to
     * StatisticPromotion and then performs the promotion's action.
     */
    private void setPromotionAdapter(ArrayList<Promotion> promotions) {
        promotionAdapter = new PromotionRVAdapterAutoType(promotions, getContext());
        promotionAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new StatisticPromotion(getContext())
                        .startHttpPromotionShow(getContext(),
                                mClinicId,
                                promotions.get(position).id
                        );
                // Any exception from the action is logged instead of propagating, for example when
                // no activity can handle the link intent.
                try {
                    getPromotionAction(promotions.get(position));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        promotionRecyclerView.setAdapter(promotionAdapter);
    }

    /**
     * contentType picks the action: 1 opens the promotion link with ACTION_VIEW, 2 shows
     * AdvertisingPromotionFragment, and 3 shows PromotionHistoryFragment. Any other value does
     * nothing.
     */
    private void getPromotionAction(Promotion selectedPromotion) {
        int actionType = selectedPromotion.contentType;

        switch (actionType) {
            case 1:
                Uri uri = Uri.parse(selectedPromotion.link);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                getContext().startActivity(intent);
                break;
            case 2:
                AdvertisingPromotionFragment apf = AdvertisingPromotionFragment.
                        newInstance(
                                mClinicId,
                                selectedPromotion.id);
                mListener.ChangeFragment(apf, "AdvertisingPromotionFragment", true);
                break;
            case 3:
                PromotionHistoryFragment phf = PromotionHistoryFragment.
                        newInstance(
                                mClinicId,
                                selectedPromotion.id);
                mListener.ChangeFragment(phf, "PromotionHistoryFragment", true);
                break;

        }
    }

    /**
     * Builds the request from the current user's phone and the barcode stored for this clinic and
     * patient, with promotionType and location sent as 0. Results come back through
     * onPromotionHttpLoaderListener.
     */
    private void initPromotionRequest() {
        UserDataModel currentUser = UserDataManager.getInstance(getContext()).getCurrentUser();
        String barcode = UserDataManager.getInstance(getContext()).getBarcodeObserver(mClinicId, currentUser.PatientId);
        GetPromotionsRequest getPromotionsRequest = new GetPromotionsRequest();
        getPromotionsRequest.barcode = barcode;
        getPromotionsRequest.medorgId = mClinicId;
        getPromotionsRequest.phone = currentUser.Phone;
        getPromotionsRequest.promotionType = 0;
        getPromotionsRequest.location = 0;
        PromotionHTTPLoader promotionLoader = new PromotionHTTPLoader(getContext(), getPromotionsRequest, onPromotionHttpLoaderListener);
        promotionLoader.execute();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_branches;
    }
}
