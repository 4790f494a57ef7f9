package ru.lormetor.unlimited.data

/** Типы вложений внутри зашифрованного тела (v2 JSON). */
enum class MessageKind { TEXT, IMAGE, FILE, VIDEO_NOTE }
