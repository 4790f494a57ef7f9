package ru.lormetor.unlimited.ui

/**
 * Ignores its argument and returns null for every item.
 */
internal object GalleryItemDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
