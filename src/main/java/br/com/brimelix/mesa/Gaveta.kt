/*
 * A closed set of two values, Carrinho or Conta, so a when over them can be exhaustive.
 */
package br.com.brimelix.mesa

enum class Gaveta { Carrinho, Conta }
