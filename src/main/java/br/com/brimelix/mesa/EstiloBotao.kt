/*
 * A closed set of three button styles, so a when over them can be exhaustive.
 */
package br.com.brimelix.mesa

enum class EstiloBotao { Primario, Secundario, Contorno }
