/*
 * Gives a Compose layer a gooey metaball look on API 33 and up. The content is first blurred with
 * radius 9, then an AGSL shader turns the soft alpha into a hard edge, so nearby shapes merge.
 */
package com.drarolix.ui.deck

import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Maps alpha 0.5 to 0.55 onto 0 to 1 (alpha*20-10, clamped), un-premultiplies the colour, then
 * premultiplies it by the new alpha.
 */
private const val GOO_AGSL = """
uniform shader content;
half4 main(float2 coord) {
    half4 c = content.eval(coord);
    half a = clamp(c.a * 20.0 - 10.0, 0.0, 1.0);
    half3 straight = c.a > 0.001 ? c.rgb / c.a : c.rgb;
    return half4(straight * a, a);
}
"""

/** API≥33 启用 gooey metaball（模糊后按 alpha 阈值化）；未启用或更低 API 时返回自身。 */
fun Modifier.gooEffect(enabled: Boolean = true): Modifier {
    if (!enabled || Build.VERSION.SDK_INT < 33) return this
    return this.graphicsLayer {
        val threshold = android.graphics.RenderEffect.createRuntimeShaderEffect(
            android.graphics.RuntimeShader(GOO_AGSL), "content")
        val blur = android.graphics.RenderEffect.createBlurEffect(
            9f, 9f, android.graphics.Shader.TileMode.DECAL)
        renderEffect = android.graphics.RenderEffect.createChainEffect(threshold, blur).asComposeRenderEffect()
        // Clipping is off so the blur can spread past the layer bounds.
        clip = false
    }
}
