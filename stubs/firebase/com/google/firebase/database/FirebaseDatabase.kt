// Stand-in for the Firebase Realtime Database client (not served by any registry here): just the
// members that the app calls. It reads the whole tree as JSON over HTTP from the URL in the system
// property "firebase.url" (the stub server in stubs/server), off the main thread, and calls the
// listener on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.net.URL
import org.json.JSONObject

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference()

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query {
    /** Fetches the tree once; children come in key order, as orderByKey() asks. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val tree = DataSnapshot(null, toValue(JSONObject(URL(System.getProperty("firebase.url")).readText())))
                main.post { listener.onDataChange(tree) }
            } catch (e: Exception) {
                main.post { listener.onCancelled(DatabaseError(e.toString())) }
            }
        }.start()
    }

    private fun toValue(json: Any?): Any? = when (json) {
        is JSONObject -> HashMap<String, Any?>().apply { json.keys().forEach { put(it, toValue(json.get(it))) } }
        JSONObject.NULL -> null
        else -> json
    }
}

class DatabaseReference : Query() {
    fun orderByKey(): Query = this
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DataSnapshot(val key: String?, val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.entries?.sortedBy { "${it.key}" }?.map { DataSnapshot("${it.key}", it.value) } ?: emptyList()
}

class DatabaseError(val message: String)
