@file:JvmName("OMObjectKt")

package com.melvonix.firmament.objectmodel

import com.melvonix.firmament.universe.DeserializationException
import kotlin.text.Regex

/**
 * Returns an new object that is a deep copy of the given object so that you can make
 * edits without affecting the original copy.
 * NOTE: This method will not let you change the class type.
 */
fun <OMObjectType : OMObject> deepCopy(anObject: OMObjectType): OMObjectType {
    // The copy is rebuilt through toJson and the subclass's JSON constructor, so only serialized
    // fields carry over.
    val json = anObject.toJson()
    var copy: OMObject? = null
    try {
        copy = OMObject.parse(json, anObject::class.java)
    } catch (e: DeserializationException) { }
    return copy as OMObjectType
}

/**
 * "blog_post" becomes "Blog post", then "BlogPost"; "user" becomes "User".
 */
internal fun getTitleCase(typeName: String): String {
    if (typeName.contains("_") && typeName.isNotEmpty()) {
        return typeName
                .replace(Regex("_(\\w)"), replacement = " $1")
                .trim()
                .split(" ").map { it.capitalize() }.joinToString("")
    }

    return typeName.capitalize()
}
