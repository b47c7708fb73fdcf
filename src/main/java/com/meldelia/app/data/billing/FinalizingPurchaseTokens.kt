package com.meldelia.app.data.billing

suspend fun RoomEntitlementRepository.getFinalizingPurchaseTokens(): List<String> {
    val tokens = dao.getFinalizingPurchaseTokens()
    // Blank or duplicate tokens throw rather than being silently dropped.
    require(tokens.all(String::isNotBlank))
    require(tokens.distinct().size == tokens.size)
    return tokens
}
