package fr.zenrevan.nrjnetwork.model.meta

import fr.zenrevan.nrjnetwork.model.ContentType

/**
 * Content that an answer includes, known by its type and id.
 * The subclasses hold the values, so that Gson reads each JSON field into one property.
 */
@Suppress("UNUSED_PARAMETER")
abstract class IncludedContent(type: ContentType, id: Int) {
    abstract val type: ContentType
    abstract val id: Int
}
