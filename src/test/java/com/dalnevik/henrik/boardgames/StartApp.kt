/*
 * Renders the launch path without a device: the intent MainActivity starts is replayed into
 * ActivityBackground, its decor view is drawn at its laid-out size, and visible texts are printed
 * depth first.
 */
package com.dalnevik.henrik.boardgames

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Starts the app as a launcher would: MainActivity, then the screen it opens. Prints that
// screen's visible texts and writes it to target/start-screen.png. Run: see README.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        // The started intent is reused as is, so any extras MainActivity set reach the screen.
        val screen = Robolectric.buildActivity(ActivityBackground::class.java, next).setup().get()
        val root = screen.window.decorView
        println("Screen: " + screen.javaClass.simpleName)
        printTexts(root)
        // The NATIVE graphics mode lets the Canvas draw real pixels at the size set by setup's
        // layout.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/start-screen.png")
    }

    private fun printTexts(view: View) {
        // Views that are invisible or gone are skipped together with their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
