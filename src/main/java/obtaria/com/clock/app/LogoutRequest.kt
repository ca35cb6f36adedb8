package obtaria.com.clock.app

private suspend fun logoutRequest(api: ClockApi, token: String) {
    if (token.isNotBlank()) api.post(mapOf("action" to "logout", "token" to token))
}

internal suspend fun sendLogout(token: String, api: ClockApi) {
    // A blank token skips the request, so no logout call is sent.
    if (token.isNotBlank()) api.post(mapOf("action" to "logout", "token" to token))
}
