/*
 * Builds the activity named at run time, lets its main looper run, then draws the whole window
 * into a bitmap and writes it out as a PNG.
 */
package launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts one screen the way its launcher entry does, here under Robolectric with the stand-ins of
 * stubs/, and saves a picture of it under target/screens. It asserts nothing; the README's test
 * command does not run it:
 * mvn test -Dtest=ScreenLauncher -Dscreen=com.daltavik.activities.MapActivity
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLauncher {
	@Test
	fun start() {
		val screen = System.getProperty("screen", "com.daltavik.activities.AppUsageListActivity")
		val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(RuntimeEnvironment.getApplication(), screen)
		@Suppress("UNCHECKED_CAST")
		val activity = Robolectric.buildActivity(Class.forName(screen) as Class<Activity>, intent).setup().get()
		// Twenty rounds run the main-looper tasks that fall due within 2 s of looper time.
		repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
		val view = activity.window.decorView
		// createBitmap throws on a zero width or height, so this needs the window already laid out
		// by setup().
		val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
		view.draw(Canvas(bitmap))
		// Named after the text past the last dot, so com.daltavik.activities.MapActivity becomes
		// MapActivity.png.
		val file = File("target/screens/${screen.substringAfterLast('.')}.png")
		file.parentFile!!.mkdirs()
		// PNG is lossless, so the quality of 100 has no effect.
		file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
		println("Screen saved to ${file.absolutePath}")
	}
}
