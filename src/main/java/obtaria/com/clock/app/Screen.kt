package obtaria.com.clock.app

/**
 * The app's screens; declaration order sets each entry's ordinal and values() order.
 */
enum class Screen { Login, Forgot, Reset, Otp, Clock, Kiosk }
