/*
 * Describes a mission's progress toward its goal, its reward and its tier.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

class Mission(
    val title: String,
    val description: String,
    val progress: Int,
    val goal: Int,
    val reward: Int,
    val tier: Int
)
