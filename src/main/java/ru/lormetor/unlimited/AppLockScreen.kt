package ru.lormetor.unlimited

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ru.lormetor.unlimited.security.AppLockStore

/**
 * The lock gate: the PIN field, and biometric unlock where the user turned it on and the device
 * can do it (offered once on entry, then through a button).
 */
@Composable
internal fun AppLockScreen(activity: MainActivity, lockStore: AppLockStore, onUnlocked: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val biometric = remember {
        lockStore.isBiometricUnlockEnabled() &&
            BiometricManager.from(activity).canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }
    val prompt = remember {
        if (!biometric) return@remember null
        BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlocked()
            },
        )
    }
    val promptInfo = remember {
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.app_lock_biometric_title))
            .setSubtitle(activity.getString(R.string.app_lock_biometric_subtitle))
            .setNegativeButtonText(activity.getString(R.string.app_lock_pin_label))
            .setAllowedAuthenticators(BIOMETRIC_WEAK)
            .build()
    }
    LaunchedEffect(prompt) { prompt?.authenticate(promptInfo) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Lock, contentDescription = null)
        Text(stringResource(R.string.app_lock_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.app_lock_hint), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = pin,
            onValueChange = { v ->
                pin = v.filter { it.isDigit() }.take(AppLockStore.PIN_LEN_MAX)
                wrong = false
            },
            label = { Text(stringResource(R.string.app_lock_pin_label)) },
            isError = wrong,
            supportingText = if (wrong) ({ Text(stringResource(R.string.app_lock_pin_wrong)) }) else null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        Button(
            enabled = pin.length >= AppLockStore.PIN_LEN_MIN,
            onClick = {
                if (lockStore.verifyPin(pin)) {
                    onUnlocked()
                } else {
                    wrong = true
                    pin = ""
                }
            },
        ) { Text(stringResource(R.string.app_lock_unlock)) }
        if (prompt != null) {
            TextButton(onClick = { prompt.authenticate(promptInfo) }) {
                Text(stringResource(R.string.app_lock_biometric_again))
            }
        }
    }
}
