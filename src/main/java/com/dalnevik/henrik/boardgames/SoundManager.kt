/*
 * Builds one SoundPool for game audio and loads four raw sounds into it on construction, keeping
 * each load id under a short key. play looks a key up and plays that sound once.
 */
package com.dalnevik.henrik.boardgames

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.chess.online.boardfree.R

/**
 * Plays the short game sounds from res/raw. They are loaded once, when it is created.
 */
class SoundManager(context: Context) {
    /**
     * At most two sounds play at the same time.
     */
    private val pool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
            .build()

    private val sounds = mapOf(
            "start" to pool.load(context, R.raw.start, 1),
            "win" to pool.load(context, R.raw.win, 1),
            "lose" to pool.load(context, R.raw.lose, 1),
            "chat" to pool.load(context, R.raw.chat, 1)
    )

    /** Plays the named sound; unknown names are ignored. The game id is not used. */
    fun play(sound: String, gameId: String) {
        val id = sounds[sound] ?: return
        // Both channels play at full volume, with priority 1, no loop and normal rate.
        pool.play(id, 1f, 1f, 1, 0, 1f)
    }
}
