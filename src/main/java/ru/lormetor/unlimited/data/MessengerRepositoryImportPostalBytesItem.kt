package ru.lormetor.unlimited.data

import org.json.JSONObject

/** Вставка одного элемента postal-импорта из байтов. */
suspend fun MessengerRepository.importPostalBytesItem(from: String, o: JSONObject): Boolean =
    insertSinglePostalMessage(from, o)
