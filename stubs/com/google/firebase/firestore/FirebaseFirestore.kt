// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is served by no registry here):
// only the members that MainActivity calls. The documents live in the JSON file that the system property
// firestore.data names, {"collection": {"document id": {"field": value}}}; each get() reads it anew.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File
import java.io.IOException

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore = FirebaseFirestore()
    }
}

class CollectionReference internal constructor(private val collectionPath: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(collectionPath, documentPath)
}

class DocumentReference internal constructor(private val collectionPath: String, private val documentPath: String) {
    // The store can't be reached (no property, no file, bad JSON): the Task fails
    fun get(): Task<DocumentSnapshot> = try {
        val path = System.getProperty("firestore.data") ?: throw IOException("firestore.data is not set")
        val store = JSONObject(File(path).readText())
        // This Task is already complete on return, while the real get() completes later, after a
        // server or cache read.
        Tasks.forResult(DocumentSnapshot(store.optJSONObject(collectionPath)?.optJSONObject(documentPath)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class DocumentSnapshot internal constructor(private val data: JSONObject?) {
    fun exists(): Boolean = data != null

    /**
     * A field holding a non-string gives null here; the real getString throws.
     */
    fun getString(field: String): String? = data?.opt(field) as? String
}
