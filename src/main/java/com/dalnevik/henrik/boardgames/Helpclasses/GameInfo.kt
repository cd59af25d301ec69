/*
 * Describes a game: name, id, images, ranking threshold and icon.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

class GameInfo(
    val name: String,
    val id: String,
    val headerRes: Int,
    val imageUrl: String,
    val rankingThreshold: Int,
    val iconRes: Int
)
