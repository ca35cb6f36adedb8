package obtaria.com.clock.app

/** Servidor com id, nome e URL. */
private data class NamedServer(val id: String, val name: String, val url: String)
