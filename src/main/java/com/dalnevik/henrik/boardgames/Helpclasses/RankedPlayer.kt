/*
 * One ranking row; every field has a default, so it can be built without arguments.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

class RankedPlayer(var username: String = "", var points: Int = 0, var country: String = "")
