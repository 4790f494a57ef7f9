package ru.lormetor.unlimited.data

object GroupRoles {
    const val OWNER = "owner"
    const val ADMIN = "admin"
    const val MEMBER = "member"

    /** Канал: постят владелец, админы и выделенные авторы. */
    const val AUTHOR = "author"
    const val READER = "reader"

    /** Доступ к записи в канал/группу по роли и типу. */
    fun canPost(isChannel: Boolean, role: String): Boolean = when (role) {
        OWNER, ADMIN -> true
        AUTHOR -> true
        MEMBER -> !isChannel
        READER -> false
        else -> false
    }
}
