package ru.lormetor.unlimited.data

/** HTTP 404 on POST publish/unpublish. */
class RoomCatalogHubUnsupportedException : Exception("hub_room_catalog_404")
