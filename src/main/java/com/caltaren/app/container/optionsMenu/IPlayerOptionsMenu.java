package com.caltaren.app.container.optionsMenu;

/**
 * Receives the choices made in the player's options menu.
 */
public interface IPlayerOptionsMenu {
    /**
     * @param position index into R.array.aspect
     */
    void onAspectChanged(int position);
}
