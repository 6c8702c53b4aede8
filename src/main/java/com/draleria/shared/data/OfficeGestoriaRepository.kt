/*
 * Stores the signed-in user's suppliers and supplier invoices in Firestore under users/{uid},
 * exposing live lists as flows and writes as suspend functions that return a Result. Every write
 * first calls OfficeSession.requireWritable, then resolves the uid, validates its input with
 * require and stamps updatedAt from the device clock. runCatching turns any thrown error into a
 * failed Result. Private extension functions build the supplier write map and turn snapshots back
 * into model objects, filling missing fields with defaults. Deleting an invoice also removes its
 * attached local file once the document is gone.
 */
package com.draleria.shared.data

import com.google.firebase.firestore.Query
import com.draleria.shared.model.Supplier
import com.draleria.shared.model.SupplierInvoice
import com.draleria.shared.model.SupplierInvoiceKind
import com.draleria.shared.platform.deleteLocalFile
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfficeGestoriaRepository {
    /**
     * Throws when nobody is signed in. In the observe functions this happens when they are called,
     * before any flow is returned, not inside the flow.
     */
    private fun requireUid(): String = Firebase.auth.currentUser?.uid ?: error("Debes iniciar sesión.")

    private fun suppliers(uid: String) = Firebase.firestore.collection("users").document(uid).collection("suppliers")
    private fun invoices(uid: String) = Firebase.firestore.collection("users").document(uid).collection("supplierInvoices")

    fun observeSuppliers(): Flow<List<Supplier>> {
        val uid = requireUid()
        // Each snapshot emission re-maps the whole collection, ordered by name in ascending order.
        return suppliers(uid).orderBy("name", Query.Direction.ASCENDING).snapshots.map { snap ->
            snap.documents.map { it.toSupplier() }
        }
    }

    suspend fun createSupplier(supplier: Supplier): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(supplier.name.trim().isNotBlank()) { "Indica el nombre del proveedor." }
        val now = System.currentTimeMillis()
        // Calling document with no argument creates a reference with a generated id, so the id is
        // known before the write and is returned afterwards.
        val doc = suppliers(uid).document
        // isNew set to true adds createdAt to the map.
        doc.set(supplier.toFirestoreMap(now, true))
        doc.id
    }

    suspend fun updateSupplier(supplier: Supplier): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(supplier.id.isNotBlank()) { "Falta el proveedor." }
        // The name is checked after trimming, so a name made only of spaces is rejected.
        require(supplier.name.trim().isNotBlank()) { "Indica el nombre del proveedor." }
        val now = System.currentTimeMillis()
        // merge keeps createdAt, which an update map never carries.
        suppliers(uid).document(supplier.id).set(supplier.toFirestoreMap(now, false), merge = true)
    }

    suspend fun deleteSupplier(supplierId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(supplierId.isNotBlank())
        // Only the supplier document is removed. Invoices that store this supplierId keep it.
        suppliers(uid).document(supplierId).delete()
    }

    fun observeInvoices(): Flow<List<SupplierInvoice>> {
        val uid = requireUid()
        return invoices(uid).orderBy("invoiceDateMillis", Query.Direction.DESCENDING).snapshots.map { snap ->
            snap.documents.map { it.toSupplierInvoice() }
        }
    }

    suspend fun createInvoice(invoice: SupplierInvoice): Result<String> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(invoice.localPdfPath.isNotBlank()) { "Adjunta el PDF o imagen de la factura." }
        // Either a supplier name or a non-blank supplierId is enough to pass.
        require(invoice.supplierName.isNotBlank() || !invoice.supplierId.isNullOrBlank()) { "Indica el proveedor." }
        val now = System.currentTimeMillis()
        // A date of zero or less is replaced by the creation time. For example, invoiceDateMillis
        // = 0 stores now.
        val date = invoice.invoiceDateMillis.takeIf { it > 0 } ?: now
        val doc = invoices(uid).document
        doc.set(
            mapOf(
                "supplierId" to invoice.supplierId?.takeIf { it.isNotBlank() },
                "supplierName" to invoice.supplierName.trim(),
                "amount" to invoice.amount,
                "invoiceDateMillis" to date,
                "notes" to invoice.notes.trim(),
                "localPdfPath" to invoice.localPdfPath,
                "ocrText" to invoice.ocrText.trim(),
                "ocrEngine" to invoice.ocrEngine.trim(),
                "ocrAtMillis" to invoice.ocrAtMillis,
                "status" to "pending",
                "createdAtMillis" to now,
                "sentAtMillis" to null,
                "budgetId" to invoice.budgetId?.takeIf { it.isNotBlank() },
                "budgetTitle" to invoice.budgetTitle.trim(),
                "clientName" to invoice.clientName.trim(),
                "kind" to SupplierInvoiceKind.normalize(invoice.kind),
                "updatedAt" to now,
                "createdAt" to now,
            ),
        )
        doc.id
    }

    suspend fun markSent(invoiceIds: List<String>): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        // Blank and duplicate ids are dropped, so ["a", "", "a", "b"] becomes ["a", "b"]. All of
        // them share one timestamp.
        val ids = invoiceIds.filter { it.isNotBlank() }.distinct()
        require(ids.isNotEmpty()) { "No hay facturas para marcar." }
        val now = System.currentTimeMillis()
        // Updates run one at a time, not in a batch. If one fails, the earlier ones stay marked
        // sent, and the error becomes the returned failure.
        ids.forEach { id ->
            invoices(uid).document(id).update(
                mapOf(
                    "status" to "sent",
                    "sentAtMillis" to now,
                    "updatedAt" to now,
                ),
            )
        }
    }

    suspend fun markPending(invoiceId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(invoiceId.isNotBlank())
        val now = System.currentTimeMillis()
        // A Firestore update fails on a document that does not exist, so an unknown id yields a
        // failed Result.
        invoices(uid).document(invoiceId).update(
            mapOf(
                "status" to "pending",
                "sentAtMillis" to null,
                "updatedAt" to now,
            ),
        )
    }

    suspend fun deleteInvoice(invoiceId: String): Result<Unit> = runCatching {
        OfficeSession.requireWritable()
        val uid = requireUid()
        require(invoiceId.isNotBlank())
        val doc = invoices(uid).document(invoiceId)
        // Read the attached file path before the document is gone, then remove the local copy.
        val localPath = doc.get().get<String?>("localPdfPath")
        // If this delete throws, the local file is not touched.
        doc.delete()
        if (!localPath.isNullOrBlank()) {
            deleteLocalFile(localPath)
        }
    }
}

