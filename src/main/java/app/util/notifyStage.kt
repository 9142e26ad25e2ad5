package app.util

import app.core.CountdownPresenter
import app.core.LiveStage
import app.core.NextLiveInteractor

/**
 * Reports a stage that comes without a show. Only a CountdownPresenter takes stages; any other
 * listener is left alone.
 */
fun NextLiveInteractor.NextLiveListener.notifyStage(stage: LiveStage) {
    (this as? CountdownPresenter)?.onStageChanged(stage, null)
}
