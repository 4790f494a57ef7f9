/*
 * Unlocks the session when no lock gate is needed; otherwise the flag keeps its current value.
 */
package ru.lormetor.unlimited

import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.security.AppLockStore

fun lockGateCheck(
        lockStore: AppLockStore,
        sessionUnlocked: MutableState<Boolean>,
    ) {
        if (!lockStore.needsLockGate()) {
            sessionUnlocked.value = true
        }
    }