/**
 * Only non-null values go into the map. createdAt is added just for new suppliers, so merge writes
 * leave the stored one in place.
 */
private fun Supplier.toFirestoreMap(nowMillis: Long, isNew: Boolean): Map<String, Any> = buildMap {
    put("name", name.trim())
    put("taxId", taxId.trim())
    put("phone", phone.trim())
    put("email", email.trim())
    put("contactPerson", contactPerson.trim())
    put("address", address.trim())
    put("notes", notes.trim())
    // The discount is clamped to 0 to 100, so 120 is stored as 100 and -5 as 0. The same clamp is
    // applied again on read.
    put("discountPercent", discountPercent.coerceIn(0.0, 100.0))
    put("updatedAt", nowMillis)
    if (isNew) put("createdAt", nowMillis)
}

internal fun DocumentSnapshot.toSupplier(): Supplier = Supplier(
    id = id,
    name = get<String?>("name").orEmpty(),
    taxId = get<String?>("taxId").orEmpty(),
    phone = get<String?>("phone").orEmpty(),
    email = get<String?>("email").orEmpty(),
    contactPerson = get<String?>("contactPerson").orEmpty(),
    address = get<String?>("address").orEmpty(),
    notes = get<String?>("notes").orEmpty(),
    discountPercent = (get<Double?>("discountPercent") ?: 0.0).coerceIn(0.0, 100.0),
)

internal fun DocumentSnapshot.toSupplierInvoice(): SupplierInvoice = SupplierInvoice(
    id = id,
    supplierId = get<String?>("supplierId")?.takeIf { it.isNotBlank() },
    supplierName = get<String?>("supplierName").orEmpty(),
    amount = get<Double?>("amount"),
    invoiceDateMillis = get<Long?>("invoiceDateMillis") ?: System.currentTimeMillis(),
    notes = get<String?>("notes").orEmpty(),
    localPdfPath = get<String?>("localPdfPath").orEmpty(),
    ocrText = get<String?>("ocrText").orEmpty(),
    ocrEngine = get<String?>("ocrEngine").orEmpty(),
    ocrAtMillis = get<Long?>("ocrAtMillis"),
    status = get<String?>("status") ?: "pending",
    createdAtMillis = get<Long?>("createdAtMillis") ?: 0L,
    sentAtMillis = get<Long?>("sentAtMillis"),
    budgetId = get<String?>("budgetId")?.takeIf { it.isNotBlank() },
    budgetTitle = get<String?>("budgetTitle").orEmpty(),
    clientName = get<String?>("clientName").orEmpty(),
    kind = SupplierInvoiceKind.normalize(get<String?>("kind")),
)
