package com.zalvimex.mobile.ui.viewmodel

import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.UserDto

/**
 * Defaults describe the state before startup finishes: still bootstrapping, logged out, no
 * workspace or ledger loaded.
 */
data class AppUiState(
  val bootstrapping: Boolean = true,
  val isLoggedIn: Boolean = false,
  val loginError: String? = null,
  val workspaceLoaded: Boolean = false,
  val ledgers: List<LedgerDto> = emptyList(),
  val currentLedger: LedgerDto? = null,
  val user: UserDto? = null,
  val workspaceError: String? = null,
  /** Incremented when tab content should reload. */
  val contentRefreshGeneration: Long = 0,
  /** True while a pull-to-refresh is in progress. */
  val pullRefreshInProgress: Boolean = false,
)
