/*
 * Shows a desktop stock screen that switches between a filtered list of items and a detail view
 * for one item, both fed by flows from OfficeStockRepository. StockDesktopPane holds the selected
 * id: null shows the list, a value shows the detail, and the back action clears it again. The list
 * collects observeItems once, filters by kind and by normalized text, and counts items whose isLow
 * is set. The detail pane runs two collectors keyed on the id, one picking the item out of the
 * full item list and one reading its movements. formatStockQty renders every quantity.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draleria.shared.data.OfficeStockRepository
import com.draleria.shared.model.OfficeStockItem
import com.draleria.shared.model.OfficeStockMovement
import com.draleria.shared.model.OfficeStockMovementType
import com.draleria.shared.schedule.platformFormatDateDmY
import com.draleria.shared.util.normalizeForOfficeSearch
import kotlinx.coroutines.flow.catch

/**
 * Stock, en el escritorio: lista de material y herramientas, y al abrir una
 * ficha, sus cantidades y sus movimientos.
 */
@Composable
fun StockDesktopPane() {
    var selectedId by remember { mutableStateOf<String?>(null) }
    // A delegated var cannot be smart-cast, so the value is read once into a val before the null
    // check.
    val id = selectedId
    if (id == null) {
        StockListPane(onOpen = { selectedId = it })
    } else {
        StockDetailPane(itemId = id, onBack = { selectedId = null })
    }
}

/**
 * Only composed while no item is selected. Opening a detail removes it from composition, so its
 * remembered query, tab and items are lost. Coming back starts again with loading true.
 */
@Composable
private fun StockListPane(onOpen: (String) -> Unit) {
    // Each pane makes its own repository, remembered so recomposition does not create a new one.
    val repo = remember { OfficeStockRepository() }
    var items by remember { mutableStateOf<List<OfficeStockItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var toolsOnly by remember { mutableStateOf(false) }

    // Keyed on Unit, so it collects once per entry into composition. The first emission clears
    // loading. On failure, catch records the message and stops the spinner, and items keep
    // whatever arrived before the error.
    LaunchedEffect(Unit) {
        repo.observeItems()
            .catch {
                error = it.message ?: "No se pudo leer el stock."
                loading = false
            }
            .collect {
                items = it
                loading = false
            }
    }

    // Recomputed only when items, query or toolsOnly change. The kind test is exclusive: with
    // toolsOnly false, tools are hidden rather than shown alongside material. A blank needle after
    // trimming matches every item of the chosen kind. Otherwise the name or holder label,
    // normalized the same way, must contain it.
    val visible = remember(items, query, toolsOnly) {
        val needle = normalizeForOfficeSearch(query.trim())
        items.filter { item ->
            val kindOk = if (toolsOnly) item.isTool else !item.isTool
            val textOk = needle.isBlank() ||
                normalizeForOfficeSearch(item.name).contains(needle) ||
                normalizeForOfficeSearch(item.holderLabel.orEmpty()).contains(needle)
            kindOk && textOk
        }
    }
    // Counted over all items, ignoring both the query and the tab, so the warning does not change
    // while typing.
    val lowCount = items.count { it.isLow }

    Column(modifier = Modifier.fillMaxSize()) {
        OfficePageHeader(
            title = "Stock",
            subtitle = "Furgoneta y lo que ya está en una obra. Lo suma el móvil al escanear.",
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // The counts in both pills come from the unfiltered list, so they stay fixed as the query
        // changes.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OfficeFilterPill(
                label = "Material (${items.count { !it.isTool }})",
                selected = !toolsOnly,
                onClick = { toolsOnly = false },
                tint = OfficeColors.copper,
            )
            OfficeFilterPill(
                label = "Herramientas (${items.count { it.isTool }})",
                selected = toolsOnly,
                onClick = { toolsOnly = true },
                tint = OfficeColors.teal,
            )
        }
        // The warning appears only on the material tab and only when at least one item has isLow
        // set.
        if (!toolsOnly && lowCount > 0) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (lowCount == 1) "1 material está bajo el mínimo."
                else "$lowCount materiales están bajo el mínimo.",
                color = OfficeColors.copper,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Shown above the list, which may still hold items received before the error.
        error?.let { message ->
            Spacer(Modifier.height(8.dp))
            Text(message, color = OfficeColors.danger, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(12.dp))

        // Loading is checked first so the empty-state text cannot appear before the first
        // emission. An empty result then separates "no stock at all" from "the filter hides
        // everything".
        when {
            loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = OfficeColors.teal) }
            visible.isEmpty() -> Text(
                if (items.isEmpty()) "Aún no hay stock. Al escanear un albarán o una factura en el móvil, aparece aquí."
                else "Nada con este filtro.",
                color = OfficeColors.muted,
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys by id so rows keep their identity when the flow re-emits. LazyColumn
                // rejects duplicate keys, so ids must be unique.
                items(visible, key = { it.id }) { item ->
                    StockItemRow(item = item, onClick = { onOpen(item.id) })
                }
            }
        }
    }
}

/**
 * Left side holds the name and a summary line, right side the van quantity and unit. The card
 * border turns copper for low items.
 */
