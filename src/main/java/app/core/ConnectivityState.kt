/*
 * Holds the latest connection type for the whole process. It starts as NO_CONNECTION and logs each
 * assignment.
 */
package app.core

import android.util.Log

object ConnectivityState {
    var state: ConnectionType = ConnectionType.NO_CONNECTION
    set(connection) {
        field = connection
        Log.d("ConnectivityState", "setConnectivityState: $connection")
    }
}
