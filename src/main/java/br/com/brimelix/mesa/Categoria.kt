/*
 * Groups one category's id, name, vector icon, description and photo string into an immutable
 * value.
 */
package br.com.brimelix.mesa

import androidx.compose.ui.graphics.vector.ImageVector

data class Categoria(
    val id: String,
    val nome: String,
    val icone: ImageVector,
    val descricao: String,
    val foto: String,
)
