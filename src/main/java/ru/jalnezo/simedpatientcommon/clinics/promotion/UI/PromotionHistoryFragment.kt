/*
 * Shows a promotion's story pages in Compose. The promotion is looked up by id in
 * PromotionViewModel's strip list, and fetched from the server only when the list lacks it. An
 * IOException logs the error and pops the fragment. Booking from a page uses the activity-scoped
 * ReceptionRecordViewModel and then opens DoctorSelectionFragment.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.UI

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.IOException
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.OnChangeFragmentListener
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionMultiPage
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

/**
 * The story pages of a promotion (contentType 3). The promotion comes from the strip's list, or
 * from the server when the list does not hold it; "Записаться" starts booking for the promotion.
 */
class PromotionHistoryFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            val clinicId = requireArguments().getInt("arg_clinicId")
            val promotionId = requireArguments().getInt("arg_promotionId")
            setContent {
                // Both view models come from the activity's store, so the strip list and the
                // booking state are the ones other screens share.
                val vm = viewModel<PromotionViewModel>(viewModelStoreOwner = requireActivity())
                val recordVM = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = requireActivity())
                // The strip list is searched once, when the state is first created. Null entries
                // are skipped by the safe call.
                val promotion = remember { mutableStateOf(vm.getPromotions().value?.find { it?.id == promotionId }) }
                // Runs once. It fetches only when the list held no match.
                LaunchedEffect(Unit) {
                    if (promotion.value == null) try {
                        promotion.value = vm.loadPromotion(context, clinicId, promotionId)
                    } catch (e: IOException) {
                        Log.e("PromotionHistoryFragment", e.toString())
                        close()
                    }
                }
                val p = promotion.value
                // While there is no promotion, a loader shows. Once there is one, the record
                // action calls startRecord and then asks the activity, cast to
                // OnChangeFragmentListener, to open booking with the clinic only, so the branch
                // defaults to 0.
                if (p == null) FullScreenLoadingIndicator(false)
                else PromotionMultiPage(p, onClose = ::close, onRecord = {
                    recordVM.startRecord(it.id)
                    (requireActivity() as OnChangeFragmentListener).ChangeFragment(
                        DoctorSelectionFragment.newInstance(clinicId), "DoctorSelectionFragment", true)
                })
            }
        }

    /**
     * Also passed to PromotionMultiPage as its close action.
     */
    private fun close() {
        parentFragmentManager.popBackStack()
    }

    companion object {
        @JvmStatic
        fun newInstance(clinicId: Int, promotionId: Int) = PromotionHistoryFragment().apply {
            arguments = bundleOf("arg_clinicId" to clinicId, "arg_promotionId" to promotionId)
        }
    }
}
