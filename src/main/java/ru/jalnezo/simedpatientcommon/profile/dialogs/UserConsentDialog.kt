/*
 * Shows an HTML document in a WebView with a title, a primary action and a cancel button, and
 * reports the user's choice through onAccept and onCancel. Flows from PhoneConfirmationModel drive
 * it: a success state calls onAccept, a non-empty code error shows a toast, and a positive
 * blocked-seconds count shows a countdown and disables the primary button. In hint mode the
 * primary button also stays disabled until the page has finished loading and the scroll position
 * has reached its maximum. The model is reset when the dialog leaves composition.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/**
 * Picks one of three bodies: the error text when error is non-null (even if a document is
 * present), a loading indicator while document is null, otherwise the document view with its
 * controls.
 */
@Composable
fun UserConsentDialog(
    document: DocumentData?,
    error: String?,
    onAccept: () -> Unit,
    onCancel: () -> Unit,
    title: String? = "Подпишите договор на оказание услуг",
    hintTitleForPosAction: Boolean = false,
    positiveActionName: String? = "Подписать",
    negativeActionName: String? = "Отмена",
    scrollDescriptionRequired: Boolean = false,
    prePosAction: Boolean = true,
    prePosActionPerform: () -> Unit = {},
    model: PhoneConfirmationModel = viewModel()
) {
    val context = LocalContext.current
    // Each flow is collected as Compose state, so a new value recomposes the dialog and re-keys
    // the effects below.
    val success by model.isSuccess().collectAsState()
    val requestLimit by model.requestBlockedSecs.collectAsState()
    val codeError by model.codeError.collectAsState()
    val clinic by ClinicRepository.getInstance(context).defaultClinic.collectAsState()

    val scrollState = rememberScrollState()
    // scrollEnd only ever changes from false to true, so scrolling back up after reaching the end
    // does not disable the button again.
    var scrollEnd by remember { mutableStateOf(false) }
    var htmlPageLoadSuccess by remember { mutableStateOf(false) }
    // htmlPageLoaded makes the AndroidView update block load the HTML only once, on the first
    // pass, instead of on every recomposition.
    var htmlPageLoaded by remember { mutableStateOf(false) }

    // The dispose block runs once, when the dialog leaves composition, and calls model.reset()
    // there.
    DisposableEffect(Unit) {
        onDispose {
            model.reset()
        }
    }

    // Keyed on both scroll values and the load flag, so the check reruns on every scroll change.
    // The load flag is needed because before any content is measured value and maxValue are both
    // 0, which would otherwise count as reaching the end.
    LaunchedEffect(scrollState.value, scrollState.maxValue, htmlPageLoadSuccess) {
        if (scrollState.value == scrollState.maxValue && htmlPageLoadSuccess)
            scrollEnd = true
    }

    // Keyed on success, so onAccept runs each time success changes to true, not on every
    // recomposition.
    LaunchedEffect(success) {
        if (success) {
            onAccept()
        }
    }

    // Keyed on the error text, so an identical message arriving twice in a row does not show a
    // second toast.
    LaunchedEffect(codeError) {
        if (!codeError.isNullOrEmpty()) {
            Toast.makeText(context, codeError, Toast.LENGTH_LONG).show()
        }
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 7.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (error != null) {
            PrimaryTextError(text = "Ошибка: $error")
        } else if (document == null) {
            LoadingIndicator(Modifier.size(40.dp))
        } else {
            // The factory runs once per view instance; its client sets htmlPageLoadSuccess when
            // the WebView reports the page finished, which unlocks the scroll-end check.
            AndroidView(factory = {
                WebView(it).apply {
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            super.onPageFinished(view, url)
                            htmlPageLoadSuccess = true
                        }
                    }
                    // Pinch zoom is enabled while the on-screen zoom buttons are hidden.
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = false
                    settings.setSupportZoom(true)
                    settings.builtInZoomControls = true
                    settings.displayZoomControls = false
                }
            },
                modifier = Modifier
                    .weight(0.9f)
                    .verticalScroll(scrollState),
                update = {
                    if (!htmlPageLoaded) {
                        // The HTML string is loaded with a null base URL as UTF-8 text/html, so
                        // the content is rendered from memory rather than fetched.
                        it.loadDataWithBaseURL(
                            null,
                            document.content,
                            "text/html",
                            "utf-8",
                            null
                        )
                        htmlPageLoaded = true
                    }
                })

            Column(
                modifier = Modifier
                    .padding(top = 7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A null title hides this block, while an empty title is passed through unchanged.
                title?.let {
                    if (hintTitleForPosAction) {
                        // The first letter is lowercased so the title reads as a continuation of
                        // the prefix, for example "Подпишите договор" becomes "подпишите договор".
                        // The style then bolds characters 0 to 19 of the combined string.
                        val t = if (title.isNotEmpty())
                            title.first().lowercase() + title.substring(1)
                        else
                            title

                        Text(
                            text = buildAnnotatedString {
                                append("Прочитайте до конца и " + t)
                                addStyle(
                                    SpanStyle(fontWeight = FontWeight.Bold),
                                    0,
                                    19
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            fontSize = dimensionResource(id = R.dimen.default_text_size).value.sp,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        // Without the prefix, the first letter is uppercased so the title starts a
                        // sentence.
                        val t = if (title.isNotEmpty())
                            title.first().uppercase() + title.substring(1)
                        else
                            title

                        PrimaryText(
                            t,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // The countdown appears only while requestLimit is above 0, the same condition
                // that disables the primary button.
                if (requestLimit > 0) {
                    SecondaryText(
                        text = "Запрос следующего кода возможен через $requestLimit сек.",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // With prePosAction true the click goes to prePosActionPerform (a no-op by
                    // default) instead of onAccept. Enabled requires requestLimit == 0, plus
                    // scrollEnd in hint mode: hint on with scrollEnd false gives disabled, and
                    // hint off with requestLimit 5 also gives disabled.
                    PrimaryButton(
                        positiveActionName ?: "",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (prePosAction) {
                                prePosActionPerform()
                            } else {
                                onAccept()
                            }
                        },
                        enabled = (!hintTitleForPosAction || scrollEnd) && requestLimit == 0
                    )
                    Spacer(Modifier.width(15.dp))
                    // The cancel button is never disabled; a null name gives it empty text, as for
                    // the primary button.
                    PrimaryButton(
                        text = negativeActionName ?: "",
                        modifier = Modifier.weight(1f),
                        onClick = onCancel
                    )
                }

                // The payment-rules link is shown only when the caller asks for it and the default
                // clinic has a non-blank link; otherwise a 7dp spacer keeps the spacing.
                if (scrollDescriptionRequired && !clinic?.paymentRulesLink.isNullOrBlank()) {
                    Column(
                        modifier = Modifier
                            .padding(top = 7.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        SecondaryText(
                            text = "Для получения подробной информации о правилах оплаты пройдите по ссылке:",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )
                        // Clicking the link starts an ACTION_VIEW intent for the URL from this
                        // composable's context.
                        ClickableText(
                            text = clinic?.paymentRulesLink
                                ?: stringResource(id = R.string.sberPolitic_url),
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                            onClick = {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                                context.startActivity(intent)
                            })
                    }
                } else {
                    Spacer(Modifier.height(7.dp))
                }
            }

            // Adds 30dp of extra bottom space on API 29 and lower.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                Spacer(modifier = Modifier.height(30.dp))
            }
            // This empty spacer takes the height of the navigation bar inset, so the buttons stay
            // above the system bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}
