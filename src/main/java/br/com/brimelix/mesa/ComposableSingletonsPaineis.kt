/*
 * Holds a reusable composable lambda, for use inside lazy lists, that draws the bold "Pedidos
 * deste tablet" heading with top padding.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsPaineis {
    /**
     * Stored once as a val in an object, so every caller gets the same lambda instance rather than
     * a new one each time it is used.
     */
    val tituloPedidos: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Pedidos deste tablet",
            modifier = Modifier.padding(top = 14.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
