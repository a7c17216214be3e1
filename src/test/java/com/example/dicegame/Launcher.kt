/*
 * Follows the app from its launcher activity to the screen it settles on by replaying each started
 * intent into a new Robolectric activity. It then prints that screen's texts and WebView URL,
 * first as it is and again after each button press. views flattens the view tree and show renders
 * it, and both serve the start and the press loop.
 */
package com.example.dicegame

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The app's start, not a test (the normal test run leaves it out): Robolectric does the host's part.
// It starts MainActivity as Android starts a launcher activity, then each activity that the app asks for,
// prints the app's log lines and what the last screen shows, and presses each of its buttons once.
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (true) {
            // nextStartedActivity takes the first intent the current activity started; the loop
            // ends when there is none or it names no component, which leaves activity as the last
            // screen reached.
            val intent = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val next = Class.forName(intent.component?.className ?: break) as Class<Activity>
            activity = Robolectric.buildActivity(next, intent).setup().get()
        }
        val screen = activity.window.decorView
        println("Screen of ${activity.javaClass.simpleName}:\n${show(screen)}")
        // The button list is built once before any click, so buttons that a click adds are not
        // pressed, while the whole screen is printed again after each press.
        views(screen).filterIsInstance<Button>().forEach {
            it.performClick()
            println("Pressed '${it.text}':\n${show(screen)}")
        }
    }

    /**
     * Pre-order and depth-first: a view comes before its children, so a LinearLayout holding two
     * TextViews gives the layout, then both texts in child order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Only WebViews and TextViews print; a Button is a TextView, so buttons show their labels too.
     */
    private fun show(screen: View) = views(screen).mapNotNull {
        when (it) {
            is WebView -> "  WebView loaded: ${shadowOf(it).lastLoadedUrl}"
            is TextView -> "  ${it.text}"
            else -> null
        }
    }.joinToString("\n")
}
