/*
 * Launcher: the host's part, not part of the app. Robolectric is the app's host here; this starts
 * MainActivity as the phone's launcher would, prints its screen whenever it changes, and takes a
 * person's taps and typing from standard input, one command a line ("help" lists them).
 */
package com.zennelin.tvremote.stubs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zennelin.tvremote.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** What a person sees on the screen and does with a finger, for the launcher and the tests. */
object Screen {
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()

    /** Runs what the app's main thread has due in the next [ms] milliseconds. */
    fun pump(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun views(a: Activity): List<View> {
        val all = ArrayList<View>()
        fun walk(v: View) { if (v.isShown) { all.add(v); (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { walk(g.getChildAt(it)) } } } }
        walk(a.window.decorView)
        return all
    }

    fun fields(a: Activity) = views(a).filterIsInstance<EditText>()

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** The first button on the screen whose text holds [text]. */
    fun button(a: Activity, text: String) = views(a).filterIsInstance<TextView>()
        .firstOrNull { it !is EditText && it.background is StateListDrawable && text in it.text }
        ?: throw NoSuchElementException("no button \"$text\"")

    /** A tap: a button's click, or a key's press and release. */
    fun tap(a: Activity, text: String) {
        dialog()?.let { d -> shadowOf(d).items?.indexOfFirst { text in it }?.takeIf { it >= 0 }?.let { shadowOf(d).clickOnItem(it); return } }
        val b = button(a, text)
        if (!b.performClick()) hold(b, 0)
    }

    fun hold(v: View, ms: Long) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        pump(ms)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    /** The phone's own key, such as its volume buttons. */
    fun phoneKey(a: Activity, code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    fun text(a: Activity): String {
        var n = 0
        val lines = views(a).filterIsInstance<TextView>().map {
            val s = it.text.toString().replace("\n", " — ")
            when {
                it is EditText -> "[${++n}: ${s.ifEmpty { "«${it.hint}»" }}]" + (it.error?.let { e -> "  ! $e" } ?: "")
                it.background is StateListDrawable -> "($s)"
                else -> s
            }
        }
        val d = dialog()?.let { d -> "\n  dialog: " + shadowOf(d).items.joinToString(" ") { "($it)" } } ?: ""
        return "------\n" + lines.joinToString("\n") + d
    }

    fun command(a: Activity, line: String) {
        val w = line.trim().split(" ", limit = 3)
        when (w[0]) {
            "tap" -> tap(a, line.trim().substringAfter(" "))
            "hold" -> hold(button(a, w[2]), w[1].toLong())
            "long" -> button(a, line.trim().substringAfter(" ")).performLongClick()
            "type" -> fields(a)[w[1].toInt() - 1].setText(w.getOrElse(2) { "" })
            "vol" -> phoneKey(a, if (w[1] == "up") KeyEvent.KEYCODE_VOLUME_UP else KeyEvent.KEYCODE_VOLUME_DOWN)
            "back" -> a.onBackPressed()
            else -> println("tap TEXT | hold MS TEXT | long TEXT | type N TEXT | vol up|down | back | quit")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val app = Screen.launch().get()
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { input.add(it) }; input.add("quit") }
        var shown = ""
        while (true) {
            val line = input.poll(100, TimeUnit.MILLISECONDS)
            if (line?.trim() == "quit") break
            try { line?.let { Screen.command(app, it) }; Screen.pump(100) } catch (e: Exception) { println("? ${e.message}") }
            Screen.text(app).let { if (it != shown) { println(it); shown = it } }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) { exitProcess(if (JUnitCore.runClasses(Launcher::class.java).wasSuccessful()) 0 else 1) }
    }
}
