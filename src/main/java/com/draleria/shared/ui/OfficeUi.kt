/*
 * Holds the look shared by the office panes. One card shape is used by the chrome modifier, the
 * gradient button and the dialog, and thin wrappers over Material 3 widgets fix their colours,
 * shapes and text. Several functions accept two or three parameter names for one value and chain
 * their defaults, so whichever name a caller uses reaches the single value that is drawn.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Blocks shared by the office panes: page header, cards, pills, buttons, fields and dialogs.

/** True when the account may read but not write (plan gate); panes hide their save actions. */
val LocalOfficeReadOnly = compositionLocalOf { false }

/**
 * The 14dp rounded shape reused by officeCardChrome, the gradient button and OfficeAlertDialog.
 */
val officeCardShape: Shape = RoundedCornerShape(14.dp)

/** Card look: soft shadow, paper fill and a 1dp border, applied before clickable/padding. */
fun Modifier.officeCardChrome(borderColor: Color = OfficeColors.Line, shape: Shape = officeCardShape): Modifier =
    shadow(6.dp, shape, clip = false).clip(shape).background(OfficeColors.Paper).border(1.dp, borderColor, shape)

/**
 * Chrome first, then 16dp padding, so the content sits inset inside the border.
 */
@Composable
fun OfficePanel(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier.officeCardChrome().padding(16.dp), content = content)

/** Title and subtitle on the left, the pane's actions on the right. */
@Composable
fun OfficePageHeader(title: String, subtitle: String, actions: @Composable RowScope.() -> Unit = {}) {
    // The title column takes weight 1f, so the actions keep their natural width on the right.
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = OfficeColors.Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, color = OfficeColors.Muted, style = MaterialTheme.typography.bodyMedium)
        }
        // Defaults to an empty lambda, giving a header with no actions.
        actions()
    }
}

/** Round toggle pill; the callers name its colour accentColor, tint or accent. */
@Composable
fun OfficeFilterPill(label: String, selected: Boolean, onClick: () -> Unit, accentColor: Color = OfficeColors.Teal, tint: Color = accentColor, accent: Color = tint) {
    // Only accent is read. Its default is tint, whose default is accentColor, so a caller setting
    // just accentColor gets that colour through the chain, while a caller setting both accentColor
    // and tint gets tint. Selected pills fill with accent at 14% alpha and get a solid accent
    // border.
    Text(
        label,
        Modifier.clip(CircleShape).background(if (selected) accent.copy(alpha = 0.14f) else OfficeColors.Paper)
            .border(1.dp, if (selected) accent else OfficeColors.Line, CircleShape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) accent else OfficeColors.Ink,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * A teal container with white content, used by OfficeDialogConfirmButton.
 */
@Composable
fun officePrimaryButtonColors() = ButtonDefaults.buttonColors(containerColor = OfficeColors.Teal, contentColor = Color.White)

/** Main action of a pane on a teal gradient; the callers name its text text or label. */
@Composable
fun OfficeGradientActionButton(onClick: () -> Unit, leadingIcon: ImageVector, modifier: Modifier = Modifier, enabled: Boolean = true, text: String = "", label: String = text) {
    // Only label is drawn, and it defaults to text. When disabled, the gradient is drawn at 0.45
    // alpha and clickable is turned off. background takes the shape itself, and clip follows it so
    // the ripple is rounded too.
    Row(
        modifier.heightIn(min = 40.dp)
            .background(Brush.horizontalGradient(listOf(OfficeColors.Teal, OfficeColors.TealBright)), officeCardShape, if (enabled) 1f else 0.45f)
            .clip(officeCardShape).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        Alignment.CenterVertically,
    ) {
        // A decorative icon with no content description, drawn white at 18dp.
        Icon(leadingIcon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
        Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

/** Outlined text field with a label and an icon; the callers name the icon icon or leadingIcon. */
@Composable
fun OfficeFriendlyField(value: String, onValueChange: (String) -> Unit, label: String, icon: ImageVector? = null, modifier: Modifier = Modifier.fillMaxWidth(), singleLine: Boolean = true, minLines: Int = 1, leadingIcon: ImageVector? = icon) =
    OutlinedTextField(
        value, onValueChange, modifier,
        label = { Text(label) },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null, tint = OfficeColors.Teal) } },
        singleLine = singleLine, minLines = minLines, shape = RoundedCornerShape(12.dp),
    )

/**
 * Fixed loading text in the muted colour.
 */
@Composable
fun OfficeLoadingLabel() = Text("Cargando…", color = OfficeColors.Muted, style = MaterialTheme.typography.bodyMedium)

/**
 * The positional arguments follow Material 3 AlertDialog's parameter order: onDismissRequest,
 * confirmButton, modifier, dismissButton.
 */
@Composable
fun OfficeAlertDialog(onDismissRequest: () -> Unit, modifier: Modifier, title: String, text: @Composable () -> Unit, confirmButton: @Composable () -> Unit, dismissButton: @Composable () -> Unit) =
    AlertDialog(
        onDismissRequest, confirmButton, modifier, dismissButton,
        title = { Text(title, color = OfficeColors.Ink, fontWeight = FontWeight.Bold) },
        text = text, shape = officeCardShape, containerColor = OfficeColors.Paper,
    )

/**
 * enabled passes straight through, so the caller decides when confirming is allowed.
 */
@Composable
fun OfficeDialogConfirmButton(label: String, onClick: () -> Unit, enabled: Boolean) =
    Button(onClick, enabled = enabled, colors = officePrimaryButtonColors()) { Text(label) }

/**
 * Always labelled Cancelar, in the muted colour.
 */
@Composable
fun OfficeDialogDismissButton(onClick: () -> Unit) =
    TextButton(onClick) { Text("Cancelar", color = OfficeColors.Muted) }
