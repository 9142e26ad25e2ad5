/*
 * Three connection levels that NetworkMonitor reports and ConnectivityState holds.
 */
package app.core

enum class ConnectionType {
    WIFI, LTE, NO_CONNECTION
}
