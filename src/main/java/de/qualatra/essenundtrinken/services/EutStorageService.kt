/*
 * Stores app documents in the Couchbase Lite database "eut-app". Each document holds an "id" equal
 * to its document id and a "type". onAppCreated must run before any other call, because it sets
 * the lateinit manager, database and type-indexed view. onAppTerminated closes them. findDocuments
 * requires a type. It queries the type view when no ids are given and the all-documents query when
 * they are. It then filters the loaded documents in memory by the remaining filter entries, using
 * plain equality.
 */
package de.qualatra.essenundtrinken.services

import android.app.Application
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.Document
import com.couchbase.lite.Emitter
import com.couchbase.lite.Manager
import com.couchbase.lite.View
import com.couchbase.lite.android.AndroidContext

class EutStorageService(val services: ServiceContainer): IAppService {
    companion object {
        val SERVICE_NAME = "EutStorageService"
        val ATTRIBUTE_KEY_ID = "id"
        val ATTRIBUTE_KEY_TYPE = "type"
    }

    private lateinit var manager: Manager
    private lateinit var database: Database
    private lateinit var viewByType: View

    override fun onAppCreated(application: Application) {
        manager = Manager(AndroidContext(application), Manager.DEFAULT_OPTIONS)
        database = manager.getDatabase("eut-app")
        viewByType = database.getView("viewByType")
        // Index documents by their type attribute
        viewByType.setMap({ document: Map<String, Any>, emitter: Emitter ->
            emitter.emit(document[ATTRIBUTE_KEY_TYPE], null)
        }, "1")
    }

    override fun onAppTerminated(application: Application) {
        database.close()
        manager.close()
    }

    /**
     * Kotlin equality, so a value matches only if it has an equal type and content.
     */
    private fun compareValues(docValue: Any?, selectionValue: Any?) = docValue == selectionValue

    @Throws(CouchbaseLiteException::class)
    fun createDocument(type: String): Document {
        // The database assigns a generated id. Returning true from the update callback saves the
        // revision holding id and type.
        val doc = database.createDocument()
        doc.update({ revision ->
            revision.setUserProperties(linkedMapOf(Pair(ATTRIBUTE_KEY_ID, doc.id), Pair(ATTRIBUTE_KEY_TYPE, type)))
            true
        })
        return doc
    }

    fun createDocument(id: String, type: String): Document {
        // getDocument returns the document with this id, creating it if needed. The update sets
        // its user properties to only id and type.
        val doc = database.getDocument(id)
        doc.update({ revision ->
            revision.setUserProperties(linkedMapOf(Pair(ATTRIBUTE_KEY_ID, doc.id), Pair(ATTRIBUTE_KEY_TYPE, type)))
            true
        })
        return doc
    }

    /**
     * "id" is added only when ids is non-null. For example, (listOf("a", "b"), "meal") builds
     * {type=meal, id=[a, b]}.
     */
    fun findDocuments(ids: Any?, type: String): Collection<Document> = findDocuments( hashMapOf<String, Any>(Pair(ATTRIBUTE_KEY_TYPE, type))
            .apply { if (ids != null) put(ATTRIBUTE_KEY_ID, ids) })

    // The id entry may be a single string, a collection or an array of ids
    fun findDocuments(filter: Map<String, Any>): Collection<Document> {
        val queriedId = filter.get(ATTRIBUTE_KEY_ID)
        val queriedType = filter.get(ATTRIBUTE_KEY_TYPE)
        if (queriedType == null) {
            throw NotImplementedError("findDocuments: no '$ATTRIBUTE_KEY_TYPE' key given")
        }
        if (queriedId == null) {
            val query = viewByType.createQuery()
            query.prefetch = true
            // Equal start and end keys limit the view rows to exactly this type.
            query.startKey = queriedType
            query.endKey = queriedType
            // The view already matched the type, so only the other entries are checked against
            // each document.
            val filteredSelection = filter.filterKeys{ key -> key != ATTRIBUTE_KEY_TYPE }
            return query.run().map({ queryRow -> queryRow.document })
                    .filter({ doc -> filteredSelection.all({ pair -> compareValues(doc.getProperty(pair.key), pair.value) })})
        } else {
            val query = database.createAllDocumentsQuery()
            query.prefetch = true
            // A string selects a single key. For a collection or array, null elements are dropped
            // and the rest are converted with toString. An empty key list returns no documents
            // without running the query.
            when(queriedId) {
                is String -> {
                    query.startKey = queriedId
                    query.endKey = queriedId
                }
                is Collection<*> -> {
                    query.keys = queriedId.mapNotNull { element -> element?.toString() }
                    if (query.keys?.size == 0) return emptyList()
                }
                is Array<*> -> {
                    query.keys = queriedId.mapNotNull { element -> element?.toString() }
                    if (query.keys?.size == 0) return emptyList()
                }
                else -> {
                    throw NotImplementedError("findDocuments: '$ATTRIBUTE_KEY_ID' must be a string or array")
                }
            }
            // "type" stays in the selection, so a listed id whose document has another type is
            // dropped. For example, ids [a, b] with type meal, where b is a drink, return only a.
            val filteredSelection = filter.filterKeys{ key -> key != ATTRIBUTE_KEY_ID }
            return query.run().map({ queryRow -> queryRow.document })
                    .filter({ doc -> filteredSelection.all({ pair -> compareValues(doc.getProperty(pair.key), pair.value) })})
        }
    }
}
