/*
 * Draws a frosted-glass look: a fixed diagonal gradient backdrop, translucent white surfaces with
 * a soft shadow and bright rim, a floating top bar and small section labels. Each surface adds its
 * shadow, then clips to its shape, fills with semi-transparent white and draws a border, so the
 * backdrop shows through. Caller modifiers are chained after that styling. The text parts read
 * MaterialTheme, so they must run inside it.
 */
package ru.lormetor.unlimited.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Private and rounder than the public shapes, used only by the top bar's pill.
 */
private val IslandShape = RoundedCornerShape(28.dp)
val MeshGlassShapeLarge = RoundedCornerShape(22.dp)
val MeshGlassShapeBubble = RoundedCornerShape(18.dp)

@Composable
fun MeshGradientBackground(modifier: Modifier = Modifier) {
    // The end offset is in pixels, not dp, so the gradient spans 1200 by 1800 px on any density;
    // past that point the default clamp tile mode keeps the last color.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFDCEBFF),
                        Color(0xFFEEF4FF),
                        Color(0xFFF5F6FA)
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(1200f, 1800f)
                )
            )
    )
}

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = MeshGlassShapeLarge,
    content: @Composable BoxScope.() -> Unit
) {
    // Shadow precedes clip so it is not cut off; the caller's modifier comes last, so its padding
    // ends up inside the glass fill.
    Box(
        modifier = Modifier
            .shadow(
                elevation = 16.dp,
                shape = shape,
                ambientColor = Color(0x14000000),
                spotColor = Color(0x0A000000)
            )
            .clip(shape)
            .background(Color.White.copy(alpha = 0.38f))
            .border(1.dp, Color.White.copy(alpha = 0.55f), shape)
            .then(modifier)
    ) { content() }
}

@Composable
fun IslandTopBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable RowScope.() -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {}
) {
    // Status bar height plus a 6dp gap; a 24dp status bar gives 30dp of top padding, keeping the
    // bar clear of system icons.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = top + 6.dp)
            .padding(horizontal = 20.dp)
            .then(modifier)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 20.dp,
                    shape = IslandShape,
                    ambientColor = Color(0x18000000),
                    spotColor = Color(0x08000000)
                )
                .clip(IslandShape)
                .background(Color.White.copy(alpha = 0.42f))
                .border(1.2.dp, Color.White.copy(alpha = 0.6f), IslandShape)
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            navigationIcon()
            // weight(1f) gives the title the width left after icon and actions, and centering
            // applies within that span, so the title sits mid-screen only when both sides are
            // equally wide.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )
            Row(verticalAlignment = Alignment.Top) { actions() }
        }
    }
}

@Composable
fun GlassSectionTitle(text: String, modifier: Modifier = Modifier) {
    val s = MaterialTheme.typography.labelSmall.copy(
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        letterSpacing = 0.6.sp
    )
    // This padding is appended after the caller's modifier, so it lies inside whatever the caller
    // set.
    Text(
        text = text,
        style = s,
        modifier = modifier.padding(start = 6.dp, top = 8.dp, bottom = 6.dp)
    )
}
