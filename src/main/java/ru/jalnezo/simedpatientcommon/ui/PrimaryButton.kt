/*
 * Compose buttons that share one look: rounded corners from a dimension resource, and an optional
 * bordered style that turns the fill white with black content and draws an outline in the caller's
 * container colour. Whether the bordered style applies comes from a string resource equal to "1",
 * unless the caller passes a value. PrimaryButton and PrimaryButtonSmall disable themselves while
 * loading and show a progress indicator only after 250 ms. PaymentButton and SecondaryButton are
 * presets built on PrimaryButtonSmall, and PrimaryButtonScaleable shrinks its font until the label
 * fits on one line.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    bordered: Boolean? = null,
    icon: @Composable (() -> Unit)? = null,
    iconAtEnd: Boolean = false,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorPrimary),
        contentColor = colorResource(R.color.colorWhite)
    ),
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Lags behind isLoading: it turns true only after isLoading has stayed true for 250 ms, so
    // short loads never flash the indicator.
    var showLoading by remember { mutableStateOf(false) }
    // remember has no key, so the value chosen on first composition is kept even if the bordered
    // argument changes later.
    val bordered = remember {
        bordered ?: (context.getString(R.string.bordered_primary_button) == "1")
    }
    // Disabled as soon as isLoading turns true, without waiting for the delay. It also stays
    // disabled while showLoading has not yet been reset after isLoading returns to false.
    val isEnabled = enabled && !isLoading && !showLoading
    // Keyed on isLoading, so each change cancels the running effect. If isLoading goes back to
    // false within 250 ms, the delay is cancelled and the indicator never appears.
    LaunchedEffect(isLoading) {
        if (isLoading) {
            delay(250)
            showLoading = true
        } else {
            showLoading = false
        }
    }
    Button(
        modifier = modifier,
        enabled = isEnabled,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        colors = if (bordered) {
            // The bordered style keeps the caller's disabled colours but forces a white fill and
            // black content.
            colors.copy(
                containerColor = colorResource(R.color.colorWhite),
                contentColor = Color.Black
            )
        } else {
            colors
        },
        elevation = ButtonDefaults.elevatedButtonElevation(
            defaultElevation = 3.dp,
            pressedElevation = 0.dp,
            focusedElevation = 0.dp,
            hoveredElevation = 0.dp,
            disabledElevation = 0.dp
        ),
        border = if (bordered) {
            BorderStroke(
                width = 2.dp,
                color = if (isEnabled) {
                    // The outline reads the caller's original containerColor, not the white
                    // override. With the default colours, a bordered button is white with black
                    // text and a colorPrimary outline.
                    colors.containerColor
                } else {
                    colors.disabledContentColor
                }
            )
        } else {
            null
        },
        onClick = onClick
    ) {
        // Shared by both placements, so the loading indicator always takes the place of the icon.
        // With neither, it emits nothing.
        val iconContent = @Composable {
            when {
                showLoading -> {
                    ButtonLoadingIndicator()
                }
                icon != null -> {
                    icon()
                }
            }
        }
        // The spacer is added only when something fills the icon slot, so a plain label gets no
        // stray gap.
        val showIcon = showLoading || icon != null
        if (!iconAtEnd) {
            iconContent()
            if (showIcon) {
                Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
            }
        }
        Text(
            text = text,
            textAlign = if (iconAtEnd) TextAlign.Center else null,
            modifier = if (iconAtEnd) {
                // Button content is a RowScope and this is the only weighted child, so the text
                // takes all remaining width whatever the 0.9 value. It centres itself and pushes
                // the icon to the far edge.
                Modifier.weight(0.9f)
            } else {
                Modifier
            }
        )
        if (iconAtEnd) {
            if (showIcon) {
                Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
            }
            iconContent()
        }
    }
}

@Composable
fun PrimaryButtonScaleable(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable (() -> Unit)? = null,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorPrimary),
        contentColor = colorResource(R.color.colorWhite)
    ),
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Starts at 15.sp. Because the value is remembered, each reduction survives recomposition.
    var fontSize by remember { mutableStateOf(15.sp) }
    var readyToDraw by remember { mutableStateOf(false) }
    // Unlike the other variants, no parameter can override the resource flag here.
    val bordered = remember {
        context.getString(R.string.bordered_primary_button) == "1"
    }
    Button(
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        colors = if (bordered) {
            colors.copy(
                containerColor = colorResource(R.color.colorWhite),
                contentColor = Color.Black
            )
        } else {
            colors
        },
        elevation = ButtonDefaults.elevatedButtonElevation(
            defaultElevation = 3.dp,
            pressedElevation = 0.dp,
            focusedElevation = 0.dp,
            hoveredElevation = 0.dp,
            disabledElevation = 0.dp
        ),
        border = if (bordered) {
            BorderStroke(
                width = 1.dp,
                color = if (enabled) {
                    colors.containerColor
                } else {
                    colors.disabledContentColor
                }
            )
        } else {
            null
        },
        onClick = onClick
    ) {
        if (icon != null) {
            icon()
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
        }
        // Shrink the font until the text fits on one line; it stays hidden until then.
        Text(
            text = text,
            fontSize = fontSize,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { textLayoutResult ->
                if (textLayoutResult.didOverflowWidth) {
                    // Each overflowing layout cuts the size by a tenth, and the state change
                    // triggers a new layout. For example, 15.sp becomes 13.5, then 12.15, and so
                    // on until the text fits.
                    fontSize *= 0.9
                } else {
                    readyToDraw = true
                }
            },
            modifier = Modifier.drawWithContent {
                // Skips drawing until a layout fits, so the shrinking steps never show on screen.
                if (readyToDraw) {
                    drawContent()
                }
            }
        )
    }
}

@Composable
fun PrimaryButtonSmall(
    text: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    bordered: Boolean? = null,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorPrimary),
        contentColor = colorResource(R.color.colorWhite)
    ),
    icon: @Composable (() -> Unit)? = null,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    var showLoading by remember { mutableStateOf(false) }
    val bordered = remember {
        bordered ?: (context.getString(R.string.bordered_primary_button) == "1")
    }
    val isEnabled = enabled && !isLoading && !showLoading
    LaunchedEffect(isLoading) {
        if (isLoading) {
            delay(250)
            showLoading = true
        } else {
            showLoading = false
        }
    }
    // The 1.dp minimum replaces Material's default minimum button size, so the content padding
    // below decides the size. The caller's modifier comes after it and can still set its own
    // limits.
    Button(
        modifier = Modifier.defaultMinSize(
            minWidth = 1.dp,
            minHeight = 1.dp
        ).then(modifier),
        enabled = isEnabled,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        contentPadding = PaddingValues(
            horizontal = 15.dp,
            vertical = 7.5.dp
        ),
        colors = if (bordered) {
            colors.copy(
                containerColor = colorResource(R.color.colorWhite),
                contentColor = Color.Black
            )
        } else {
            colors
        },
        border = if (bordered) {
            BorderStroke(
                width = 1.dp,
                color = if (isEnabled) {
                    colors.containerColor
                } else {
                    colors.disabledContentColor
                }
            )
        } else {
            null
        },
        onClick = onClick
    ) {
        // Same precedence as in PrimaryButton: the delayed indicator replaces the icon while it is
        // shown.
        if (showLoading) {
            ButtonLoadingIndicator()
        } else if (icon != null) {
            icon()
        }
        // With blank text no spacer is added, so an icon-only or indicator-only button has no
        // trailing gap.
        if (text.isNotBlank() && (showLoading || icon != null)) {
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
        }
        Text(
            text = text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

@Composable
fun PaymentButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Passes bordered = false explicitly, so the resource flag never applies and the button always
    // keeps its payment colour. Loading is fixed off.
    PrimaryButtonSmall(
        modifier = modifier,
        text = text,
        isLoading = false,
        enabled = enabled,
        bordered = false,
        colors = ButtonDefaults.elevatedButtonColors(
            containerColor = colorResource(R.color.colorPayButton),
            contentColor = colorResource(R.color.colorWhite)
        ),
        onClick = onClick
    )
}

@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    bordered: Boolean = false,
    icon: @Composable (() -> Unit)? = null,
    onClick: () -> Unit
) {
    // bordered is always passed explicitly, so the resource flag is ignored for secondary buttons.
    PrimaryButtonSmall(
        modifier = modifier,
        text = text,
        isLoading = false,
        enabled = enabled,
        bordered = bordered,
        colors = if (bordered) {
            ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.colorPrimary),
                contentColor = colorResource(R.color.colorWhite),
                disabledContainerColor = colorResource(R.color.colorWhite),
                disabledContentColor = colorResource(R.color.colorDisabled)
            )
        } else {
            ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.colorPrimary),
                contentColor = colorResource(R.color.colorWhite),
                disabledContainerColor = colorResource(R.color.colorWhite),
                disabledContentColor = colorResource(R.color.colorDisabled)
            ).copy(
                containerColor = colorResource(R.color.colorWhite),
                contentColor = Color.Black
            )
        },
        icon = icon,
        onClick = onClick
    )
}
