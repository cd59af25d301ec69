/*
 * Helpers shared by the tests. Queued work on the main looper is run on demand, and database reads
 * are made synchronous by registering a single-value listener and idling until it fires.
 */
package com.dalnevik.henrik.boardgames

import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Shadows.shadowOf

// Runs everything posted to the main looper: database events, task listeners, delayed handlers.
fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Reads a node of the database stand-in as the app would, once.
fun readNode(path: String): DataSnapshot {
    var result: DataSnapshot? = null
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { result = snapshot }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    // Throws if onDataChange never ran, for example when the read was cancelled.
    return result!!
}
