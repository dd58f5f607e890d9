/*
 * Builds in onCreate a dialog that holds only a ProgressBar and that the back key cannot dismiss,
 * for subclasses to show and close.
 */
package base

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens. It holds the loading dialog that the usage lists show while they
 * load.
 */
open class BaseActivity : AppCompatActivity() {
	/**
	 * Null until super.onCreate has run.
	 */
	var dialog: Dialog? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		dialog = Dialog(this).apply {
			setContentView(ProgressBar(context))
			setCancelable(false)
		}
	}

	// Closes the screen.
	fun navigateBack() {
		finish()
	}
}
