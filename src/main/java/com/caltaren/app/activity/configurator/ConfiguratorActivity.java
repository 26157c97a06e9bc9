/*
 * Runs a setup wizard of up to three fragments, swapped in one container with horizontal slides.
 * The step field records which fragment currentFragment holds: 1 intro, 2 screen setup, 3 internet
 * connection. Each show method only picks the fragment and the step. A slide then commits that
 * fragment halfway through its animation, while onCreate commits the first one with no animation.
 * Because canShowDisplaySettingsFragment returns false, the wizard opens on the internet step.
 * Next goes on to the intro only on a first launch with a usable intro image, and the final Next
 * stores the configured flag and opens the login screen.
 */
package com.caltaren.app.activity.configurator;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.BaseActivity;
import com.caltaren.app.activity.LoginActivity;
import com.caltaren.app.fragment.configurator.InternetConnectionFragment;
import com.caltaren.app.fragment.configurator.IntroFragment;
import com.caltaren.app.fragment.configurator.ScreenSetupFragment;
import com.iptvhub.app.R;

public class ConfiguratorActivity extends BaseActivity
{
	/**
	 * True from the start of a slide-out until the slide-in ends, or until the slide-out is
	 * cancelled; both slide methods and both back handlers return early while it is set.
	 */
	private boolean			animating;
	/**
	 * Shared by every slide; a factor of 1.5 gives a stronger slowdown toward the end than the
	 * default factor of 1.
	 */
	private DecelerateInterpolator	interpolator	= new DecelerateInterpolator(1.5f);
	/**
	 * Set by the last show method and placed by commitFragment, so a show call must come before
	 * each commit.
	 */
	private Fragment		currentFragment;

	private View			fragmentContainer;

	/**
	 * 1 intro, 2 screen setup, 3 internet connection; the show methods set it together with
	 * currentFragment, before any slide has swapped the view.
	 */
	private int				step;

	private void showIntroFragment()
	{
		currentFragment = new IntroFragment();
		step = 1;
	}

	private void showScreenSetupFragment()
	{
		currentFragment = new ScreenSetupFragment();
		step = 2;
	}

	private void commitFragment()
	{
		try
		{
			// executePendingTransactions runs the replace at once, so the new fragment is already
			// in the container before the slide-in starts. A slide can end after the app was left
			// and its state saved, so the replace is allowed to lose that state.
			getFragmentManager().beginTransaction().replace(R.id.vg_configurator_fragment_1, currentFragment).commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
		catch (Exception e)
		{
			// Any failure in the transaction is printed and then rethrown as an unchecked
			// exception, which ends the current call.
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	private void finishConfiguration()
	{
		// The flag is written before LoginActivity starts, and finish takes the wizard off the
		// back stack, so Back from login does not return here.
		TVApp.getSettings().saveBoolean(Settings.KEY_APP_CONFIGURATED, true);
		TVApp.getSettings().setLaunched();

		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * All four navigation shortcuts from BaseActivity do nothing while setup runs.
	 */
	@Override
	protected void openFav()
	{
	}

	@Override
	protected void openSearch()
	{
	}
	
	@Override
	protected void openTV()
	{
	}

	@Override
	protected void openVOD()
	{
	}
	
	public boolean canShowDisplaySettingsFragment()
	{
		// Always false, so step 2 is never reached from onCreate, Next or Back, and the screen
		// setup fragment is not shown.
		return false;
	}

	public boolean canShowIntroFragment()
	{
		boolean canShow = false;
		try
		{
			// inJustDecodeBounds reads only the image size without allocating pixels; because a
			// width above 1 is required, a missing or undecodable image, or a 1-pixel placeholder,
			// hides the intro.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), R.drawable.setup_intro, options);

			canShow = TVApp.getSettings().firstLaunch() && options.outWidth > 1;
		}
		catch (Resources.NotFoundException ignore)
		{
		}

		// False on later launches and on any resource lookup failure.
		return canShow;
	}
	
	public void onBackButtonClick(View v)
	{
		// A slide that is running would skip the next one and leave step naming a fragment
		// that is not shown.
		if (animating)
			return;
		// At step 3 this acts like the back key, and at step 1 it returns to the internet step;
		// step 2 is ignored here, while the back key leaves the wizard from it.
		if (step == 3)
		{
			if (canShowDisplaySettingsFragment())
			{
				showScreenSetupFragment();
				slideToPreviousFragment();
			}
			else
				onBackPressed();
		}
		else if (step == 1)
		{
			showInternetFragment();
			slideToPreviousFragment();
		}
	}

	/**
	 * At step 3, back leaves the wizard. At step 1, it returns to the internet step. While a
	 * slide runs, back does nothing.
	 */
	@Override
	public void onBackPressed()
	{
		if (animating)
			return;
		if (step == 3)
		{
			if (canShowDisplaySettingsFragment())
			{
				showScreenSetupFragment();
				slideToPreviousFragment();
			}
			else
				super.onBackPressed();
		}
		else if (step == 1)
		{
			showInternetFragment();
			slideToPreviousFragment();
		}
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configurator);

		// Kept for the slides, which move this view and read its width.
		fragmentContainer = findViewById(R.id.vg_configurator_fragment_1);

		if (canShowDisplaySettingsFragment())
			showScreenSetupFragment();
		else
			showInternetFragment();

		// The first fragment appears with no animation, since the container already sits at x 0.
		commitFragment();
	}

	public void onNextButtonClick(View v)
	{
		// Step 1, the intro, is the last page, so Next there completes setup.
		if (step == 1)
			finishConfiguration();
		else if (step == 2)
		{
			showInternetFragment();
			slideToNextFragment();
		}
		else if (step == 3)
		{
			if (canShowIntroFragment())
			{
				showIntroFragment();
				slideToNextFragment();
			}
			else
				finishConfiguration();
		}
	}

	// Slides the container out to the left, swaps the fragment and slides it back in from the right
	private void slideToNextFragment()
	{
		if (animating)
			return;

		// Width is read when the slide starts; a width of 0 before layout makes both halves move
		// by nothing, while the swap still happens after 400 ms.
		final int width = fragmentContainer.getWidth();

		// Example with width 1280: the view moves from x 0 to -1280, the fragment is replaced off
		// screen, then the view jumps to 1280 and slides back to 0, taking 800 ms in all.
		fragmentContainer.animate().xBy(-width).setDuration(400).setInterpolator(interpolator).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The replace runs while the container is off screen, so the user does not see the
				// swap.
				commitFragment();
				fragmentContainer.setX(width);
				fragmentContainer.animate().x(0).setDuration(400).setInterpolator(interpolator).setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						// Only the end of the slide-in clears the flag, so the next step can start
						// only after the full 800 ms.
						animating = false;
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				});
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				// Clearing the flag here keeps a cancelled slide-out from blocking input.
				animating = false;
			}
		});
	}

	private void showInternetFragment()
	{
		currentFragment = new InternetConnectionFragment();
		// This is the first page shown, because the screen setup check is false.
		step = 3;
	}

	// Slides the container out to the right, swaps the fragment and slides it back in from the left
	private void slideToPreviousFragment()
	{
		if (animating)
			return;

		final int width = fragmentContainer.getWidth();

		// Mirrors slideToNextFragment: the view moves out to +width, the fragment is swapped, then
		// the view comes back in from -width.
		fragmentContainer.animate().xBy(width).setDuration(400).setInterpolator(interpolator).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				commitFragment();
				fragmentContainer.setX(-width);
				fragmentContainer.animate().x(0).setDuration(400).setInterpolator(interpolator).setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						animating = false;
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				});
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				animating = false;
			}
		});
	}
}
