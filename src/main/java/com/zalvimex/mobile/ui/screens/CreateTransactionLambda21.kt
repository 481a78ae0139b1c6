package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.data.dto.LedgerDto
import kotlinx.coroutines.CoroutineScope

/**
 * A no-argument callback that holds everything launchCreateTransaction needs. The MutableState
 * fields are kept as holders rather than values, so the callee reads whatever they contain when it
 * runs. The plain values peopleChoices, note and options stay fixed at what they were when this
 * object was built.
 */
class CreateTransactionLambda21(
    private val scope: CoroutineScope,
    private val direction: MutableState<MoneyDirection>,
    private val amount: MutableState<String>,
    private val currency: MutableState<String>,
    private val container: AppContainer,
    private val peopleChoices: String,
    private val context: Context,
    private val onCreated: () -> Unit,
    private val note: String,
    private val options: LedgerDto,
    private val scannedItems: MutableState<List<ScannedTransactionItem>>,
    private val businessPlace: MutableState<String>,
    private val businessCity: MutableState<String>,
    private val businessTownRegion: MutableState<String>,
    private val businessPhone: MutableState<String>,
    private val businessWebsite: MutableState<String>,
    private val moneyCategories: MutableState<List<String>>,
    private val selectedMoneyCategories: MutableState<List<String>>,
    private val categoryNames: MutableState<Map<String, String>>,
    private val isSubmitting: MutableState<Boolean>,
    private val submitError: MutableState<String?>,
    private val businessValidationError: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call starts a fresh launchCreateTransaction with the same captured arguments.
     */
    override fun invoke() = launchCreateTransaction(
        scope = scope,
        direction = direction,
        amount = amount,
        currency = currency,
        container = container,
        `peopleChoices` = peopleChoices,
        context = context,
        onCreated = onCreated,
        note = note,
        `options` = options,
        scannedItems = scannedItems,
        businessPlace = businessPlace,
        businessCity = businessCity,
        businessTownRegion = businessTownRegion,
        businessPhone = businessPhone,
        businessWebsite = businessWebsite,
        moneyCategories = moneyCategories,
        selectedMoneyCategories = selectedMoneyCategories,
        categoryNames = categoryNames,
        isSubmitting = isSubmitting,
        submitError = submitError,
        businessValidationError = businessValidationError,
    )
}
