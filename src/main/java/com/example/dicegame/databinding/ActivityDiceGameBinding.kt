/*
 * Inflates the dice screen's layout and keeps its root and four views as typed fields, so the
 * activity needs no lookups of its own; inflate is the only way to build one, since the
 * constructor is private.
 */
package com.example.dicegame.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.example.dicegame.R

// View binding of res/layout/activity_dice_game.xml, written by hand in the form that the Android Gradle plugin generates
class ActivityDiceGameBinding private constructor(
    val root: LinearLayout,
    val playerDie: TextView,
    val phoneDie: TextView,
    val resultText: TextView,
    val rollButton: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityDiceGameBinding {
            val root = inflater.inflate(R.layout.activity_dice_game, null, false) as LinearLayout
            // Every lookup is asserted non-null, so a layout lacking one of these ids fails right
            // here with a NullPointerException.
            return ActivityDiceGameBinding(
                root,
                root.findViewById<TextView>(R.id.playerDie)!!,
                root.findViewById<TextView>(R.id.phoneDie)!!,
                root.findViewById<TextView>(R.id.resultText)!!,
                root.findViewById<Button>(R.id.rollButton)!!
            )
        }
    }
}
