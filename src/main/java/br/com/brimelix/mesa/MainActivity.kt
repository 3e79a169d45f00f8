package br.com.brimelix.mesa

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

/**
 * Tela única. A Activity mantém a tela acesa e em tela cheia, escondendo de novo
 * as barras do sistema sempre que elas aparecem.
 */
class MainActivity : ComponentActivity() {

    private lateinit var estado: MesaEstado
    private val principal = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel the pending hide.
     */
    private val esconder = Runnable { esconderBarras() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The content draws behind the system bars, so hiding or showing them does not resize the
        // layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        vigiarBarras()
        esconderBarras()

        // A failed package lookup or a null versionName both fall back to "-".
        estado = MesaEstado(
            Preferencias(this),
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
            runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "-",
            lifecycleScope
        )

        setContent { MesaApp(estado) }
    }

    override fun onResume() {
        super.onResume()
        esconderBarras()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) esconderBarras()
        // Sem foco, esconde as barras de novo depois de 1,5s.
        else agendarEsconder()
    }

    // Qualquer toque reagenda o esconde das barras para 1,5s depois.
    override fun onUserInteraction() {
        super.onUserInteraction()
        agendarEsconder()
    }

    override fun onDestroy() {
        // Drops any pending hide so it cannot run against this window after the Activity is
        // destroyed.
        principal.removeCallbacks(esconder)
        super.onDestroy()
    }

    /**
     * Fica "ouvindo" as barras do Android: quando alguma coisa as exibir,
     * agenda escondê-las de novo.
     */
    private fun vigiarBarras() {
        val decor = window.decorView
        @Suppress("DEPRECATION") // ouvinte de System UI: API antiga, mas é a forma de vigiar a barra
        decor.setOnSystemUiVisibilityChangeListener { flags ->
            val barraVisivel = (flags and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
            if (barraVisivel) agendarEsconder()
        }
        ViewCompat.setOnApplyWindowInsetsListener(decor) { view, insets ->
            if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) agendarEsconder()
            // Passes the insets on unchanged so child views still receive them.
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }

    private fun agendarEsconder() {
        // Cancelling first keeps at most one pending hide, so a burst of touches or inset changes
        // hides the bars 1.5s after the last one rather than several times.
        principal.removeCallbacks(esconder)
        principal.postDelayed(esconder, 1500)
    }

    private fun esconderBarras() {
        val decor = window.decorView
        // Se o teclado estiver aberto, não mexe nas barras do sistema e tenta de novo mais tarde.
        if (ViewCompat.getRootWindowInsets(decor)?.isVisible(WindowInsetsCompat.Type.ime()) == true) {
            agendarEsconder()
            return
        }
        // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE esconde as barras e deixa que um gesto
        // na borda as mostre temporariamente.
        val controller = WindowInsetsControllerCompat(window, decor)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
