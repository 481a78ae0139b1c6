/*
 * Keeps the app's session and workspace in one StateFlow of AppUiState, and every change copies
 * the previous value. When the view model is created, bootstrap restores a stored session and
 * loads the workspace. login does the same after a successful request and also saves the session.
 * Bootstrap, login and both refresh paths load ledgers through loadWorkspaceInternal, which
 * decides which ledger is current. Switching ledgers and saving the API address report their
 * outcome through callbacks, not through state.
 */
package com.zalvimex.mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvimex.mobile.BookkeeperApplication
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.ApiErrorBody
import com.zalvimex.mobile.data.dto.LoginRequest
import com.zalvimex.mobile.data.dto.SetCurrentLedgerRequest
import com.zalvimex.mobile.data.dto.UserDto
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Ledger list, current ledger, manual refresh and changing the API address. */
class AppViewModel(
    private val app: BookkeeperApplication,
) : ViewModel() {
    private val container = app.container
    private val gson = Gson()

    /**
     * Only this private flow is written; state exposes it read-only, and update with copy keeps
     * the fields a change does not touch.
     */
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    init {
        bootstrap()
    }

    private fun bootstrap() {
        viewModelScope.launch {
            // Runs before any request, so the stored address is in place before
            // loadWorkspaceInternal calls service().
            container.apiClient.refreshBaseUrlFromPreferences()
            val (token, userJson) = container.preferencesRepository.getStoredSession()
            if (!token.isNullOrBlank()) {
                container.tokenHolder.setToken(token)
                // Malformed user JSON is caught and gives a null user, while isLoggedIn is still
                // set to true.
                val user = try {
                    gson.fromJson(userJson, UserDto::class.java)
                } catch (_: Exception) {
                    null
                }
                _state.update {
                    it.copy(isLoggedIn = true, user = user)
                }
                loadWorkspaceInternal()
            }
            // Because loadWorkspaceInternal suspends, bootstrapping is cleared only after the
            // workspace load finishes, or at once when there is no token.
            _state.update { it.copy(bootstrapping = false) }
        }
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            // Clears the previous attempt's error before the new request.
            _state.update { it.copy(loginError = null) }
            try {
                val response = container.apiClient.service().login(LoginRequest(email, password))
                if (response.isSuccessful) {
                    val body = response.body()!!
                    // The token is set before the session is saved and before
                    // loadWorkspaceInternal runs, the same order bootstrap uses.
                    container.tokenHolder.setToken(body.accessToken)
                    container.preferencesRepository.saveSession(
                        body.accessToken,
                        gson.toJson(body.user),
                    )
                    _state.update {
                        it.copy(
                            isLoggedIn = true,
                            loginError = null,
                            user = body.user,
                        )
                    }
                    loadWorkspaceInternal()
                } else {
                    // Uses the server's ApiErrorBody.error when the error body parses and that
                    // field is non-null. A non-JSON body throws, gives null and falls back to
                    // error_login_failed; use closes the body either way.
                    val msg = response.errorBody()?.use { eb ->
                        try {
                            gson.fromJson(eb.string(), ApiErrorBody::class.java).error
                        } catch (_: Exception) {
                            null
                        }
                    } ?: app.getString(R.string.error_login_failed)
                    _state.update { it.copy(loginError = msg) }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the request, such as network failures, show their message
                // or the generic network string.
                _state.update {
                    it.copy(
                        loginError = e.message ?: app.getString(R.string.error_network),
                    )
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            container.tokenHolder.setToken(null)
            container.preferencesRepository.clearSession()
            // Replaces the whole state, which drops the user, ledgers and
            // contentRefreshGeneration. bootstrapping is false so the reset state does not read as
            // app start.
            _state.value = AppUiState(bootstrapping = false, isLoggedIn = false)
        }
    }

    /** With blockingUi the workspace is first marked as not loaded, and a failure clears the ledgers. */
    private suspend fun loadWorkspaceInternal(blockingUi: Boolean = true) {
        if (blockingUi) {
            _state.update {
                it.copy(workspaceLoaded = false, workspaceError = null)
            }
        } else {
            _state.update {
                it.copy(workspaceError = null)
            }
        }
        try {
            val api = container.apiClient.service()
            val ledgers = api.getLedgers()
            // The two requests run one after the other, and a failure in either goes to the catch
            // below.
            val cur = api.getCurrentLedger()
            // With ledgers [a, b]: an id of "b" picks b, an unknown id "z" or a null id picks a,
            // and an empty list gives null.
            val ledger = cur.currentLedgerId?.let { id ->
                ledgers.find { it.id == id } ?: ledgers.firstOrNull()
            } ?: ledgers.firstOrNull()
            _state.update {
                it.copy(
                    workspaceLoaded = true,
                    ledgers = ledgers,
                    currentLedger = ledger,
                    workspaceError = null,
                )
            }
        } catch (e: Exception) {
            // Ready even on failure, so the UI leaves its loading state and shows workspaceError. A
            // non-blocking reload keeps the ledgers it already had.
            _state.update {
                it.copy(
                    workspaceLoaded = true,
                    workspaceError = e.message ?: app.getString(R.string.error_load_ledgers),
                    ledgers = if (blockingUi) emptyList() else it.ledgers,
                    currentLedger = if (blockingUi) null else it.currentLedger,
                )
            }
        }
    }

    /** Fetches the ledger list and the current ledger again. */
    fun refreshWorkspace() {
        viewModelScope.launch {
            loadWorkspaceInternal(blockingUi = true)
        }
    }

    /** Pull to refresh: reloads the ledgers and increments contentRefreshGeneration. */
    fun pullRefresh() {
        // Set before the coroutine starts, so the flag is visible as soon as pullRefresh returns.
        _state.update { it.copy(pullRefreshInProgress = true) }
        viewModelScope.launch {
            try {
                loadWorkspaceInternal(blockingUi = false)
            } finally {
                _state.update {
                    it.copy(
                        contentRefreshGeneration = it.contentRefreshGeneration + 1,
                        pullRefreshInProgress = false,
                    )
                }
            }
        }
    }

    /** Increments contentRefreshGeneration. */
    fun bumpContentRefresh() {
        _state.update { it.copy(contentRefreshGeneration = it.contentRefreshGeneration + 1) }
    }

    fun switchLedger(ledgerId: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val r = container.apiClient.service().setCurrentLedger(SetCurrentLedgerRequest(ledgerId))
                if (r.isSuccessful) {
                    // Looks the ledger up only in the local list without reloading it; an id
                    // missing from that list sets currentLedger to null.
                    val nextLedger = _state.value.ledgers.find { l -> l.id == ledgerId }
                    _state.update { it.copy(currentLedger = nextLedger) }
                    onDone(true)
                } else {
                    onDone(false)
                }
            } catch (_: Exception) {
                onDone(false)
            }
        }
    }

    /** Saves the API address and refreshes the client's base URL. */
    fun saveApiBaseUrl(url: String, onSaved: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                // A blank address is rejected before preferences are touched.
                if (url.isBlank()) {
                    onSaved(false)
                    return@launch
                }
                container.preferencesRepository.setApiBaseUrl(url)
                // Reloading from preferences makes later service() calls use the new address; the
                // ledgers already loaded are not fetched again.
                container.apiClient.refreshBaseUrlFromPreferences()
                onSaved(true)
            } catch (_: Exception) {
                onSaved(false)
            }
        }
    }
}
