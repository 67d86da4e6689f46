/*
 * Replacement for Firebase Realtime Database (a server, not served here): a tree of values in this
 * process. setValue stores a value at a path; an object such as a data class is stored as its
 * non-null properties, and ServerValue.increment(n) adds n to the number stored there.
 */
package com.google.firebase.database

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.WeakHashMap
import kotlin.reflect.full.memberProperties

class FirebaseDatabase private constructor() {
    private val root = mutableMapOf<String, Any?>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1)) {
            node = node.getOrPut(key) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        }
        val key = path.last()
        val stored = when (value) {
            is ServerValue.Increment -> ((node[key] as? Number)?.toLong() ?: 0L) + value.delta
            // An empty map is kept as an empty node here, where the real database keeps no node
            // without children.
            null, is String, is Number, is Boolean, is Map<*, *> -> value
            else -> value::class.memberProperties
                .mapNotNull { property -> property.getter.call(value)?.let { property.name to it } }
                .toMap()
        }
        if (stored == null) node.remove(key) else node[key] = stored
    }

    @Synchronized
    internal fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    companion object {
        // one for each app, kept by its context (a FirebaseApp equals any app of the same name)
        private val instances = WeakHashMap<Context, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseDatabase = instances.getOrPut(FirebaseApp.getInstance().applicationContext) { FirebaseDatabase() }
    }
}

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>,
) {
    /**
     * The path is split on slashes and empty segments are dropped; unlike the SDK, nothing rejects
     * keys containing characters such as . # $ [ ].
     */
    fun child(pathString: String) =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        return Tasks.forResult(null)
    }

    /** What is stored here now: a value, a map of children, or null. */
    val value: Any?
        get() = database.read(path)
}

object ServerValue {
    class Increment internal constructor(val delta: Long)

    @JvmStatic
    fun increment(delta: Long): Any = Increment(delta)
}
