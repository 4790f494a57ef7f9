/*
 * Removes the observer from the owner's lifecycle when the Compose DisposableEffect is disposed,
 * so it no longer receives lifecycle events.
 */
package ru.lormetor.unlimited

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
