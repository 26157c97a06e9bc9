/*
 * Shows installed apps in a paged grid next to a column of recently used apps. onCreate starts
 * TaskGetApps, whose callback onAppsLoaded stores the list, computes the page count and fills the
 * first grid. Two AppsGrid views take turns as the visible page and the incoming page. Hidden
 * focus-catcher views for next and previous fill the hidden grid with loadPage, then call
 * slideGrids. currentPage, pageCount and animating are shared between the focus listeners,
 * loadPage and the animation callbacks, and the recent-apps column is rebuilt from the database on
 * every resume.
 */
package com.caltaren.app.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.container.PageControl;
import com.caltaren.app.container.apps.AppItemView;
import com.caltaren.app.container.apps.AppsGrid;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskGetApps;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.List;

public class AppsActivity extends MenuActivity implements TaskGetApps.ITaskGetApps {

    private static final String TAG = AppsActivity.class.getSimpleName();


    /**
     * View ids given to grid cells by their position within a page, so the 35 entries match
     * PAGE_SIZE and every page reuses app_0 to app_34.
     */
    private int[] appViewIds = {
            R.id.app_0, R.id.app_1, R.id.app_2, R.id.app_3, R.id.app_4,
            R.id.app_5, R.id.app_6, R.id.app_7, R.id.app_8, R.id.app_9,
            R.id.app_10, R.id.app_11, R.id.app_12, R.id.app_13, R.id.app_14,
            R.id.app_15, R.id.app_16, R.id.app_17, R.id.app_18, R.id.app_19,
            R.id.app_20, R.id.app_21, R.id.app_22, R.id.app_23, R.id.app_24,
            R.id.app_25, R.id.app_26, R.id.app_27, R.id.app_28, R.id.app_29,
            R.id.app_30, R.id.app_31, R.id.app_32, R.id.app_33, R.id.app_34
    };
    private static final int PAGE_SIZE = 35;
    /**
     * Set when a grid slide starts and cleared when it ends; both page-turn focus listeners ignore
     * focus changes while it is set.
     */
    private boolean animating;
    private AppsGrid gridFirstPage;
    private AppsGrid gridSecondPage;
    private List<AppItem> apps;
    private List<AppItem> recentApps;
    private LinearLayout recentAppsContainer;

    private PageControl pageControl;

