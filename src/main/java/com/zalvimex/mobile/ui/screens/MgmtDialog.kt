/*
 * Sealed type naming each dialog for managing categories, accounts, labels and ledger members,
 * along with the item it acts on.
 */
package com.zalvimex.mobile.ui.screens

import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerMemberDto

/**
 * Add cases carry nothing, while edit, delete and remove cases hold the existing item, and a when
 * over this type must cover every case.
 */
internal sealed class MgmtDialog {
    data object AddCategory : MgmtDialog()
    data class EditCategory(val category: CategoryDto) : MgmtDialog()
    data class DeleteCategory(val category: CategoryDto) : MgmtDialog()
    data object AddAccount : MgmtDialog()
    data class EditAccount(val account: AccountDto) : MgmtDialog()
    data class DeleteAccount(val account: AccountDto) : MgmtDialog()
    data object AddLabel : MgmtDialog()
    data class EditLabel(val label: LabelWithUsageCountDto) : MgmtDialog()
    data class DeleteLabel(val label: LabelWithUsageCountDto) : MgmtDialog()
    data class RemoveMember(val member: LedgerMemberDto) : MgmtDialog()
}
