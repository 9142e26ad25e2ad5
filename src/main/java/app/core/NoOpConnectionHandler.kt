/*
 * A shared handler that does nothing with the ConnectionType it receives.
 */
package app.core

object NoOpConnectionHandler: (ConnectionType) -> Unit {
    override fun invoke(connectionType: ConnectionType) {}
}
