package com.caltaren.app.container.optionsMenu;

/**
 * Receives the choices made in the VOD options menu.
 */
public interface IVodOptionsMenu {
    /**
     * @param index index into R.array.sort (and the parallel R.array.api_sort)
     */
    void onSortSelected(int index);
}
