/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.lormetor.unlimited.ui

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = null
}
