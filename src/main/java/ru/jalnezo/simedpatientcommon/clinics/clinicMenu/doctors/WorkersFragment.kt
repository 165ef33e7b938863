/*
 * Shows a branch's workers from the server. The fragment builds the request path from its
 * arguments and passes a blocking Api.get to ServerList. ServerList runs that call on the IO
 * dispatcher and shows a loading indicator, then the error message or one row per item.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.core.network.Api
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/** The workers of a branch, from the server. */
class WorkersFragment : Fragment() {
    class Worker(val name: String, val specialty: String)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            /**
             * Built once per view creation. requireArguments throws unless the fragment was made
             * through newInstance or given arguments.
             */
            val path = Api.path("workers", "clinicId" to requireArguments().getInt("arg_clinicId"),
                "branchId" to requireArguments().getInt("arg_branchId"))
            setContent {
                ServerList("Врачи", { Api.get<List<Worker>>(context, path) }) {
                    PrimaryText(it.name)
                    SecondaryText(it.specialty)
                }
            }
        }

    companion object {
        @JvmStatic
        fun newInstance(clinicId: Int, branchId: Int) = WorkersFragment().apply {
            arguments = bundleOf("arg_clinicId" to clinicId, "arg_branchId" to branchId)
        }
    }
}

/** A page listing what load (a blocking server call) returns, or its error. */
@Composable
fun <T> ServerList(title: String, load: () -> List<T>, row: @Composable (T) -> Unit) = Page {
    PageHeader(title)
    // Starts as null, meaning loading. The load runs once, while this composable stays in the
    // composition. runCatching turns any thrown exception into a failed Result.
    val r = produceState<Result<List<T>>?>(null) { value = runCatching { withContext(Dispatchers.IO) { load() } } }.value
    when {
        r == null -> LoadingIndicator()
        // An exception with no message shows an empty string.
        r.isFailure -> PrimaryTextError(r.exceptionOrNull()?.message ?: "")
        else -> LazyColumn {
            items(r.getOrThrow()) {
                row(it)
                Divider()
            }
        }
    }
}