    private int pageCount = 0;
    /**
     * Stays -1 until a non-empty app list arrives; loadPage compares it with each grid's page
     * index to decide whether to rebuild.
     */
    private int currentPage = -1;
    private View.OnClickListener recentAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row's index into recentApps, set in loadRecentApps.
            int index = Integer.parseInt(v.getTag().toString());
            recentApps.get(index).launchApp(AppsActivity.this);
        }
    };


    /**
     * The bounds check turns an out-of-range index, including a negative one, into a silent no-op.
     */
    public void launchApp(int index) {
        if (index >= 0 && index < apps.size()) {
            AppItem app = apps.get(index);
            app.launchApp(this);
        }
    }


    @Override
    public void onAppsLoaded(List<AppItem> apps) {
        this.apps = apps;
        // Ceiling division: 70 apps give 2 pages, 71 give 3, and an empty list gives 0.
        pageCount = this.apps.size() / PAGE_SIZE + (this.apps.size() % PAGE_SIZE > 0 ? 1 : 0);
        pageControl.setCount(pageCount);
        if (this.apps.size() > 0) {
            currentPage = 0;
        }

        pageControl.setCurrentItem(currentPage);
        // The page-turn listeners are installed, and setSinglePage(false) is called, only when
        // there is more than one page.
        if (pageCount > 1) {
            gridFirstPage.setSinglePage(false);
            gridSecondPage.setSinglePage(false);

            // Focus landing on the hidden next-page view turns the page forward, wrapping from the
            // last page back to 0 (with 3 pages, page 2 goes to 0).
            findViewById(R.id.next_page_listener).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    //don't react to multiple focus change callbacks
                    if (animating) {
                        return;
                    }
                    if (hasFocus) {
                        currentPage += 1;

                        if (currentPage == pageCount) {
                            currentPage = 0;
                        }

                        pageControl.setCurrentItem(currentPage);
                        // which is a grid to display?
                        // the first one
                        if (gridFirstPage.getVisibility() == View.VISIBLE) {
                            // The hidden grid is filled with the new page before the visible one
                            // slides out, so its content is in place when it slides in.
                            loadPage(gridSecondPage);
                            slideGrids(true, gridFirstPage, gridSecondPage);
                        } else {
                            // second one
                            loadPage(gridFirstPage);
                            slideGrids(true, gridSecondPage, gridFirstPage);
                        }

                    }
                }
            });

            // Mirror of the forward listener: it wraps from page 0 to pageCount - 1 and slides the
            // grids the other way.
            findViewById(R.id.prev_page_listener).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    //don't react to multiple focus change callbacks
                    if (animating) {
                        return;
                    }
                    if (hasFocus) {
                        currentPage -= 1;
                        if (currentPage < 0) {
                            currentPage = pageCount - 1;
                        }
                        pageControl.setCurrentItem(currentPage);
                        // which is a grid to display?
                        // the first one
                        if (gridFirstPage.getVisibility() == View.VISIBLE) {
                            loadPage(gridSecondPage);
                            slideGrids(false, gridFirstPage, gridSecondPage);
                        } else {
                            // second one
                            loadPage(gridFirstPage);
                            slideGrids(false, gridSecondPage, gridFirstPage);
                        }
                    }
                }
            });
        }

        // Fills the first grid with the current page and requests focus on it with direction true
        // and index 0; this also runs when there is only one page.
        loadPage(gridFirstPage);
        gridFirstPage.requestFocus(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        gridFirstPage = (AppsGrid) findViewById(R.id.vg_apps_grid_1st_page);
        gridFirstPage.setTag("AppsGrid1");
        gridSecondPage = (AppsGrid) findViewById(R.id.vg_apps_grid_2nd_page);
        gridSecondPage.setTag("AppsGrid2");
        recentAppsContainer = (LinearLayout) findViewById(R.id.ll_recent_apps_container);

        pageControl = (PageControl) findViewById(R.id.page_control);

        // The task reports back through onAppsLoaded, so the grids and page control found above
        // must be assigned before it starts.
        TaskGetApps task = new TaskGetApps(this);
        task.setListener(this);
        task.execute();

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Debug trace of both grids' tags, vertical positions and visibility; the key is then
        // handled normally.
        Log.d(TAG, gridFirstPage.getTag() + ": " + gridFirstPage.getY() + " " + (gridFirstPage.getVisibility() == View.VISIBLE) + " " + gridSecondPage.getTag() + ": " + gridSecondPage.getY() + " " + (gridSecondPage.getVisibility() == View.VISIBLE));
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMenuClosed() {
        super.onMenuClosed();
        gridFirstPage.requestFocus();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // mMenu comes from MenuActivity; the apps entry is marked as picked, and pressing right
        // from the menu moves focus to the first grid.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_APPS, true);
        mMenu.setNextFocusRightId(R.id.vg_apps_grid_1st_page);

        if (mMenu.isMenuOpened()) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_APPS);
            mMenu.closeMenu();
        }

        gridFirstPage.requestFocus();
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onLoadError(int errorType) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the column reflects apps launched since the last visit.
        loadRecentApps();
    }

    private void loadRecentApps() {
        // Old rows are removed first so that repeated resumes do not stack duplicates.
        recentAppsContainer.removeAllViews();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        recentApps = dbHelper.getRecentApps();

        // A null result from the database leaves the column empty.
        if (recentApps == null) {
            return;
        }

        for (int i = 0; i < recentApps.size(); i++) {
            AppItemView row = (AppItemView) getLayoutInflater().inflate(R.layout.item_recent_app, recentAppsContainer, false);
            row.set(recentApps.get(i));

            // The first row sends focus-up to itself and the last row sends focus-down to itself,
            // which keeps D-pad focus inside the column; with one row, both apply to the same
            // view.
            if (i == 0) {
                row.setId(appViewIds[i]);
                row.setNextFocusUpId(row.getId());
            }

            if (i == recentApps.size() - 1) {
                row.setId(appViewIds[i]);
                row.setNextFocusDownId(row.getId());
            }

            // Index read back by recentAppClickListener to pick the entry to launch.
            row.setTag(i);
            row.setOnClickListener(recentAppClickListener);
            recentAppsContainer.addView(row);
        }

        recentAppsContainer.requestLayout();
    }



    /**
     * Places the incoming grid one grid height away and moves both grids by that amount over 400
     * ms. With height 600 and y 100, forward negates the height to -600, puts grid2show at 700,
     * and both move up so it ends at 100; backward puts it at -500 and both move down.
     */
    private void slideGrids(final boolean forward, final AppsGrid grid2move, final AppsGrid grid2show) {
        float height = grid2move.getHeight();
        float y = grid2move.getY();

        if (forward) {
            height = -height;
        }

        grid2show.setY(y - height);
        grid2show.setVisibility(View.VISIBLE);
        Log.d(TAG, grid2show.getTag() + " made visible: " + (grid2show.getVisibility() == View.VISIBLE));
        grid2move.animate().yBy(height).setDuration(400).setListener(null);
        grid2show.animate().yBy(height).setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "ANIMATION START: visible grid y: " + grid2move.getTag() + " " + grid2move.getY()
                        + " replacement grid y: " + grid2show.getTag() + " " + grid2show.getY());
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The outgoing grid is hidden once it is off-screen, and the focus listeners use
                // that visibility to pick which grid to slide next time.
                grid2move.setVisibility(View.INVISIBLE);
                Log.d(TAG, "ANIMATION END: visible grid y: " + grid2move.getTag() + " " + grid2move.getY()
                        + " replacement grid y: " + grid2show.getTag() + " " + grid2show.getY());
                Log.d(TAG, grid2move.getTag() + " made visible: " + (grid2move.getVisibility() == View.VISIBLE));
                // Passes the direction and the outgoing grid's focused index to the incoming grid,
                // then clears the flag.
                grid2show.requestFocus(forward, grid2move.getFocusedElementIndex());
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void loadPage(AppsGrid grid) {
        // A grid that already holds the current page is left as is, so flipping back and forth
        // does not rebuild unchanged views.
        if (grid.getPageIndex() == currentPage) {
            return;  // page loaded
        } else {
            // remove all childs
            grid.removeAllViews();
            grid.setPageIndex(currentPage);
        }

        // The last page may be partial: with 80 apps, page 2 starts at 70 and holds min(10, 35) =
        // 10 items, using ids app_0 to app_9.
        int pageItemCount = Math.min(apps.size() - (currentPage * PAGE_SIZE), PAGE_SIZE);
        int start = currentPage * PAGE_SIZE;
        for (int i = start; i < start + pageItemCount; i++) {
            // Grid items
            AppItemView row = (AppItemView) getLayoutInflater().inflate(R.layout.item_app, grid, false);
            row.set(apps.get(i));
            row.setId(appViewIds[i - start]);

            grid.addView(row);
        }

        grid.requestLayout();
    }
}
