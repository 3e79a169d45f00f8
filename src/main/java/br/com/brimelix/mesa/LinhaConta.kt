package br.com.brimelix.mesa

/** Uma linha agregada da conta. */
data class LinhaConta(val nome: String, val quantidade: Double, val total: Double)
