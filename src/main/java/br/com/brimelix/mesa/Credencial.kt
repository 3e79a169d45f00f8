/*
 * Immutable value holding an IP address, port, device and store identifiers, token and store name.
 */
package br.com.brimelix.mesa

data class Credencial(
    val ip: String,
    val porta: Int,
    val deviceId: String,
    val token: String,
    val lojaId: String,
    val nomeLoja: String,
)
