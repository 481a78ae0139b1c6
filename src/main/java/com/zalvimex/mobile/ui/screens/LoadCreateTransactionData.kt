/*
 * Fills a set of Compose state holders for the transaction editor from the ledger API, running as
 * a suspend call. Lists and ledger defaults are loaded first and published before anything else.
 * One of three branches is then taken: transfer id first, then new entry when no transaction id,
 * otherwise the existing transaction. The loading flag brackets the whole call and any exception
 * becomes the error message.
 */
package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.TransferDetailResponse
import com.zalvimex.mobile.util.pickDefaultTransactionAccount
import com.zalvimex.mobile.util.pickDefaultTransferAccounts

// Loads accounts, categories, labels and defaults, then fills the editor from an existing
// transfer, an existing transaction, or the ledger defaults for a new entry.
internal suspend fun loadCreateTransactionData(
    container: AppContainer,
    ledger: LedgerDto,
    transferId: String?,
    ctx: Context,
    transactionId: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    accounts: MutableState<List<AccountDto>>,
    categories: MutableState<List<CategoryDto>>,
    labels: MutableState<List<LabelWithUsageCountDto>>,
    transferDetail: MutableState<TransferDetailResponse?>,
    amountStr: MutableState<String>,
    description: MutableState<String>,
    dateStr: MutableState<String>,
    transferLabelIds: MutableState<Set<String>>,
    initialTransferLabelIds: MutableState<Set<String>>,
    transactionLabelIds: MutableState<Set<String>>,
    initialTransactionLabelIds: MutableState<Set<String>>,
    type: MutableState<String>,
    accountId: MutableState<String?>,
    categoryId: MutableState<String?>,
    sourceAccountId: MutableState<String?>,
    destinationAccountId: MutableState<String?>,
) {
    // Set before the try so the finally block can clear it on every exit, including the early
    // returns.
    loading.value = true
    error.value = null
    try {
        val api = container.apiClient.service()
        // These three results are used directly, so a failed call can only surface as an
        // exception, which lands in the catch below.
        val acc = api.getAccounts(ledger.id)
        val cat = api.getCategories(ledger.id)
        val labelsList = api.getLabels(ledger.id, false)
        val defaultsResp = api.getLedgerAccountDefaults(ledger.id)
        // A failed defaults request does not stop the load; it only leaves the default pickers
        // without preferred ids.
        val defaults = if (defaultsResp.isSuccessful) defaultsResp.body() else null
        // Published before branching, so the pickers keep their lists even when the transfer or
        // transaction fetch fails.
        accounts.value = acc
        categories.value = cat
        labels.value = labelsList
        if (transferId != null) {
            val tr = api.getTransfer(transferId)
            if (!tr.isSuccessful) {
                error.value = ctx.getString(R.string.editor_load_transfer_failed)
                transferDetail.value = null
                return
            }
            // A successful response with no body makes this throw, and the catch turns it into an
            // error message.
            val transfer = tr.body()!!
            transferDetail.value = transfer
            amountStr.value = transfer.amount.toString()
            description.value = transfer.description
            // Keeps at most the first ten characters; a shorter string is kept unchanged.
            dateStr.value = transfer.transferDate.take(10)
            // Null labels give an empty set, and repeated ids collapse into one entry.
            transferLabelIds.value = transfer.labels?.map { it.id }?.toSet() ?: emptySet()
            // Both states end up holding the same set as the starting snapshot.
            initialTransferLabelIds.value = transferLabelIds.value
            // Clears the other entry kind's labels so none survive from an earlier load.
            transactionLabelIds.value = emptySet()
            initialTransactionLabelIds.value = emptySet()
        } else if (transactionId == null) {
            // A new entry leaves amount, description, date, type and category at their current
            // values.
            transferDetail.value = null
            accountId.value = pickDefaultTransactionAccount(acc, defaults?.defaultTransactionAccountId)
            val (firstId, secondId) = pickDefaultTransferAccounts(acc, defaults)
            sourceAccountId.value = firstId
            destinationAccountId.value = secondId
            transactionLabelIds.value = emptySet()
            transferLabelIds.value = emptySet()
            initialTransactionLabelIds.value = emptySet()
            initialTransferLabelIds.value = emptySet()
        } else {
            val tx = api.getTransaction(transactionId)
            if (!tx.isSuccessful) {
                error.value = ctx.getString(R.string.editor_load_transaction_failed)
                // Unlike the transfer failure, this path leaves transferDetail and the editor
                // fields untouched.
                return
            }
            val transaction = tx.body()!!
            transferDetail.value = null
            amountStr.value = transaction.amount.toString()
            description.value = transaction.description
            type.value = transaction.type
            accountId.value = transaction.accountId
            categoryId.value = transaction.categoryId
            dateStr.value = transaction.date.take(10)
            transactionLabelIds.value = transaction.labels?.map { it.id }?.toSet() ?: emptySet()
            initialTransactionLabelIds.value = transactionLabelIds.value
            transferLabelIds.value = emptySet()
            initialTransferLabelIds.value = emptySet()
        }
    } catch (e: Exception) {
        // Exceptions with a null message fall back to the generic load-failed string.
        error.value = e.message ?: ctx.getString(R.string.editor_load_failed)
    } finally {
        loading.value = false
    }
}
