/*
 * Holds a match node; a match built from a host keeps only the host's userId, with no joiner.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

// A match node: p1id is the host's username, p2id the joiner once one has taken the match
class Match(var p1id: String = "", var p2id: ActivePlayer? = null) {
    constructor(host: ActivePlayer) : this(host.userId)
}
