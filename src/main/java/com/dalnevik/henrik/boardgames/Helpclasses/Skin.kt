package com.dalnevik.henrik.boardgames.Helpclasses

// An avatar that can be chosen from the given level on
class Skin(val name: String, val resId: Int, val level: Int)
