package obtaria.com.clock.app

private suspend fun logoutRequest(api: ClockApi, token: String) {
    if (token.isNotBlank()) api.post(mapOf("action" to "logout", "token" to token))
}
