package obtaria.com.clock.app

/** What the autofill service may offer for a site: no password. */
data class VaultLogin(val id: Int, val title: String, val username: String, val url: String)
