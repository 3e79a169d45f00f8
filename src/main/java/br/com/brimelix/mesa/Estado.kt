/*
 * Shared millisecond durations plus one pt-BR currency formatter, created once and reused by every
 * call to reais.
 */
package br.com.brimelix.mesa

import java.text.NumberFormat
import java.util.Locale

// ── Tempos (ms) ──────────────────────────────────────────────────────────────

/** 4 s. */
internal const val CONSULTA_MS = 4_000L
/** 3 min. */
internal const val CARDAPIO_MS = 180_000L
/** 10 minutos. */
internal const val DEMORA_MS = 10L * 60L * 1000L
/** 12 horas. */
internal const val GUARDA_PEDIDOS_MS = 12L * 60L * 60L * 1000L

// ── Formatação ───────────────────────────────────────────────────────────────

private val moeda: NumberFormat = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

/**
 * Uses Brazilian conventions, so 1234.5 comes out as R$ 1.234,50, with a dot grouping thousands
 * and a comma before the cents.
 */
fun reais(valor: Double): String = moeda.format(valor)
