/*
 * Per-game counters kept as strings, starting at 1000 points and zero games.
 */
package com.dalnevik.henrik.boardgames.account

class GameStats(
    var gameId: String = "",
    var gamePoints: String = "1000",
    var gamesPlayed: String = "0",
    var gamesWon: String = "0",
    var gamesLost: String = "0"
)
