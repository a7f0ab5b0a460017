package example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nortedor.dm.retrofit.RetrofitClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub
import stubs.Host
import stubs.TvStub
import java.time.Duration

/**
 * The start: runs the app on Robolectric, its host here, doing the host's part and no more. It
 * starts the stand-ins from stubs/ on loopback, points RetrofitClient at them, launches
 * SplashScreenActivity as the TV's launcher does, runs the main looper, starts each activity that
 * the app asks for, and prints what shows: the activity, its texts and its last toast. It is a JUnit
 * class only because Robolectric runs under a JUnit runner; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val user = BackendStub.User("tv@school.example", "secret", "tvuser", "school-1")
        BackendStub(listOf(user), "admin", "<TV_ADMIN_PASSWORD>").use { backend ->
            TvStub("admin", "<TV_ADMIN_PASSWORD>").use { tv ->
                Host.install(app, "192.168.1.20")
                RetrofitClient.baseUrl = backend.url
                RetrofitClient.baseTVUrl = tv.url
                var intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
                while (intent != null) {
                    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                    val activity = Robolectric.buildActivity(type, intent).setup().get()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                    println("${type.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")
                    ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
                    ShadowToast.reset()
                    intent = shadowOf(app).nextStartedActivity
                }
            }
        }
    }

    private fun texts(view: View): List<String> = when {
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        view is TextView && !view.hint.isNullOrEmpty() -> listOf("[${view.hint}]")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
