/*
 * Walks the user through booking a visit in Compose screens hosted by one fragment. The fragment
 * copies clinic and branch from its arguments into the activity-scoped ReceptionRecordViewModel
 * and then hands RecordSteps two callbacks: one to leave and one to finish. RecordSteps collects
 * the model's flows and works out the step from the first selection that is still null. Each step
 * fetches its choices through Loaded and writes the user's pick back to the model, and that write
 * moves the screen to the next step. Going back clears the newest pick. The confirmation page
 * calls finishRecord, which empties the back stack.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ClinicService
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordConfirmationPage
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.Specialty
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.TimeSlot
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.Worker
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordTitle
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.network.Api
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * The booking flow: specialty, worker, services, date and time, then RecordConfirmationPage.
 * The choices live in the activity's ReceptionRecordViewModel; the step follows from them.
 */
class DoctorSelectionFragment : Fragment() {
    /**
     * Lazy because requireActivity() only works once the fragment is attached. The activity scope
     * lets other screens prepare the same model, as PromotionHistoryFragment does through
     * startRecord before it opens this fragment.
     */
    private val recordVM by lazy { ViewModelProvider(requireActivity())[ReceptionRecordViewModel::class.java] }

    // A new booking: no record, confirmation or sign request is left from an earlier one.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on the first creation. When the fragment is recreated, savedInstanceState is
        // non-null, so the booking in progress stays as it was.
        if (savedInstanceState == null) ViewModelProvider(requireActivity()).let {
            it[CreateReceptionRecordViewModel::class.java].init(it[UserDataViewModel::class.java], recordVM)
            it[SignDocsViewModel::class.java].setShowSignDocsDialog(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs each time the view is built. A branch argument of 0 skips setBranchId and leaves
        // whatever branchId the model already holds. For example, newInstance(7) sets clinic 7 and
        // leaves the branch untouched.
        recordVM.setClinicId(requireArguments().getInt(ARG_CLINIC_ID))
        requireArguments().getInt(ARG_BRANCH_ID).takeIf { it > 0 }?.let { recordVM.setBranchId(it) }
        return ComposeView(requireContext()).apply {
            // RecordSteps gets the fragment's navigation only as plain callbacks, so the
            // composables never reach into the fragment.
            setContent { RecordSteps(recordVM, ::leave, ::finishRecord) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first. It also runs when the user comes back from a
        // screen that was stacked over this one.
        recordVM.recordShown()
    }

    /**
     * Goes through the activity's back dispatcher. RecordSteps turns its BackHandler off at step
     * 0, so leaving from step 0 reaches the fragment manager instead of calling back into itself.
     */
    private fun leave() = requireActivity().onBackPressedDispatcher.onBackPressed()

    // Home: everything on the back stack goes.
    private fun finishRecord(time: String) {
        // A blank time gives the message with no time in it.
        Toast.makeText(requireContext(), if (time.isBlank()) "Вы записаны" else "Вы записаны на $time", Toast.LENGTH_LONG).show()
        val fm = parentFragmentManager
        // Popping by the id of the first entry, with INCLUSIVE, removes that entry and every entry
        // above it. With three entries, all three go. With no entries, the fragment was not added
        // to the back stack, so there is nothing to pop and it is removed directly.
        if (fm.backStackEntryCount > 0) fm.popBackStack(fm.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        else fm.beginTransaction().remove(this).commit()
    }

    companion object {
        private const val ARG_CLINIC_ID = "arg_clinicId"
        private const val ARG_BRANCH_ID = "arg_branchId"

        /** branchId 0: any branch, chosen with the worker. */
        @JvmStatic
        @JvmOverloads
        fun newInstance(clinicId: Int, branchId: Int = 0) = DoctorSelectionFragment().apply {
            // Both ids always go into the bundle, so onCreateView reads 0 for the branch only when
            // 0 was passed.
            arguments = bundleOf(ARG_CLINIC_ID to clinicId, ARG_BRANCH_ID to branchId)
        }
    }
}

/**
 * Indexed by steps 0 to 3. Step 4 shows the confirmation page and never reads this list.
 */
private val stepTitles = listOf("Выберите специальность", "Выберите врача", "Выберите услуги", "Выберите дату и время")

/**
 * Each collected flow triggers a recomposition when it changes, and the step is worked out again
 * from scratch every time.
 */
@Composable
private fun RecordSteps(vm: ReceptionRecordViewModel, leave: () -> Unit, finish: (String) -> Unit) {
    val clinicId by vm.clinicId.collectAsState()
    val branchId by vm.branchId.collectAsState()
    val doctor by vm.selectedDoctor.collectAsState()
    val worker by vm.selectedWorker.collectAsState()
    val services by vm.selectedServices.collectAsState()
    val date by vm.selectedReceptionRecordDate.collectAsState()
    val time by vm.selectedReceptionRecordTime.collectAsState()
    // A specialty recorded without time skips the time step: the clinic calls to agree it.
    val timed = doctor?.recordWithoutTime != true
    // Step N is the first missing selection. For example, with a doctor and a worker chosen but no
    // services, the step is 2. For a visit without a set time, chosen services lead straight to
    // step 4.
    val step = when {
        doctor == null -> 0
        worker == null -> 1
        services == null -> 2
        timed && time == null -> 3
        else -> 4
    }
    // For a timed visit, steps 0 to 4 give pages 1 to 5. For an untimed visit there is no time
    // page, so the confirmation page is page 4 instead of 5.
    vm.currentPageIndex = if (step == 4 && !timed) 4 else step + 1
    // Clearing only the newest selection is enough, because the step is worked out from the first
    // null. At step 3 only the services are cleared, and a date that was already picked stays.
    val back: () -> Unit = {
        when (step) {
            0 -> leave()
            1 -> vm.selectDoctor(null)
            2 -> vm.selectWorker(null)
            3 -> vm.selectServices(null)
            else -> if (timed) vm.selectTime(null) else vm.selectServices(null)
        }
    }
    // The first step leaves through the fragment manager; the confirmation page has its own.
    BackHandler(step in 1..3, back)

    Column(Modifier.fillMaxSize()) {
        // recordTitle is a RowScope lambda, so it plugs in directly as the row's content.
        Row(Modifier.padding(15.dp, 10.dp), content = recordTitle)
        // The when below has no branch for step 4, so the confirmation page is the only content
        // shown there.
        if (step == 4) RecordConfirmationPage(back, finish)
        else RecordPageHeader(step + 1, stepTitles[step], goBack = back)
        // Query pairs shared by every request, spread into each Api.path call. A branchId of 0 is
        // sent as it is.
        val path = arrayOf<Pair<String, Any?>>("clinicId" to clinicId, "branchId" to branchId)
        when (step) {
            0 -> {
                // With no service kind set, 0 goes both to the server and into the reload key.
                val kind = vm.serviceKind?.id ?: 0
                // Loaded compares keys with equals. A fresh list holding the same values on each
                // recomposition therefore keeps its loaded result and does not fetch again.
                Loaded(listOf(clinicId, branchId, kind), {
                    Api.get<List<Specialty>>(it, Api.path("specialties", *path, "kind" to kind))
                }) { list ->
                    LazyColumn { items(list) { ItemRow(it.name, onClick = { vm.selectDoctor(it) }) } }
                }
            }

            1 -> {
                // Step 1 is reached only when doctor is non-null, so the non-null assertion holds
                // here.
                val specialtyId = doctor!!.id
                // With no branch chosen, a worker shows once a branch, with its name.
                Loaded(listOf(clinicId, branchId, specialtyId), { context ->
                    Api.get<List<Worker>>(context, Api.path("workers", *path, "specialtyId" to specialtyId)).flatMap { w ->
                        if (branchId > 0) listOf(Triple(w, branchId, null))
                        else w.branchIds.orEmpty().map { Triple(w, it, ClinicRepository.getInstance(context).getBranch(clinicId, it)?.name) }
                    }
                }) { list ->
                    LazyColumn {
                        // Each row carries its own branch, and selectWorker stores it together
                        // with the worker. With branch 0, a worker in branches 3 and 5 gives two
                        // rows, each naming its branch. A branch that the repository does not know
                        // gives a null name, and that row shows only the worker's name. A worker
                        // with null branchIds gives no rows at all.
                        items(list) { (w, b, branchName) -> ItemRow(w.name, branchName, { vm.selectWorker(w, b) }) }
                    }
                }
            }

            2 -> {
                // As in step 1, a doctor is always set here.
                val specialtyId = doctor!!.id
                Loaded(listOf(clinicId, branchId, specialtyId), {
                    Api.get<List<ClinicService>>(it, Api.path("services", *path, "specialtyId" to specialtyId))
                }) { list ->
                    val chosen = remember { mutableStateListOf<ClinicService>() }
                    Column(Modifier.fillMaxSize()) {
                        // Weight 1 makes the list take the height left over, which keeps the
                        // button visible below it.
                        LazyColumn(Modifier.weight(1f)) {
                            // remove returns false when the item was not chosen, and only then is
                            // it added, so each tap toggles the item. Prices use a dot as the
                            // decimal separator, so 1500.0 becomes "1500.00 ₽". A price of 0 or
                            // less shows no note. The chosen list lives inside the loaded content,
                            // so a reload starts the choice again from empty.
                            items(list) { s ->
                                ItemRow(
                                    s.name,
                                    if (s.price > 0) String.format(Locale.US, "%.2f ₽", s.price) else null,
                                    { if (!chosen.remove(s)) chosen += s }
                                ) { Checkbox(s in chosen, null) }
                            }
                        }
                        // Enabled only while something is chosen, so this button never hands an
                        // empty services list to the model.
                        PrimaryButtonSmall(
                            "Далее",
                            Modifier.align(Alignment.CenterHorizontally).padding(15.dp),
                            enabled = chosen.isNotEmpty()
                        ) {
                            // Filtering the loaded list keeps the server's order rather than the
                            // order of taps. Tapping C and then A in a list A, B, C gives [A, C].
                            vm.selectServices(list.filter { it in chosen })
                            // An untimed visit books no time: an empty list, which the page shows as none.
                            if (!timed) vm.selectTime(emptyList())
                        }
                    }
                }
            }

            3 -> {
                // Step 3 is reached only after a worker is chosen.
                val workerId = worker!!.id
                Loaded(listOf(clinicId, branchId, workerId), {
                    Api.get<List<String>>(it, Api.path("schedule/days", *path, "workerId" to workerId))
                }) { days ->
                    Column {
                        LazyRow(contentPadding = PaddingValues(horizontal = 15.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The chip matching the stored date shows as selected. Tapping a chip
                            // stores that date, and the slot grid below loads for it.
                            items(days) { d -> FilterChip(d == date, { vm.selectDate(d) }, { Text(DateUtils.reformatDate(d)) }) }
                        }
                        date?.let { d ->
                            Loaded(d, {
                                // Keyed by the date alone. Each new chip shows the loading
                                // indicator under the chips while that day's slots are fetched.
                                Api.get<List<TimeSlot>>(it, Api.path("schedule", *path, "workerId" to workerId, "date" to d))
                            }) { slots ->
                                LazyVerticalGrid(
                                    GridCells.Adaptive(80.dp),
                                    contentPadding = PaddingValues(15.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Storing a one-element list makes the time non-null, so the
                                    // next recomposition moves to the confirmation step.
                                    items(slots) { s -> OutlinedButton({ vm.selectTime(listOf(s)) }) { Text(s.time_start) } }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A server list loaded off the main thread, again when the key changes; its error or emptiness shown instead. */
@Composable
private fun <T> Loaded(key: Any, load: (Context) -> List<T>, content: @Composable (List<T>) -> Unit) {
    // Read during composition so that load can use it later off the main thread.
    val context = LocalContext.current
    // One state a key, so an old key's list or late answer never shows for a new one.
    var result by remember(key) { mutableStateOf<Result<List<T>>?>(null) }
    // runCatching turns any exception thrown by load into a failed Result instead of letting it
    // escape the effect.
    LaunchedEffect(key) { result = runCatching { withContext(Dispatchers.IO) { load(context) } } }
    // Copied into a local, because a delegated var cannot be smart-cast.
    val loaded = result
    val items = loaded?.getOrNull()
    when {
        loaded == null -> LoadingIndicator(Modifier.padding(15.dp))
        // An exception with no message falls back to a fixed error text.
        items == null -> PrimaryTextError(loaded.exceptionOrNull()?.message ?: "Ошибка загрузки", Modifier.padding(15.dp))
        // An empty list never reaches content, so the steps never have to handle an empty list.
        items.isEmpty() -> SecondaryText("Нет доступных вариантов", Modifier.padding(15.dp))
        else -> content(items)
    }
}

/**
 * The whole row is the click target. lead, when given, sits to the left of the text, as the
 * services checkbox does.
 */
@Composable
private fun ItemRow(text: String, note: String? = null, onClick: () -> Unit, lead: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(15.dp, 12.dp),
        Arrangement.spacedBy(10.dp),
        Alignment.CenterVertically
    ) {
        lead?.invoke()
        // Weight 1 gives the texts all the width the lead leaves free.
        Column(Modifier.weight(1f)) {
            PrimaryText(text)
            note?.let { SecondaryText(it) }
        }
    }
    // Drawn after the Row, so the divider is not part of the click area.
    Divider()
}
