/*
 * Builds a text key by writing each value as its length, a colon, then the value, where the length
 * counts UTF-16 chars. Lists lead with their size, and nullables lead with 0 or 1, so put("ab")
 * then put(7) gives "2:ab1:7".
 */
package com.meldelia.app.core.analysis.deepscan

internal class LengthPrefixedSemanticKey {
    private val value = StringBuilder()

    fun put(item: String) { value.append(item.length).append(':').append(item) }
    fun put(item: Int) = put(item.toString())
    fun put(item: Long) = put(item.toString())

    fun <T> putList(items: List<T>, putItem: LengthPrefixedSemanticKey.(T) -> Unit) {
        put(items.size)
        items.forEach { putItem(it) }
    }

    fun <T> putNullable(item: T?, putItem: LengthPrefixedSemanticKey.(T) -> Unit) {
        if (item == null) put(0) else {
            put(1)
            putItem(item)
        }
    }

    fun finish(): String = value.toString()
}
