package com.dalnevik.henrik.boardgames.Helpclasses

import java.io.Serializable

// A finished online game kept in the saved and latest games files
class Game(
    val opponent: ActivePlayer,
    val player: ActivePlayer,
    val date: String,
    val isFlipped: Boolean,
    val result: GameResult,
    val gameType: String,
    val states: List<BoardState>
) : Serializable
