package com.caltaren.app.fragment.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Layout;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.DetailsContainingActivity;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonApiObject;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.TaskAddToFavorite;
import com.caltaren.app.task.TaskDeleteFavorites;
import com.iptvhub.app.R;

/**
 * Details panel of one item: cover, title, description, watch / favourite / rate buttons and a
 * strip of screenshots. The item travels as JSON in the argument "ProgramGuideItem".
 * <p>
 * The subclass layout must hold iv_cover (ImageView), tv_title and tv_description (TextView),
 * b_watch, b_fav and b_rate (Button), iv_panel_more (View) and vg_screenshots (ViewGroup).
 * rb_user_rating (RatingBar) is optional.
 * <p>
 * Subclasses call super.onActivityCreated first, set mPreviewType, mScreenshotType and
 * mOnFavButtonClickListener, and then call fillInfo themselves.
 */
public abstract class BaseDetailsFragment extends Fragment implements AppCache.ImageLoadedInterface,
        TaskAddToFavorite.ITaskAddToFavoriteListener, TaskDeleteFavorites.ITaskDeleteFavorites {

    private static final int SCREENSHOT_WIDTH = 192;
    private static final int SCREENSHOT_HEIGHT = 108;
    private static final int MAX_RATING = 5;

    protected ContentService.ProgramGuideItem mItem;

    protected Button mBWatch;
    protected Button mBFav;
    protected Button mBRate;

    protected ImageView mIvCover;
    protected View mIvPanelMore;
    protected ViewGroup mLlScreenshots;

    /**
     * Image types of the screenshot previews and of the full-sized screenshots.
     */
    protected int mPreviewType;
    protected int mScreenshotType;

    /**
     * Read at click time, so subclasses may set it after super.onActivityCreated.
     */
    protected View.OnClickListener mOnFavButtonClickListener;

    private TextView mTvTitle;
    private TextView mTvDescription;
    private RatingBar mRbUserRating;

    private boolean mFocusPending;

    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBWatch == null) {
                return;
            }
            // The watch button may be hidden, for example for a program that is not archived.
            if (!mBWatch.requestFocus()) {
                mBFav.requestFocus();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mItem == null) {
            mItem = readItem();
        }

        View view = getView();
        mIvCover = (ImageView) view.findViewById(R.id.iv_cover);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvDescription = (TextView) view.findViewById(R.id.tv_description);
        mBWatch = (Button) view.findViewById(R.id.b_watch);
        mBFav = (Button) view.findViewById(R.id.b_fav);
        mBRate = (Button) view.findViewById(R.id.b_rate);
        mIvPanelMore = view.findViewById(R.id.iv_panel_more);
        mLlScreenshots = (ViewGroup) view.findViewById(R.id.vg_screenshots);
        View ratingView = view.findViewById(R.id.rb_user_rating);
        if (ratingView instanceof RatingBar) {
            mRbUserRating = (RatingBar) ratingView;
        }

        mBFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnFavButtonClickListener != null) {
                    mOnFavButtonClickListener.onClick(v);
                }
            }
        });

        mBRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog();
            }
        });

        mIvPanelMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(mItem.name)
                        .setMessage(mItem.description)
                        .show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFocusPending) {
            mFocusPending = false;
            getView().post(mFocusRunnable);
        }
    }

    /**
     * Shows the item. Subclasses call super first and add their own fields.
     */
    protected void fillInfo() {
        mTvTitle.setText(mItem.name);
        mTvDescription.setText(mItem.description);
        initCover();
        updateFavButton();
        if (mRbUserRating != null) {
            mRbUserRating.setRating((float) mItem.rating);
        }
        initScreenshots();
        initPanelMore();
    }

    protected abstract void initCover();

    /**
     * Called after a favourite request succeeded and mItem.bookmarked holds the new state.
     */
    protected abstract void onFavUpdated();

    /**
     * Called once the description is laid out, after the screenshots are built.
     *
     * @param fullInitialization true when the description is cut and iv_panel_more is shown
     */
    protected void onPanelMoreInitialized(boolean fullInitialization) {
        mIvPanelMore.setVisibility(fullInitialization ? View.VISIBLE : View.GONE);
    }

    /**
     * Works before onActivityCreated too: the id is then read from the arguments.
     */
    public int getItemId() {
        if (mItem == null) {
            mItem = readItem();
        }
        return mItem.id;
    }

    /**
     * @return true when the press was consumed here
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Gets LEFT, RIGHT and BACK, down and up, from the activity's dispatchKeyEvent, before focus
     * moves. A LEFT or RIGHT press that would move focus out of the panel by position alone (no
     * next-focus id set) is consumed, so focus doesn't land on content hidden behind the panel.
     * BACK is left to onBackPressed.
     */
    public boolean catchKeyEvent(KeyEvent event) {
        View view = getView();
        if (isHidden() || view == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = View.FOCUS_RIGHT;
                break;
            default:
                return false;
        }
        View focused = view.findFocus();
        if (focused == null) {
            return false;
        }
        int nextId = direction == View.FOCUS_LEFT ? focused.getNextFocusLeftId() : focused.getNextFocusRightId();
        if (nextId != View.NO_ID) {
            return false;
        }
        View next = FocusFinder.getInstance().findNextFocus((ViewGroup) view.getRootView(), focused, direction);
        for (View v = next; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == view) {
                return false;
            }
        }
        return next != null;
    }

    /**
     * Focuses the watch button, or the favourite button when watch can't take focus. May be called
     * right after the transaction that adds or shows the fragment is committed.
     */
    public void requestFocus() {
        View view = getView();
        if (view == null) {
            mFocusPending = true;
        } else {
            view.post(mFocusRunnable);
        }
    }

    public void requestFavFocus() {
        if (mBFav != null) {
            mBFav.requestFocus();
        }
    }

    @Override
    public void onImageLoaded(Bitmap bmp) {
        if (mIvCover != null) {
            mIvCover.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskResult(TaskAddToFavorite taskAddToFavorite, Integer result) {
        mItem.bookmarked = true;
        favUpdated();
    }

    @Override
    public void onTaskError() {
        showError();
    }

    @Override
    public void onTaskResult(TaskDeleteFavorites taskDeleteFavorites, Integer result) {
        if (result == null) {
            showError();
            return;
        }
        mItem.bookmarked = false;
        favUpdated();
    }

    private ContentService.ProgramGuideItem readItem() {
        return JsonApiObject.getGson().fromJson(getArguments().getString("ProgramGuideItem"),
                ContentService.ProgramGuideItem.class);
    }

    private void favUpdated() {
        if (isAdded()) {
            updateFavButton();
        }
        onFavUpdated();
    }

    private void updateFavButton() {
        mBFav.setText(mItem.bookmarked ? R.string.button_fav_remove : R.string.button_fav_add);
    }

    private void showError() {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, R.string.connection_problems, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One focusable preview per image of the item. OK opens the full-sized image.
     */
    private void initScreenshots() {
        mLlScreenshots.removeAllViews();
        final int focusColor = getResources().getColor(R.color.bg_selection_focus);
        final int placeholderColor = getResources().getColor(R.color.tvguide_column_bg);
        for (int i = 0; i < mItem.imageCount; i++) {
            final int variant = i;
            ImageView preview = new ImageView(getActivity());
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setFocusable(true);
            preview.setPadding(4, 4, 4, 4);
            preview.setBackgroundColor(placeholderColor);
            preview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackgroundColor(hasFocus ? focusColor : placeholderColor);
                }
            });
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScreenshot(variant);
                }
            });
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT);
            params.rightMargin = 8;
            mLlScreenshots.addView(preview, params);
            AppCache.assignAsync(preview, mItem.id, mPreviewType, View.VISIBLE, variant, null);
        }
        mLlScreenshots.setFocusable(mLlScreenshots.getChildCount() > 0);
    }

    private void showScreenshot(int variant) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image);
        AppCache.assignAsync(image, mItem.id, mScreenshotType, View.VISIBLE, variant, null);
        dialog.show();
    }

    /**
     * Waits for the description's first layout to learn whether it is cut, then reports it
     * through onPanelMoreInitialized.
     */
    private void initPanelMore() {
        final TextView description = mTvDescription;
        description.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout layout = description.getLayout();
                if (layout == null) {
                    return;
                }
                description.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getActivity() == null) {
                    return;
                }
                int lines = layout.getLineCount();
                onPanelMoreInitialized(lines > 0 && layout.getEllipsisCount(lines - 1) > 0);
            }
        });
    }

    private void showRateDialog() {
        CharSequence[] ratings = new CharSequence[MAX_RATING];
        for (int i = 0; i < MAX_RATING; i++) {
            ratings[i] = String.valueOf(i + 1);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.button_rate)
                .setItems(ratings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateItem(which + 1);
                    }
                })
                .show();
    }

    /**
     * Sends the rating off the UI thread. The reply is the item's new rating.
     */
    private void rateItem(final int rating) {
        final JsonService.ProtoItem proto = new JsonService.ProtoItem();
        proto.id = mItem.id;
        proto.contentType = mItem.contentType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ContentService.RateItem request =
                        ContentService.RateItem.create(TVApp.getSettings().getSsid(), proto, rating);
                final boolean success = request.sendRequest() && request.response != null;
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            onRated(request.response);
                        } else {
                            showError();
                        }
                    }
                });
            }
        }).start();
    }

    private void onRated(double rating) {
        mItem.rating = rating;
        if (mRbUserRating != null) {
            mRbUserRating.setRating((float) rating);
        }
        Activity activity = getActivity();
        if (activity instanceof DetailsContainingActivity) {
            ((DetailsContainingActivity) activity).updateItemRating(mItem.id, rating);
        }
    }
}
