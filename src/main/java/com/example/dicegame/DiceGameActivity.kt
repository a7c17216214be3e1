/*
 * Plays one round of dice per press of the roll button: onCreate inflates the layout through the
 * binding and hooks the button, and rollDice draws both values, logs them and writes them, with
 * the outcome, into the screen's text views. FallbackActivity is only a second name for this same
 * class.
 */
package com.example.dicegame

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.example.dicegame.databinding.ActivityDiceGameBinding
import kotlin.random.Random

// Экран-заглушка (openFallbackActivity) - та же игра в кости
typealias FallbackActivity = DiceGameActivity

class DiceGameActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDiceGameBinding
    private val TAG = "DiceGameActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDiceGameBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rollButton.setOnClickListener { rollDice() }
    }

    private fun rollDice() {
        // Бросаем оба кубика: 1..6
        val playerValue = Random.nextInt(1, 7)
        val phoneValue = Random.nextInt(1, 7)
        Log.d(TAG, "Dice rolled: player $playerValue, phone $phoneValue")

        binding.playerDie.text = getString(R.string.player_die, playerValue)
        binding.phoneDie.text = getString(R.string.phone_die, phoneValue)
        // The when yields a string resource id for setText: player 5 against phone 3 gives win, 2
        // against 4 gives lose, and equal values give draw.
        binding.resultText.setText(
            when {
                playerValue > phoneValue -> R.string.win
                playerValue < phoneValue -> R.string.lose
                else -> R.string.draw
            }
        )
    }
}
