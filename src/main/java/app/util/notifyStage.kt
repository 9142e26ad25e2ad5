package app.util

import app.core.CountdownPresenter
import app.core.LiveStage
import app.core.NextLiveInteractor

/**
 * Reports a stage that comes without a show to the listener, a CountdownPresenter.
 */
fun NextLiveInteractor.NextLiveListener.notifyStage(stage: LiveStage) {
    (this as CountdownPresenter).onStageChanged(stage, null)
}
