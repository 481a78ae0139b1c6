/*
 * Builds AppViewModel for the ViewModel provider, handing it the application; any class that
 * AppViewModel cannot be assigned to gets an IllegalArgumentException.
 */
package com.zalvimex.mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zalvimex.mobile.BookkeeperApplication

class AppViewModelFactory(
  private val app: BookkeeperApplication,
) : ViewModelProvider.Factory {
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    @Suppress("UNCHECKED_CAST")
    if (modelClass.isAssignableFrom(AppViewModel::class.java)) {
      return AppViewModel(app) as T
    }
    throw IllegalArgumentException("Unknown ViewModel class")
  }
}
