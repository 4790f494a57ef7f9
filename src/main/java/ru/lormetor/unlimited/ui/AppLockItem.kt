/*
 * Shows the app lock settings as a card inside a lazy list item, passing every argument to
 * AppLockCardContent unchanged. The caller owns the MutableState holders, so values written by the
 * content persist in the caller's state.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.lormetor.unlimited.security.AppLockStore

/** App lock card. */
@Composable
fun LazyItemScope.AppLockItem(
    appLockEnabled: Boolean,
    hasAppLockPin: Boolean,
    lockStore: AppLockStore,
    pinSetupDraft: MutableState<String>,
    pinSetupConfirmDraft: MutableState<String>,
    pinSetupOpen: MutableState<Boolean>,
    disableAppLockConfirm: MutableState<Boolean>,
    biometricUnlockOn: Boolean
) {
    // The 10dp bottom padding separates this card from the next list item.
    Card(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        // Arguments are positional, so same-typed Boolean and MutableState values would silently
        // swap if reordered.
        AppLockCardContent(
            appLockEnabled,
            hasAppLockPin,
            lockStore,
            pinSetupDraft,
            pinSetupConfirmDraft,
            pinSetupOpen,
            disableAppLockConfirm,
            biometricUnlockOn
        )
    }
}
