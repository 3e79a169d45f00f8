/*
 * Three fixed reply kinds, compared by identity as enum constants.
 */
package br.com.brimelix.mesa

enum class Resposta { Aceito, Recusado, Demora }
