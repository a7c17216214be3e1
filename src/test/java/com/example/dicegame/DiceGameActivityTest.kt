/*
 * Checks under Robolectric that each press of the roll button shows two dice in 1..6 and the
 * outcome that matches them, reading the numbers back out of the die texts.
 */
package com.example.dicegame

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.widget.Button
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class DiceGameActivityTest {
    @Test
    fun eachRollShowsTwoDiceAndTheirOutcome() {
        val activity = Robolectric.buildActivity(DiceGameActivity::class.java).setup().get()
        val text = { id: Int -> activity.findViewById<TextView>(id)!!.text.toString() }
        val outcomes = mutableSetOf<String>()

        repeat(60) {
            activity.findViewById<Button>(R.id.rollButton)!!.performClick()
            // The first run of digits in each die text is taken as its value, so the format
            // strings may put any words around the number.
            val player = Regex("\\d+").find(text(R.id.playerDie))!!.value.toInt()
            val phone = Regex("\\d+").find(text(R.id.phoneDie))!!.value.toInt()
            assertTrue(player in 1..6 && phone in 1..6)
            val expected = when {
                player > phone -> R.string.win
                player < phone -> R.string.lose
                else -> R.string.draw
            }
            assertEquals(activity.getString(expected), text(R.id.resultText))
            outcomes += text(R.id.resultText)
        }
        // Sixty rolls are counted on to show all three outcomes; draws are the rarest at 1/6 a
        // roll, and missing them all has chance (5/6)^60, about 0.00002.
        assertEquals(3, outcomes.size)
    }
}
