/*
 * Renders a scrollable settings form that shows the signed-in user's email, lets the user edit and
 * save the server base URL, reload ledgers, and open ledger setup. The URL field starts from a
 * fixed default, then takes the stored preference when the screen first composes and again each
 * time the view model's contentRefreshGeneration changes. Saving goes through
 * model.saveApiBaseUrl, whose result callback sets a status line that any later edit clears.
 * Ledger reloading is handed to the view model, and navigation to ledger setup is left to the
 * caller's callback.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.ui.LocalAppContainer
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

@Composable
fun SettingsScreen(
  model: AppViewModel,
  onOpenLedgerSetup: () -> Unit,
) {
  val context = LocalContext.current
  val state by model.state.collectAsState()
  val container = LocalAppContainer.current
  val user = state.user
  // Holds the field text, which both this default and the loaded value store without trailing
  // slashes.
  var serverUrl by remember { mutableStateOf("https://money.example".trimEnd('/')) }
  // Null means no status line is shown.
  var saveMessage by remember { mutableStateOf<String?>(null) }
  // Load the stored server URL, if any, and reload it when the content is refreshed.
  LaunchedEffect(Unit, state.contentRefreshGeneration) {
    container.preferencesRepository.getApiBaseUrlOrNull()?.let { serverUrl = it.trimEnd('/') }
  }
  Column(
    modifier =
      Modifier
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(12.dp))
    Text(
      stringResource(R.string.settings_signed_in_as),
      style = MaterialTheme.typography.labelMedium,
    )
    // Shows the em-dash resource when there is no user or the user has no email.
    Text(user?.email ?: stringResource(R.string.settings_em_dash), style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
      value = serverUrl,
      onValueChange = {
        serverUrl = it
        saveMessage = null
      },
      modifier = Modifier.fillMaxWidth(),
      label = { Text(stringResource(R.string.login_api_base_url)) },
      singleLine = true,
    )
    Button(
      onClick = {
        model.saveApiBaseUrl(serverUrl) { ok ->
          saveMessage =
            if (ok) context.getString(R.string.settings_saved_hint) else context.getString(R.string.settings_save_failed_hint)
        }
      },
      modifier = Modifier.padding(top = 8.dp),
    ) {
      Text(stringResource(R.string.settings_save_server_url))
    }
    saveMessage?.let { msg ->
      Text(msg, modifier = Modifier.padding(top = 8.dp))
    }
    Spacer(Modifier.height(24.dp))
    Button(onClick = { model.refreshWorkspace() }) {
      Text(stringResource(R.string.settings_reload_ledgers))
    }
    Spacer(Modifier.height(16.dp))
    Button(onClick = onOpenLedgerSetup, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
      Text(stringResource(R.string.settings_ledger_setup))
    }
    Spacer(Modifier.height(8.dp))
    Text(
      stringResource(R.string.settings_website_note),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
