package tv.peldezo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The app's start here: does the TV launcher's part (the manifest's leanback launch intent, on a
 * TV-shaped screen), prints the app's own log and draws the splash into target/screen.png, then lets
 * the main looper run past the 6 s splash time.
 * Run it with the README's start command; the normal test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Splash drawn into target/screen.png")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
    }
}
