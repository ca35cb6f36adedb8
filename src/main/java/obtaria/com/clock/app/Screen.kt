package obtaria.com.clock.app

/**
 * File-private enum; declaration order sets each entry's ordinal and values() order.
 */
private enum class Screen { Login, Forgot, Reset, Otp, Clock, Kiosk }
