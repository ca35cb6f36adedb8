package obtaria.com.clock.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

// ── Helper de localização para a sincronização ──
// Estratégia:
//   1) Lê o último fix conhecido do sistema; se for recente, usa direto.
//   2) Pede um fix novo via getCurrentLocation com limite de 3.5s; se chegar
//      a tempo, usamos o mais fresco.
//   3) Se nada chegar, cai no último fix conhecido.
// Retorna null quando não há nada disponível.
object LocationHelper {

    /** Permissões aceitas. */
    val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasPermission(context: Context): Boolean =
        permissions.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Devolve o melhor par (lat, lng) disponível ou null.
     */
    suspend fun current(context: Context): Pair<Double, Double>? {
        if (!hasPermission(context)) return null

        // Captura o último fix conhecido antes de pedir um novo: se o fix
        // fresco demorar/ falhar, ele ainda serve de fallback.
        val cached = lastKnown(context)

        // Fresco nos últimos 10 min? Usa direto.
        if (cached != null && System.currentTimeMillis() - cached.time < 10 * 60 * 1000L) {
            return cached.latitude to cached.longitude
        }

        // Null here means either the 3500 ms limit ran out or no fix came back. Both cases fall
        // through to the cached fix.
        val fresh = withTimeoutOrNull(3500) { awaitCurrent(context) }
        if (fresh != null) return fresh.latitude to fresh.longitude

        return cached?.let { it.latitude to it.longitude }
    }

    /** Último fix conhecido entre os provedores disponíveis. */
    @SuppressLint("MissingPermission")
    private fun lastKnown(context: Context): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val candidates = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { prov ->
            try { lm.getLastKnownLocation(prov) } catch (_: SecurityException) { null }
        }
        // Picks the newest fix across providers by time. Returns null when no provider has one.
        return candidates.maxByOrNull { it.time }
    }

    /** Fix novo, com fallback para o último conhecido. */
    @SuppressLint("MissingPermission")
    private suspend fun awaitCurrent(context: Context): Location? {
        // getCurrentLocation only exists from API 30 (R). On older versions this returns the last
        // known fix instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            return lastKnown(context)
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = when {
            // FUSED_PROVIDER only exists from API 31. Preference order is fused, then network,
            // then GPS.
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> return lastKnown(context)
        }
        return suspendCancellableCoroutine { cont ->
            try {
                // The isActive check stops a late callback from resuming after the timeout has
                // already cancelled the wait.
                lm.getCurrentLocation(provider, null, context.mainExecutor) { loc ->
                    if (cont.isActive) cont.resume(loc)
                }
            } catch (_: SecurityException) {
                if (cont.isActive) cont.resume(null)
            }
        }
    }
}
