package ru.lormetor.unlimited.ui

/** Подрежим каталога: пользователи или комнаты. */
enum class CatalogSubMode { PEOPLE, ROOMS }
