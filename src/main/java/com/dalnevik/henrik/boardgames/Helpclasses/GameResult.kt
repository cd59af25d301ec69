/*
 * Outcome of a finished game, as stored in Game.result.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

enum class GameResult { WIN, LOSE, DRAW }
