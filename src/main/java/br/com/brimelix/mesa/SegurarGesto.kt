package br.com.brimelix.mesa

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Para botão que reage ao segurar (tocar e manter): espera o dedo baixar e, se ele não for
 * solto em até [milis] ms, roda [acao]. Se o dedo sobe antes disso, nada roda.
 */
internal suspend fun AwaitPointerEventScope.esperarSoltar(milis: Long, acao: () -> Unit) {
    // requireUnconsumed = false lets the press start even when another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    // Lifting or cancelling the touch within milis ms ends this wait early, which skips acao.
    val soltou = withTimeoutOrNull(milis) { waitForUpOrCancellation(); true }
    if (soltou == null) acao()
}
