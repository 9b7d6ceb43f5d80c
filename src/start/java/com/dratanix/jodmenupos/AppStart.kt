package com.dratanix.jodmenupos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.StoreServer

/**
 * The app's start here, not a test (`mvn -Pstart test` runs it, the test command does not): Android
 * is the host and Robolectric stands in for it. With the store's stand-in server on loopback and the
 * local site chosen, it launches MainActivity from its launcher intent as Android would, prints the URL
 * that the screen loaded and saves a PNG of the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StoreServer().start().use { store ->
            val app = RuntimeEnvironment.getApplication()
            AppPrefs(app).localSite = true
            // What the page's sign-in leaves in the WebView.
            CookieManager.getInstance().setCookie(AppPrefs.LOCAL_URL, store.sessionCookie)

            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            println("Loaded: " + shadowOf(activity.requireViewById<WebView>(R.id.web)).lastLoadedUrl)

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val png = File("target/screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: $png")
        }
    }
}
