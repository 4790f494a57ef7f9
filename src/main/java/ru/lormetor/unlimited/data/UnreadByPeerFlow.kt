package ru.lormetor.unlimited.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnreadByPeerFlow(
    private val upstream: Flow<List<UnreadCountRow>>,
) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        upstream.collect(UnreadByPeerCollector(collector))
    }
}
