package ru.lormetor.unlimited.data

import org.json.JSONObject

/** Та же вставка для импорта из временного BLE-файла. */
internal suspend fun MessengerRepository.importPostalFromBleTempFileItem(from: String, o: JSONObject): Boolean =
    insertSinglePostalMessage(from, o)
