package br.com.brimelix.mesa

// PDV encontrado na rede, com os dados da loja.
data class PdvEncontrado(
    val ip: String,
    val porta: Int,
    val lojaId: String,
    val nomeLoja: String,
)
