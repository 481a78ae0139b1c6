/*
 * Saves the entry being edited by calling the API through one of four paths: update an existing
 * transfer, update an existing transaction, create a transfer, or create a transaction. In each
 * path the main request runs first, and the label calls follow only if it succeeds. Any failure
 * writes a localized message or the exception text into the shared error state and stops. The
 * close callback runs only when the entry and all its label calls succeed, and the saving flag is
 * cleared on every exit.
 */
package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.CreateTransactionRequest
import com.zalvimex.mobile.data.dto.CreateTransferRequest
import com.zalvimex.mobile.data.dto.LedgerDto

/**
 * A non-null transferId is checked first, so it wins even if transactionId is also set; a new
 * entry is created only when both are null. Every return inside the try still passes through the
 * finally block, so saving becomes false on every exit.
 */
internal suspend fun saveTransaction(
    container: AppContainer,
    transferId: String?,
    amount: Double,
    ctx: Context,
    onClose: () -> Unit,
    transactionId: String?,
    ledger: LedgerDto,
    description: MutableState<String>,
    dateStr: MutableState<String>,
    error: MutableState<String?>,
    transferLabelIds: MutableState<Set<String>>,
    initialTransferLabelIds: MutableState<Set<String>>,
    accountId: MutableState<String?>,
    type: MutableState<String>,
    categoryId: MutableState<String?>,
    transactionLabelIds: MutableState<Set<String>>,
    initialTransactionLabelIds: MutableState<Set<String>>,
    newEntryKind: MutableState<NewEntryKind>,
    sourceAccountId: MutableState<String?>,
    destinationAccountId: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // The service is obtained inside the try, so a failure while getting it is reported
        // through the error state like any other exception.
        val api = container.apiClient.service()
        when {
            transferId != null -> {
                val resp = api.updateTransfer(
                    transferId,
                    mapOf(
                        "amount" to amount,
                        "description" to description.value.trim(),
                        "transferDate" to dateStr.value,
                    ),
                )
                // If the main update fails, no label calls are made and the dialog stays open.
                if (!resp.isSuccessful) {
                    error.value = ctx.getString(R.string.editor_save_failed)
                    return
                }
                // Add newly selected labels, then remove deselected ones.
                var labelsOk = true
                // Labels are synced as two set differences. For example, with initial {a, b} and
                // current {b, c}, only c is added and only a is removed, while b is left
                // untouched.
                for (labelId in transferLabelIds.value) {
                    if (labelId !in initialTransferLabelIds.value) {
                        val lr = api.addLabelToTransfer(transferId, mapOf("labelId" to labelId))
                        if (!lr.isSuccessful) {
                            labelsOk = false
                            break
                        }
                    }
                }
                // Removals run only if every addition succeeded. Calls that already succeeded are
                // not reverted, so a failure midway leaves a partial label set on the server.
                if (labelsOk) {
                    for (labelId in initialTransferLabelIds.value) {
                        if (labelId !in transferLabelIds.value) {
                            val rr = api.removeLabelFromTransfer(transferId, labelId)
                            if (!rr.isSuccessful) {
                                labelsOk = false
                                break
                            }
                        }
                    }
                }
                if (!labelsOk) {
                    error.value = ctx.getString(R.string.editor_labels_apply_failed)
                    return
                }
                // Closing happens only after both the entry update and every label change have
                // succeeded.
                onClose()
            }
            transactionId != null -> {
                // When no account is selected, this returns without sending a request or setting
                // an error message; finally still clears saving.
                val accId = accountId.value ?: return
                val body = buildMap {
                    put("amount", amount)
                    put("description", description.value.trim())
                    put("type", type.value)
                    put("date", dateStr.value)
                    put("accountId", accId)
                    // The category key is left out of the body entirely when no category is
                    // chosen, instead of being sent as null.
                    if (categoryId.value != null) {
                        put("categoryId", categoryId.value!!)
                    }
                }
                val resp = api.updateTransaction(transactionId, body)
                if (!resp.isSuccessful) {
                    error.value = ctx.getString(R.string.editor_save_failed)
                    return
                }
                // Add newly selected labels, then remove deselected ones.
                var labelsOk = true
                // This uses the same add-then-remove diff as the transfer branch, applied to the
                // transaction's own label state.
                for (labelId in transactionLabelIds.value) {
                    if (labelId !in initialTransactionLabelIds.value) {
                        val lr = api.addLabelToTransaction(transactionId, mapOf("labelId" to labelId))
                        if (!lr.isSuccessful) {
                            labelsOk = false
                            break
                        }
                    }
                }
                if (labelsOk) {
                    for (labelId in initialTransactionLabelIds.value) {
                        if (labelId !in transactionLabelIds.value) {
                            val rr = api.removeLabelFromTransaction(transactionId, labelId)
                            if (!rr.isSuccessful) {
                                labelsOk = false
                                break
                            }
                        }
                    }
                }
                if (!labelsOk) {
                    error.value = ctx.getString(R.string.editor_labels_apply_failed)
                    return
                }
                onClose()
            }
            else -> {
                // For new entries, newEntryKind decides between a transfer and a transaction;
                // every kind other than Transfer takes the transaction path.
                if (newEntryKind.value == NewEntryKind.Transfer) {
                    val srcId = sourceAccountId.value ?: return
                    val dstId = destinationAccountId.value ?: return
                    // Choosing the same account as source and destination is rejected locally,
                    // before any request is sent.
                    if (srcId == dstId) {
                        error.value = ctx.getString(R.string.editor_error_transfer_same_account)
                        return
                    }
                    val resp = api.createTransfer(
                        CreateTransferRequest(
                            amount = amount,
                            description = description.value.trim(),
                            sourceAccountId = srcId,
                            destinationAccountId = dstId,
                            ledgerId = ledger.id,
                            transferDate = dateStr.value,
                        ),
                    )
                    if (!resp.isSuccessful) {
                        error.value = ctx.getString(R.string.editor_create_failed)
                        return
                    }
                    // The created entry's id is needed to attach labels. Because a new entry
                    // starts with no labels, every selected label is added and nothing is removed.
                    val created = resp.body()!!
                    var labelsOk = true
                    for (labelId in transferLabelIds.value) {
                        val lr = api.addLabelToTransfer(created.id, mapOf("labelId" to labelId))
                        if (!lr.isSuccessful) {
                            labelsOk = false
                            break
                        }
                    }
                    if (!labelsOk) {
                        error.value = ctx.getString(R.string.editor_labels_apply_failed)
                        return
                    }
                    onClose()
                } else {
                    val accId = accountId.value ?: return
                    // Unlike the update path, categoryId is passed as is, so a null category goes
                    // into the request object.
                    val resp = api.createTransaction(
                        CreateTransactionRequest(
                            amount = amount,
                            description = description.value.trim(),
                            type = type.value,
                            accountId = accId,
                            ledgerId = ledger.id,
                            categoryId = categoryId.value,
                            date = dateStr.value,
                        ),
                    )
                    if (!resp.isSuccessful) {
                        error.value = ctx.getString(R.string.editor_create_failed)
                        return
                    }
                    val created = resp.body()!!
                    var labelsOk = true
                    // A failure here leaves the transaction already created, with only the labels
                    // added before the failed call.
                    for (labelId in transactionLabelIds.value) {
                        val lr = api.addLabelToTransaction(created.id, mapOf("labelId" to labelId))
                        if (!lr.isSuccessful) {
                            labelsOk = false
                            break
                        }
                    }
                    if (!labelsOk) {
                        error.value = ctx.getString(R.string.editor_labels_apply_failed)
                        return
                    }
                    onClose()
                }
            }
        }
    } catch (e: Exception) {
        // The exception's own message is shown when it has one; otherwise the generic editor error
        // string is used.
        error.value = e.message ?: ctx.getString(R.string.editor_error_generic)
    } finally {
        // This runs after success, early returns and caught exceptions alike, so the save control
        // is re-enabled on every path.
        saving.value = false
    }
}
