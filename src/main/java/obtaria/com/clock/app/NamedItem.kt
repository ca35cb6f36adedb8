package obtaria.com.clock.app

/** Item genérico (id + nome). */
data class NamedItem(val id: Int, val name: String)
