package br.com.brimelix.mesa

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consome os toques sem fazer nada com eles, para que não cheguem ao que está por baixo.
 */
internal object EngolirToques : PointerInputEventHandler {
    /**
     * The empty onTap still makes detectTapGestures consume each tap, so layers underneath never
     * receive it.
     */
    override suspend fun PointerInputScope.invoke() {
        // Do not remove onTap; without it nothing here handles the tap.
        detectTapGestures(onTap = { /* engolido */ })
    }
}
