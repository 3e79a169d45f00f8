package br.com.brimelix.mesa

import android.os.SystemClock

/** Aviso exibido na tela; [erro] marca os avisos de falha. */
data class Aviso(
    val texto: String,
    val erro: Boolean = false,
    val id: Long = SystemClock.uptimeMillis(),
)
