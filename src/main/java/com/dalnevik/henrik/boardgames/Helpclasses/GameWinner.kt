/*
 * Winner that ChessOnline passes to onGameEnded; DRAW covers stalemate.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

enum class GameWinner { DRAW, PLAYER1, PLAYER2 }
