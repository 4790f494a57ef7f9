/*
 * Adapts a span lambda written as an extension on LazyGridItemSpanScope to the (scope, index) form
 * that grid item APIs take.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.lormetor.unlimited.data.MessageEntity

internal class GalleryItemSpan(
    private val span: LazyGridItemSpanScope.(MessageEntity) -> GridItemSpan,
    private val imageMessages: List<MessageEntity>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * Passing scope as the first argument runs the extension lambda as if it were called on that
     * scope.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, imageMessages[index])
}
