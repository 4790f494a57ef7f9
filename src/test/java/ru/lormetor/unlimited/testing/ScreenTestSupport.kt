package ru.lormetor.unlimited.testing

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import ru.lormetor.unlimited.MeshApp
import org.json.JSONObject
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

/** The app started past the catalog onboarding, on its home screen. */
fun homeScreen(): AppDriver {
    (RuntimeEnvironment.getApplication() as MeshApp).repository.publicCatalogOnboardingDone = true
    // The onboarding flag is set before the driver is built, so the first screen awaited is the
    // home screen with its "Mesh Unlimited" title.
    return AppDriver().apply { waitFor("Mesh Unlimited") }
}

/** Clicks (or long-clicks) the last node showing exactly [text], i.e. the one in the topmost window. */
fun AppDriver.tap(text: String, long: Boolean = false) {
    // A long tap looks for the long-click action instead of the click action, both on the matched
    // node and on its parents.
    val key = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
    var n: SemanticsNode? = nodes().lastOrNull { n ->
        text in n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    } ?: error("'$text' not on screen: ${texts()}")
    // A text usually sits on a child of the clickable row, so parents are climbed until one
    // carries the action. Reaching the root without one fails the check below.
    while (n != null && n.config.getOrNull(key) == null) n = n.parent
    checkNotNull(n) { "'$text' has no $key" }.config[key].action!!.invoke()
    idle()
}

/** Stores an incoming message from [peer] (private, public key) as if it came in a postal package; returns its id. */
suspend fun MessengerRepository.receive(peer: Pair<String, String>, text: String): String {
    // The chat key is agreed from the peer's side: its private key with this identity's public
    // key.
    val key = MessageCipher.agreeChatKey(peer.first, peer.second, identity.publicKeyHex)
    val (nonce, ct) = MessageCipher.encrypt(MessageEnvelope.plainText(text).toClearTextForWire(), key)
    val b64 = java.util.Base64.getEncoder()
    val id = UUID.randomUUID().toString()
    // The message is stored under the sender's public key. Nonce and ciphertext go in as Base64
    // strings beside a fresh random id.
    insertSinglePostalMessage(peer.second, JSONObject().put("id", id).put("nonce", b64.encodeToString(nonce)).put("ct", b64.encodeToString(ct)))
    return id
}
