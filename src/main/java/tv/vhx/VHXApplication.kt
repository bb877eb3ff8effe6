/*
 * Fills the companion's process-wide values (context, preferences, player, cast manager) in
 * onCreate and then starts a fetch of unlocked products. Other code reads these values through the
 * companion, so reading the lateinit ones before onCreate has run throws. Preferences wraps one
 * SharedPreferences file with boolean flags and a device id.
 */
package tv.vhx

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.widget.Toast
import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.core.VimeoVideoPlayer
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import tv.vhx.api.client.remote.AccessApiClient

class VHXApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
        preferences = Preferences(getSharedPreferences("vhx", MODE_PRIVATE))
        player = VimeoVideoPlayer()
        castManager = CastManager()
        // Runs last because ApiClient reads context and preferences for each request.
        AccessApiClient.refreshUnlockedProducts()
    }

    class Preferences(private val prefs: SharedPreferences) {
        var autoplay by flag(true)
        var continuousPlayback by flag(true)
        var backgroundAudio by flag(false)
        var isAnyInAppPurchasesEnabled by flag(true)
        var parentalGateEnabled by flag(false)
        /**
         * The first read makes a random UUID and stores it, and later reads return the stored
         * value, so the id stays the same from one launch to the next.
         */
        val deviceId: String
            get() = prefs.getString("deviceId", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

        /**
         * Each delegate uses the Kotlin property name as its key, so autoplay reads and writes the
         * "autoplay" boolean. Renaming a property changes its key and loses its saved value.
         */
        private fun flag(default: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
            override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getBoolean(property.name, default)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
                prefs.edit().putBoolean(property.name, value).apply()
        }
    }

    companion object {
        lateinit var context: Context
            private set
        val res: Resources get() = context.resources
        lateinit var preferences: Preferences
            private set
        lateinit var player: VimeoVideoPlayer
            private set
        var castManager: CastManager? = null
            private set

        fun showToast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

        fun showToast(messageId: Int) = showToast(context.getString(messageId))
    }
}