@Composable
private fun StockItemRow(item: OfficeStockItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .officeCardChrome(if (item.isLow) OfficeColors.copper else OfficeColors.line.copy(alpha = 0.7f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take the leftover width, so long names are cut with an
        // ellipsis instead of pushing the quantity out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.name.ifBlank { "Sin nombre" },
                color = OfficeColors.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only present parts are added, then joined with " · ". Example: onSiteQuantity 2.5,
            // unit "m", no holder, isLow true gives "En obra 2,5 m · Bajo mínimo". A zero or
            // negative on-site quantity is left out.
            val extra = buildList {
                if (item.onSiteQuantity > 0) add("En obra ${formatStockQty(item.onSiteQuantity)} ${item.unit}")
                item.holderLabel?.let { add(it) }
                if (item.isLow) add("Bajo mínimo")
            }
            // With no parts, the second line is skipped entirely rather than left blank.
            if (extra.isNotEmpty()) {
                Text(
                    text = extra.joinToString(" · "),
                    color = if (item.isLow) OfficeColors.copper else OfficeColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = formatStockQty(item.quantity),
                color = OfficeColors.ink,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = item.unit,
                color = OfficeColors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Shows one item's figures and movement history, and calls onBack to return to the list.
 */
@Composable
private fun StockDetailPane(itemId: String, onBack: () -> Unit) {
    val repo = remember { OfficeStockRepository() }
    var item by remember { mutableStateOf<OfficeStockItem?>(null) }
    var movements by remember { mutableStateOf<List<OfficeStockMovement>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Both effects are keyed on itemId, so a different id cancels and restarts them. If the item
    // disappears from a later emission, item becomes null again. Both collectors write to the same
    // error, so the last failure wins.
    LaunchedEffect(itemId) {
        repo.observeItems()
            .catch { error = it.message ?: "No se pudo leer el material." }
            .collect { list -> item = list.firstOrNull { it.id == itemId } }
    }
    LaunchedEffect(itemId) {
        repo.observeMovements(itemId)
            .catch { error = it.message ?: "No se pudieron leer los movimientos." }
            .collect { movements = it }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TextButton(onClick = onBack) { Text("Volver al stock") }

        val current = item
        // The spinner shows until the item arrives or an error is set. return@Column leaves only
        // the column lambda, so nothing below is drawn.
        if (current == null && error == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = OfficeColors.teal)
            }
            return@Column
        }

        // When an error arrives before the item, the header is skipped and the error and movements
        // are shown alone.
        if (current != null) {
            Text(
                text = current.name.ifBlank { "Sin nombre" },
                color = OfficeColors.ink,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StockFigure(label = "En furgoneta", value = "${formatStockQty(current.quantity)} ${current.unit}")
                StockFigure(label = "En obra", value = "${formatStockQty(current.onSiteQuantity)} ${current.unit}")
            }
            current.holderLabel?.let {
                Spacer(Modifier.height(8.dp))
                Text("La tiene $it", color = OfficeColors.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }

        error?.let { message ->
            Spacer(Modifier.height(8.dp))
            Text(message, color = OfficeColors.danger, style = MaterialTheme.typography.labelMedium)
        }

        Spacer(Modifier.height(16.dp))
        Text(
            text = "Movimientos",
            color = OfficeColors.ink,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(8.dp))
        // There is no separate loading flag for movements, so this text also shows until the first
        // movements emission.
        if (movements.isEmpty()) {
            Text("Sin movimientos registrados.", color = OfficeColors.muted)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(movements, key = { it.id }) { movement ->
                    MovementRow(movement = movement)
                }
            }
        }
    }
}

/**
 * A rounded, bordered card showing a caption above a large value. It is used for the van and
 * on-site figures.
 */
@Composable
private fun StockFigure(label: String, value: String) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(OfficeColors.paper)
            .border(1.dp, OfficeColors.line.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(text = label, color = OfficeColors.muted, style = MaterialTheme.typography.labelMedium)
        Text(
            text = value,
            color = OfficeColors.ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * One movement card: type label and quantity on top, then date and context, then an optional note.
 */
@Composable
private fun MovementRow(movement: OfficeStockMovement) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .officeCardChrome()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = OfficeStockMovementType.label(movement.type),
                color = OfficeColors.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The quantity is shown without a unit, in the same format as the list.
            Text(
                text = formatStockQty(movement.quantity),
                color = OfficeColors.ink,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // The date is always first. Client and budget are appended only when at least one is
        // non-blank. Example: blank client and budget "Cocina" gives "<date> · Sin cliente ·
        // Cocina". A client with a blank budget gives "<date> · <client>".
        val sub = buildString {
            append(platformFormatDateDmY(movement.createdAtMillis))
            if (movement.clientName.isNotBlank() || movement.budgetTitle.isNotBlank()) {
                append(" · ")
                append(movement.clientName.ifBlank { "Sin cliente" })
                if (movement.budgetTitle.isNotBlank()) {
                    append(" · ")
                    append(movement.budgetTitle)
                }
            }
        }
        Text(text = sub, color = OfficeColors.muted, style = MaterialTheme.typography.bodySmall)
        // Blank notes are skipped. Longer notes are cut to two lines with an ellipsis.
        if (movement.note.isNotBlank()) {
            Text(
                text = movement.note,
                color = OfficeColors.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 3 → "3", 2,5 → "2,5". */
private fun formatStockQty(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString().replace('.', ',')
