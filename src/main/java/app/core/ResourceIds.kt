/*
 * Lets code refer to the app's generated R.id class as ResourceIds.
 */
package app.core

import com.richiehawtin.closer.R

typealias ResourceIds = R.id
