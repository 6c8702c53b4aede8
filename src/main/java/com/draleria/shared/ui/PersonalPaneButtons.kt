/*
 * Holds ready-made composable contents for action buttons, kept as lambda values so callers can
 * pass them straight into a button's content slot. The row-scoped labels share one layout: an 18
 * dp icon, a 4 dp gap and semibold text, with the icon and text tinted the same OfficeColors
 * shade.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared button contents used by the personal desktop pane.
object PersonalPaneButtons {
    /**
     * A plain lambda without RowScope, so it fits icon-only slots; it gives its own content
     * description because no visible text names the action.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, "Borrar", tint = OfficeColors.danger)
    }

    /**
     * The label icons pass a null description because the text beside them already names the
     * action.
     */
    internal val editLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Edit, null, modifier = Modifier.size(18.dp), tint = OfficeColors.teal)
        Spacer(Modifier.width(4.dp))
        Text("Editar", color = OfficeColors.teal, fontWeight = FontWeight.SemiBold)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.StopCircle, null, modifier = Modifier.size(18.dp), tint = OfficeColors.copper)
        Spacer(Modifier.width(4.dp))
        Text("Cerrar", color = OfficeColors.copper, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Uses the same danger tint as deleteIcon, so both forms of the delete action look alike.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Delete, null, modifier = Modifier.size(18.dp), tint = OfficeColors.danger)
        Spacer(Modifier.width(4.dp))
        Text("Borrar", color = OfficeColors.danger, fontWeight = FontWeight.SemiBold)
    }
}
