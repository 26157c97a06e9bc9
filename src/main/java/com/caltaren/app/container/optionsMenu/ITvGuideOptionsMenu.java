package com.caltaren.app.container.optionsMenu;

public interface ITvGuideOptionsMenu {
    /**
     * Called after a new genre filter has been saved.
     */
    void onGenreSelected();
}
