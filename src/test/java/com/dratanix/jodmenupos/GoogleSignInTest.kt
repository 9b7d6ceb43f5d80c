/*
 * Drives GoogleSignIn through the PosBridge of a launched MainActivity under Robolectric. It reads
 * each answer from the event the bridge sends to the page. Every call carries its own request id,
 * and signIn waits only for the event with that id. An answer to an earlier request therefore
 * cannot end a later wait.
 */
package com.dratanix.jodmenupos

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.webkit.WebView
import com.dratanix.jodmenupos.TestKit.app
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private val clientId = "123-abc.apps.googleusercontent.com"
    private lateinit var web: WebView
    private lateinit var bridge: PosBridge

    @Before
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A device without the framework's Credential Manager: providers named in manifests answer.
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        web = activity.requireViewById(R.id.web)
        // The bridge is the instance the activity registered on its WebView under PosBridge.NAME.
        bridge = shadowOf(web).getJavascriptInterface(PosBridge.NAME) as PosBridge
    }

    private fun signIn(clientId: String, requestId: String): JSONObject {
        bridge.googleSignIn(clientId, requestId)
        // takeIf drops events that belong to other request ids.
        return TestKit.await { TestKit.event(web, "jodmenupos:google")?.takeIf { it.getString("requestId") == requestId } }
    }

    @Test
    fun pageGetsAGoogleIdTokenForItsClientId() {
        val detail = signIn(clientId, "r1")
        assertTrue(detail.isNull("error"))
        // An ID token's second dot-separated part is its base64url payload. Its aud claim must
        // equal the client id that was asked for.
        val payload = detail.getString("credential").split('.')[1]
        assertEquals(clientId, JSONObject(String(Base64.decode(payload, Base64.URL_SAFE))).getString("aud"))
    }

    @Test
    fun refusalsAndFailuresGiveTheThaiError() {
        // The wrong client id gets its own Thai error rather than the generic one, and no
        // credential.
        val wrong = signIn("123-abc.example.com", "r2")
        assertEquals("ตั้งค่า Google ของเว็บไม่ถูกต้อง", wrong.getString("error"))
        assertTrue(wrong.isNull("credential"))

        // No sign-in provider on the device: Credential Manager answers with an error.
        app.packageManager.setComponentEnabledSetting(
            ComponentName(app, "androidx.credentials.playservices.CredentialProviderMetadataHolder"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        // With the provider's metadata holder disabled, the request fails and the generic Thai
        // message comes back.
        val failed = signIn(clientId, "r3")
        assertTrue(failed.isNull("credential"))
        assertEquals("เข้าสู่ระบบด้วย Google ไม่สำเร็จ ลองอีกครั้ง", failed.getString("error"))
    }
}
