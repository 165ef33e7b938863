/*
 * A styled wrapper around BasicTextField and a visual mask for digit entry. TextEdit feeds its own
 * MutableInteractionSource to the field and reads focus back from it to pick the border colour.
 * Its decoration box draws the background, border, placeholder and trailing icon around the inner
 * field. MaskVisualTransformation only changes what is shown: the value passed to onValueChange
 * stays the raw characters. Its OffsetMapping moves the cursor between raw and masked positions.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/** A bordered one-line field; color is its background. */
@Composable
fun TextEdit(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    contentPadding: PaddingValues = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    color: Color = colorResource(R.color.colorWhite),
) {
    // Remembered once, so the same source is handed to BasicTextField and observed here for focus
    // across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))
    // Error wins over focus. A read-only field keeps the line colour even while focused, so it
    // does not look editable.
    val borderColor = colorResource(
        when {
            isError -> R.color.colorWarning
            focused && !readOnly -> R.color.colorPrimary
            else -> R.color.colorLine
        }
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = LocalTextStyle.current.copy(
            color = colorResource(if (enabled) R.color.colorBlackText else R.color.colorDisabled),
            fontSize = dimensionResource(R.dimen.default_text_size).value.sp
        ),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(colorResource(R.color.colorPrimary)),
        decorationBox = { field ->
            Row(
                Modifier
                    .background(color, shape)
                    .border(1.dp, borderColor, shape)
                    .padding(contentPadding),
                verticalAlignment = verticalAlignment
            ) {
                // The placeholder sits under the inner field in the same Box and shows only while
                // value is empty. weight(1f) gives the field all width left beside the trailing
                // icon.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty() && placeholder != null) placeholder()
                    field()
                }
                trailingIcon?.invoke()
            }
        }
    )
}

/** Shows digits through a mask whose '#' are the digit slots, e.g. "##.##.####". */
class MaskVisualTransformation(private val mask: String) : VisualTransformation {
    /**
     * Positions of each '#' in the mask. For "##.##.####" these are 0, 1, 3, 4, 6, 7, 8 and 9,
     * which gives 8 slots.
     */
    private val slots = mask.indices.filter { mask[it] == '#' }

    override fun filter(text: AnnotatedString): TransformedText {
        // Characters beyond the slot count are not shown. With 9 characters and an 8-slot mask,
        // only the first 8 appear.
        val digits = text.text.take(slots.size)
        val out = StringBuilder()
        var i = 0
        // Literals are shown up to the last typed digit only.
        for (c in mask) {
            // For "0102" with "##.##.####", the loop emits 0, 1, '.', 0, 2 and then stops at the
            // next '.', since all 4 digits are used. The result is "01.02".
            if (i == digits.length) break
            out.append(if (c == '#') digits[i++] else c)
        }
        val mapping = object : OffsetMapping {
            // A raw offset inside the typed digits maps to its slot, and an offset equal to the
            // digit count maps to the end of the shown text. With "0102", raw 2 maps to 3 and raw
            // 4 maps to 5.
            override fun originalToTransformed(offset: Int) =
                if (offset < digits.length) slots[offset] else out.length

            // Counts slots before the shown offset, capped at the digit count. With "01.02", shown
            // offset 3 (just after the dot) gives 2, and offset 5 gives 4.
            override fun transformedToOriginal(offset: Int) =
                slots.count { it < offset }.coerceAtMost(digits.length)
        }
        return TransformedText(AnnotatedString(out.toString()), mapping)
    }
}
