package ru.lormetor.unlimited.data

import kotlinx.coroutines.flow.FlowCollector

internal class UnreadByPeerCollector(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<UnreadCountRow>> {
    override suspend fun emit(value: List<UnreadCountRow>) {
        collector.emit(value.associate { it.peerPublicKeyHex to it.unread })
    }
}
