/*
 * Builds the app's navigation graph. A NavHost starting at "home" maps string routes to screens
 * and passes the shared repository and controller down to them. The settings route also receives
 * the import, BLE-send and theme callbacks from the caller. Routes that carry a peer id expect it
 * URL-encoded in the path and decode it before use. Forward and back navigation use mirrored
 * fade-and-slide transitions.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.math.roundToInt
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.ui.theme.ThemeMode

@Composable
fun AppNav(
    repo: MessengerRepository,
    nav: NavHostController,
    onImportPostal: suspend (String) -> Int,
    onRequestImportPostalFile: () -> Unit,
    onOpenBleSendPostal: () -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
) {
    // These fade and slide specs are shared by all four transitions below; the slide lasts 20 ms
    // longer than the fade.
    val navFade = tween<Float>(260, easing = FastOutSlowInEasing)
    val navSlide = tween<IntOffset>(280, easing = FastOutSlowInEasing)
    // Moving forward, the new screen slides in from 12% of the width to the right. For a 1080 px
    // width that is an offset of 130 px, coerced to at least 1 px. The old screen drifts 8% to the
    // left, and popping reverses both directions.
    NavHost(
        navController = nav,
        startDestination = "home",
        enterTransition = {
            fadeIn(animationSpec = navFade, initialAlpha = 0f) +
                slideInHorizontally(animationSpec = navSlide) { w ->
                    (w * 0.12f).roundToInt().coerceAtLeast(1)
                }
        },
        exitTransition = {
            fadeOut(animationSpec = navFade, targetAlpha = 0f) +
                slideOutHorizontally(animationSpec = navSlide) { w -> (-w * 0.08f).roundToInt() }
        },
        popEnterTransition = {
            fadeIn(animationSpec = navFade, initialAlpha = 0f) +
                slideInHorizontally(animationSpec = navSlide) { w -> (-w * 0.08f).roundToInt() }
        },
        popExitTransition = {
            fadeOut(animationSpec = navFade, targetAlpha = 0f) +
                slideOutHorizontally(animationSpec = navSlide) { w ->
                    (w * 0.12f).roundToInt().coerceAtLeast(1)
                }
        },
    ) {
        composable("home") {
            HomeScreen(repo, nav)
        }
        composable("global_search") {
            GlobalSearchScreen(repo, nav)
        }
        // If the peer argument is absent, the lambda returns early and the destination draws
        // nothing.
        composable(
            "group_info/{peer}",
            arguments = listOf(navArgument("peer") { type = NavType.StringType }),
        ) { entry ->
            val enc = entry.arguments?.getString("peer") ?: return@composable
            // Peer ids are URL-encoded when the route is built, so reserved characters such as
            // slashes survive in one path segment. If decoding throws, the raw segment is used
            // as-is.
            val peer = runCatching { URLDecoder.decode(enc, StandardCharsets.UTF_8.name()) }
                .getOrElse { enc }
            // Keying on peer discards remembered screen state when the group changes, so one
            // group's state is not reused for another.
            key(peer) {
                // onOpenChat encodes the peer the same way and passes "_" as focusId. "_" is also
                // the chat route's default focusId.
                GroupInfoScreen(
                    repo = repo,
                    groupPeerId = peer,
                    onBack = { nav.popBackStack() },
                    onOpenChat = {
                        nav.navigate("chat/${URLEncoder.encode(peer, StandardCharsets.UTF_8.name())}/_") {
                            launchSingleTop = true
                        }
                    },
                )
            }
        }
        composable("settings") {
            SettingsScreen(
                repo = repo,
                nav = nav,
                onImportPostal = onImportPostal,
                onRequestImportPostalFile = onRequestImportPostalFile,
                onOpenBleSendPostal = onOpenBleSendPostal,
                themeMode = themeMode,
                onThemeModeChange = onThemeModeChange,
            )
        }
        composable("dev_diagnostics") {
            DevDiagnosticsScreen(repo, nav)
        }
        composable(
            "chat/{peer}/{focusId}",
            arguments =
                listOf(
                    navArgument("peer") { type = NavType.StringType },
                    navArgument("focusId") {
                        type = NavType.StringType
                        defaultValue = "_"
                    },
                ),
        ) { entry ->
            val encPeer = entry.arguments?.getString("peer") ?: return@composable
            val peer = runCatching { URLDecoder.decode(encPeer, StandardCharsets.UTF_8.name()) }
                .getOrElse { encPeer }
            // focusId falls back to "_" here too. Unlike peer, it is not URL-decoded.
            val focus = entry.arguments?.getString("focusId") ?: "_"
            // Keying on both values rebuilds ChatScreen's state when either the peer or the focus
            // id changes, even for the same chat.
            key(peer, focus) {
                ChatScreen(repo, peer, nav, focus)
            }
        }
    }
}
