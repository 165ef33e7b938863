/*
 * Lists a branch's services with their prices. The request path is built once from the arguments,
 * and ServerList runs the Api.get loader under the "Услуги" title, giving each item two text
 * lines.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.ServerList
import ru.jalnezo.simedpatientcommon.core.network.Api
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/** The services of a branch with their prices, from the server. */
class ClinicDoctorsFragment : Fragment() {
    /**
     * The shape Api.get parses each list element into.
     */
    class Service(val name: String, val price: Double)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            /**
             * Built outside setContent, so recompositions do not rebuild the path.
             */
            val path = Api.path("services", "clinicId" to requireArguments().getInt("arg_clinicId"),
                "branchId" to requireArguments().getInt("arg_branchId"))
            setContent {
                ServerList("Услуги", { Api.get<List<Service>>(context, path) }) {
                    PrimaryText(it.name)
                    // Rounds to whole units with the default locale. For example, 1499.5 becomes
                    // "1500 ₽".
                    SecondaryText("%.0f ₽".format(it.price))
                }
            }
        }

    companion object {
        @JvmStatic
        fun newInstance(clinicId: Int, branchId: Int) = ClinicDoctorsFragment().apply {
            arguments = bundleOf("arg_clinicId" to clinicId, "arg_branchId" to branchId)
        }
    }
}
