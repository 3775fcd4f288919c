/*
 * Draws a vertical volume panel: a column with either a max-volume button or a status icon at the
 * top, a rotated Slider filling the remaining height, an optional mute button and a percent label.
 * The caller owns the volume. Every control only reports a new value through onVolumeChange, and
 * the panel redraws from the volume and isMuted passed back. A private layout modifier stands the
 * horizontal Slider upright, and VolumeControl wraps the panel with its default size and styling.
 */
package com.mirolin.shortdrama.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * 垂直音量控制条
 * - 支持旋转 Slider 实现纵向
 * - 支持点击顶部/底部直接设置 100% / 0%
 * - 支持静音显示不同图标
 */
@Composable
fun VolumeControlPro(
    volume: Float,                        // 0f..1f
    isMuted: Boolean = false,             // 可选：如果上层已有静音态
    onVolumeChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 56.dp,
    height: Dp = 320.dp,
    showLabel: Boolean = true,
    animated: Boolean = true,
    showButtons: Boolean = true,
    cornerRadius: Dp = 30.dp,
    backgroundAlpha: Float = 0.6f
) {
    // Mute wins over volume, and out-of-range input is clamped: volume 1.4 shows as 1f, and any
    // volume with isMuted shows as 0f. While isMuted stays true, the slider and label stay at zero
    // whatever value the caller sends back.
    val display = (if (isMuted) 0f else volume).coerceIn(0f, 1f)

    // Only the slider position uses the eased value. The label and status icon read display
    // directly, so they jump to the new number while the thumb glides.
    val anim = if (animated) animateFloatAsState(targetValue = display).value else display

    Column(
        modifier = modifier
            .width(width)
            .height(height)
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = backgroundAlpha),
                shape = RoundedCornerShape(cornerRadius)
            )
            .padding(horizontal = 8.dp, vertical = 10.dp)
            .semantics { contentDescription = "Vertical volume control" },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // With buttons hidden, the top slot only shows state: the icon switches to the muted
        // speaker exactly when display is 0.
        if (showButtons) {
            // 顶部：100%
            IconButton(
                onClick = { onVolumeChange(1f) },
                modifier = Modifier.size(28.dp)
            ) {
                Icon(Icons.Default.VolumeUp, contentDescription = "Max volume")
            }
        } else {
            // 顶部：当前图标
            Icon(
                imageVector = if (display > 0f) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                contentDescription = "Volume",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }

        Spacer(Modifier.height(6.dp))

        // 用 Box 固定 Slider 区域
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The surrounding Box has weight 1, so the slider gets whatever height is left after
            // the icons, spacers and label. fillMaxSize then passes that exact box size to
            // asVerticalRotated as fixed constraints.
            Slider(
                value = anim,
                onValueChange = { v -> onVolumeChange(v.coerceIn(0f, 1f)) },
                modifier = Modifier
                    .fillMaxSize()
                    .asVerticalRotated(),
                valueRange = 0f..1f,
                steps = 0,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = Color.White.copy(alpha = 0.3f)
                )
            )
        }

        Spacer(Modifier.height(6.dp))

        // Sending 0f reports a zero volume but does not change isMuted, which only the caller
        // controls.
        if (showButtons) {
            // 底部：0%
            IconButton(
                onClick = { onVolumeChange(0f) },
                modifier = Modifier.size(28.dp)
            ) {
                Icon(Icons.Default.VolumeOff, contentDescription = "Mute")
            }
            Spacer(Modifier.height(2.dp))
        }

        if (showLabel) {
            // Rounds the unanimated fraction, so 0.456 becomes 45.6 and shows as 46%.
            Text(
                text = "${(display * 100).roundToInt()}%",
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/** 让普通 Slider 在旋转 270° 后实现“竖向手感”：交换宽高约束后测量，再绕中心旋转 */
private fun Modifier.asVerticalRotated(): Modifier =
    this
        .layout { measurable, constraints ->
            val placeable = measurable.measure(
                Constraints(
                    minWidth = constraints.minHeight,
                    maxWidth = constraints.maxHeight,
                    minHeight = constraints.minWidth,
                    maxHeight = constraints.maxWidth
                )
            )
            // For a 40×200 px box, the slider is measured 200 wide and 40 tall, and this layout
            // reports 40×200 back to the parent. Placing it at x = (40 − 200)/2 = −80 and y = (200
            // − 40)/2 = 80 puts the slider's centre at (20, 100), which is the centre of the box.
            layout(placeable.height, placeable.width) {
                placeable.placeRelative(
                    x = (placeable.height - placeable.width) / 2,   // 注意：x/y 互换
                    y = (placeable.width - placeable.height) / 2
                )
            }
        }
        .graphicsLayer {
            // Turning the centred bar 270° about its middle stands it upright inside the reported
            // bounds. In a left-to-right layout the 0 end lands at the bottom and 1 at the top,
            // matching the top and bottom buttons. Touches pass through the same layer, so
            // dragging along the visible track moves the value.
            rotationZ = 270f
            transformOrigin = TransformOrigin.Center
        }

/**
 * Keeps all of VolumeControlPro's defaults: 56×320 dp, label, buttons, animation, 30 dp corners
 * and 0.6 background alpha.
 */
@Composable
fun VolumeControl(
    volume: Float, // 0f..1f
    isMuted: Boolean = false,
    onVolumeChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    VolumeControlPro(
        volume = volume,
        isMuted = isMuted,
        onVolumeChange = onVolumeChange,
        modifier = modifier
    )
}
