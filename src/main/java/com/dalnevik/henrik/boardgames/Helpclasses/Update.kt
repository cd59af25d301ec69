package com.dalnevik.henrik.boardgames.Helpclasses

// A message from one player to the other: "turn", "message", "quit" or "ask_draw"
class Update(
    var updaterId: String = "",
    var receiverId: String = "",
    var updateType: String = "",
    var updateData: Any? = null
)
