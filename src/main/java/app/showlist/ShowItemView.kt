package app.showlist

/**
 * Interface with no members; ShowActionsPresenter receives one as its view.
 */
interface ShowItemView {
}
