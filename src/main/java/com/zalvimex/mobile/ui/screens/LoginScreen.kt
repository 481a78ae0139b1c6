/*
 * Sign-in screen that lets the user choose which server the app talks to and then log in through
 * AppViewModel. The URL field starts from the build's default and is replaced once by a stored
 * URL. Saving the URL is a separate action: its result comes back through a callback and is shown
 * below the button. Login sends the email and password as typed, and its failure text comes from
 * the view model's shared state rather than from a callback.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.BuildConfig
import com.zalvimex.mobile.R
import com.zalvimex.mobile.ui.LocalAppContainer
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

@Composable
fun LoginScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val container = LocalAppContainer.current
    // Plain remember, so after an activity recreation the URL and its message reset and the effect
    // below loads the stored URL again. Email and password use rememberSaveable and survive
    // recreation.
    var serverUrl by remember { mutableStateOf(BuildConfig.DEFAULT_API_BASE_URL) }
    var urlMessage by remember { mutableStateOf<String?>(null) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The stored server URL, when there is one, replaces the build's default.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. A null result keeps whatever the field
        // already holds.
        container.preferencesRepository.getApiBaseUrlOrNull()?.let { serverUrl = it }
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.login_brand_title), style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(R.string.login_intro), style = MaterialTheme.typography.bodyMedium)
            // Any edit clears the message, so a saved or failed note never describes text that has
            // since changed.
            OutlinedTextField(
                value = serverUrl,
                onValueChange = {
                    serverUrl = it
                    urlMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_api_base_url)) },
                supportingText = { Text(stringResource(R.string.login_api_url_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            // The callback runs outside composition, so the message is resolved with
            // context.getString instead of stringResource. The ok flag picks either the saved text
            // or the failure hint.
            OutlinedButton(onClick = {
                vm.saveApiBaseUrl(serverUrl) { ok ->
                    urlMessage = context.getString(if (ok) R.string.login_saved else R.string.settings_save_failed_hint)
                }
            }) {
                Text(stringResource(R.string.login_save_server_url))
            }
            // Stays visible until the next edit of the URL field.
            urlMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // Only the email and password are passed, untrimmed. The URL field's text reaches the
            // view model only through the save button above.
            Button(onClick = { vm.login(email, password) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.login_button))
            }
            // Shown only while the shared state carries a login error.
            state.loginError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Text(
                stringResource(R.string.login_jwt_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
