/*
 * Lets the user shrink or widen the video output area with the remote and sends each new rectangle
 * to the system. onCreate reads the current output mode and its stored rectangle from system
 * properties, sets the bounds for that mode in baseArea, and straight away applies a centred
 * rectangle at 90% of the stored size. Each arrow key then moves one edge by two pixels per press,
 * inward or outward depending on a mode toggled with Enter or centre, and Menu restores the full
 * rectangle. Every change goes through sendPosition, which uses ScreenPositionManager when it
 * reports working and a broadcast otherwise.
 */
package com.caltaren.app.activity.configurator;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.activity.BaseActivity;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;
import com.settings.ScreenPositionManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ScreenSettingsActivity extends BaseActivity
{
	/**
	 * When the starting intent carries this extra, onCreate applies the 90% default, writes the
	 * free scale files and then closes.
	 */
	public static final String	EXTRA_RESET	= "reset";

	/**
	 * Pixels that one arrow press moves an edge before clamping; it is static, so every instance
	 * shares it.
	 */
	private static int			moveStep	= 2;
	/**
	 * Fraction of the mode's width and height that inward moves may cut from each side.
	 */
	private static double		scaleRatio	= 0.08;

	/**
	 * When false, arrows pull edges toward the centre; when true, they push edges out toward the
	 * border. It starts false on each creation.
	 */
	private boolean				padMode		= false;
	private ImageView			dpadImage;
	/**
	 * Holds the mode's full width and height, with left and top set to the largest inset allowed;
	 * all fields stay zero when the mode matches no entry.
	 */
	private ReferenceRect		baseArea	= new ReferenceRect();
	/**
	 * onCreate sets every field to 0 and nothing changes them afterwards, so the clamps below
	 * reduce to fixed limits.
	 */
	private PositionRect		offset		= new PositionRect();
	/**
	 * The rectangle last built for sending; right and bottom are inclusive, so right = left +
	 * width - 1.
	 */
	private PositionRect		position	= new PositionRect();
	/**
	 * Mode names from a resource array; initBaseArea and loadOutputSettings compare against
	 * indexes 0 to 6.
	 */
	private String[]			modeEntries;
	/**
	 * Raw strings from system properties; onCreate and setDefault parse the last four with
	 * Integer.valueOf, so those four must hold decimal integers.
	 */
	private String				outputMode	= "";
	private String				outputX		= "";
	private String				outputY		= "";
	private String				outputWidth	= "";
	private String				outputHeight= "";
	
	/**
	 * Set once in onCreate from ScreenPositionManager.isWork, and used to pick the path in
	 * sendPosition.
	 */
	private boolean positionWorking = false;
	private ScreenPositionManager positionManager;

	private static String		fb0FreeScalePath	= "/sys/class/graphics/fb0/free_scale";
	private static String		fb1FreeScalePath	= "/sys/class/graphics/fb1/free_scale";


	private void sendPosition(int left, int top, int width, int height, int enable)
	{
		// Callers pass left, top, right and bottom, and 0 as the last argument. Without a working
		// manager, the same numbers are sent as broadcast extras instead.
		if (positionWorking)
			positionManager.setPosition(left, top, width, height, enable);
		else
		{
			Intent intent = new Intent("android.intent.action.OUTPUTPOSITION_CHANGE");
			intent.putExtra("output_position_x", left);
			intent.putExtra("output_position_y", top);
			intent.putExtra("output_position_w", width);
			intent.putExtra("output_position_h", height);
			intent.putExtra("output_position_mode", enable);
			sendBroadcast(intent);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fullscreen and no-title must be requested before setContentView, as Android requires for
		// window features.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_screen_settings);

		TextView explanation = (TextView) findViewById(R.id.tv_screen_settings_explanation);
		Html.ImageGetter getter = new Html.ImageGetter()
		{
			@Override
			public Drawable getDrawable(String name)
			{
				Drawable d = null;
				// Any img source name containing the character 1 is shown as the back button
				// image; other names get no drawable.
				if (name.contains("1"))
					d = getResources().getDrawable(R.drawable.remote_button_back);

				// Html needs bounds set on the drawable, because a drawable's bounds start empty.
				if (d != null)
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				return d;
			}
		};
		explanation.setText(Html.fromHtml(getString(R.string.adjust_screen_explanation), getter, null));

		this.dpadImage = (ImageView) findViewById(R.id.iv_dpad);
		
		positionManager = new ScreenPositionManager(this);
		positionWorking = positionManager.isWork();
		// initPostion is called only when the manager reports it works, and before any position is
		// sent.
		if(positionWorking) positionManager.initPostion();
		
		// The mode must be read before initBaseArea and loadOutputSettings run, since both compare
		// it with modeEntries.
		outputMode = SystemProperties.get("ubootenv.var.outputmode");
		modeEntries = getResources().getStringArray(R.array.position_entries);
		initBaseArea();
		
		loadOutputSettings(outputMode);
		offset.width = 0;
		offset.height = 0;
		offset.left = 0;
		offset.top = 0;
		offset.right = 0;
		offset.bottom = 0;
			
			
		// Integer.valueOf throws NumberFormatException here if a property holds text that is not
		// an integer.
		position.width = Integer.valueOf(outputWidth);
		position.height = Integer.valueOf(outputHeight);
		position.left = Integer.valueOf(outputX);
		position.top = Integer.valueOf(outputY);
			
		// Example: a width of 1280 at left 0 gives right 1279.
		position.right = (position.width + position.left - 1);
		position.bottom = (position.height + position.top - 1);
		
		// Replaces the rectangle just built with a centred 90% one and sends it, so the screen
		// starts inset.
		setDefault(0.9f);

		// Turns on free scaling for both framebuffers; writeFile skips any path that does not
		// exist.
		writeFile(fb0FreeScalePath, "1");
		writeFile(fb1FreeScalePath, "1");

		// finish only schedules the close, so the method still runs on and sets the typeface.
		if (getIntent().hasExtra(EXTRA_RESET))
			finish();

		TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back sends nothing new and closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			int left = position.left + offset.left;
			int top = position.top + offset.top;
			position.width = position.right - position.left + 1;
			position.height = position.bottom - position.top + 1;
			if (position.width % 2 == 1)
				position.width -= 1;
			if (position.height % 2 == 1)
				position.height -= 1;

			finish();

		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			// Outward: top moves up, but not below -offset.top, which is 0.
			if (padMode)
			{
				if (position.top > -offset.top)
				{
					position.top -= moveStep;
					if (position.top < -offset.top)
					{
						position.top = -offset.top;
					}
					sendPosition(position.left, position.top, position.right, position.bottom, 0);
				}

			}
			else
			{
				// Inward: top moves down to at most baseArea.top. For 1080 modes that limit is 86,
				// so from 85 one press gives 87, clamped to 86; at 86 nothing is sent.
				if (position.top < (baseArea.top - offset.top))
				{
					position.top += moveStep;
					if (position.top > (baseArea.top - offset.top))
					{
						position.top = (baseArea.top - offset.top);
					}
					sendPosition(position.left, position.top, position.right, position.bottom, 0);
				}
			}

		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			if (padMode)
			{
				// Outward: bottom may grow to the mode height, for example 1080.
				if (position.bottom < (baseArea.height - offset.top))
				{
					position.bottom += moveStep;
					if (position.bottom > (baseArea.height - offset.top))
					{
						position.bottom = (baseArea.height - offset.top);
					}
					sendPosition(position.left, position.top, position.right, position.bottom, 0);
				}
			}
			else
			{
				// Inward: the limit mirrors the top inset, so for 1080 modes bottom may drop to
				// 1080 - 86 = 994.
				if (position.bottom > (baseArea.height - offset.top - baseArea.top))
				{
					position.bottom -= moveStep;
					if (position.bottom < (baseArea.height - offset.top - baseArea.top))
					{
						position.bottom = (baseArea.height - offset.top - baseArea.top);
					}
					sendPosition(position.left, position.top, position.right, position.bottom, 0);
				}
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			if (padMode)
			{
				// Outward: left may reach 0.
				if (position.left > -offset.left)
				{
					position.left -= moveStep;
					if (position.left < -offset.left)
					{
						position.left = -offset.left;
					}
					sendPosition(position.left, position.top, position.right, position.bottom, 0);
				}
			}
			else
			{
				// Inward: left may grow up to the inset, which is 57 for 720-wide modes.
				if (position.left < (baseArea.left - offset.left))
				{
					position.left += moveStep;
					if (position.left > (baseArea.left - offset.left))
					{
						position.left = (baseArea.left - offset.left);
					}
					sendPosition(position.left, position.top, position.right, position.bottom, 0);
				}
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			if (padMode)
			{
				// Outward: right may grow to the mode width, which is 1920 for 1080 modes.
				if (position.right < (baseArea.width - offset.left))
				{
					position.right += moveStep;
					if (position.right > (baseArea.width - offset.left))
					{
						position.right = (baseArea.width - offset.left);
					}
					sendPosition(position.left, position.top, position.right, position.bottom, 0);
				}
			}
			else
			{
				// Inward: right may shrink to the width minus the inset, for example 1280 - 102 =
				// 1178 for entry 4.
				if (position.right > (baseArea.width - offset.left - baseArea.left))
				{
					position.right -= moveStep;
					if (position.right < (baseArea.width - offset.left - baseArea.left))
					{
						position.right = (baseArea.width - offset.left - baseArea.left);
					}
					sendPosition(position.left, position.top, position.right, position.bottom, 0);
				}
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			// Toggles the mode and swaps the pad image to show which way the arrows now move
			// edges.
			if (this.padMode)
			{
				dpadImage.setImageResource(R.drawable.display_pad_in);
				this.padMode = false;
			}
			else
			{
				dpadImage.setImageResource(R.drawable.display_pad_out);
				this.padMode = true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Ratio 1 restores the full stored rectangle and drops all key moves; for example,
			// 1920x1080 at 0,0 gives right 1919 and bottom 1079.
			setDefault(1f);
		}
		// Every key is consumed, so none reaches the default handling.
		return true;
	}

	/**
	 * Centres a rectangle scaled by ratio inside the stored output rect. Example: 1920x1080 at 0,0
	 * with 0.9 gives 1728x972 at left 96, top 54, right 1823, bottom 1025. Inputs are re-read from
	 * the output strings, so earlier key moves are discarded.
	 */
	public void setDefault(float ratio)
	{

		// The values are parsed again on each call, so repeated calls do not compound the ratio.
		position.width = Integer.valueOf(outputWidth);
		position.height = Integer.valueOf(outputHeight);
		position.left = Integer.valueOf(outputX);
		position.top = Integer.valueOf(outputY);

		// The cast truncates; 720x480 at 0.9 gives 648x432.
		int nwidth = (int) (position.width * ratio);
		int nheight = (int) (position.height * ratio);
		// Half the spare room goes to each side, and when the spare is odd, integer division
		// leaves the extra pixel on the right or bottom. For 720x480 this gives left 36, top 24,
		// right 683, bottom 455.
		position.left = position.left + (position.width - nwidth) / 2;
		position.top = position.top + (position.height - nheight) / 2;
		position.width = nwidth;
		position.height = nheight;

		position.right = (position.width + position.left - 1);
		position.bottom = (position.height + position.top - 1);

		sendPosition(position.left, position.top, position.right, position.bottom, 0);
	}


	public void writeFile(String path, String value)
	{
		File file = new File(path);
		// For a missing path it returns without writing or logging.
		if (!file.exists()) return;
		try
		{
			// Uses a 32-character buffer; the finally block closes the writer, which flushes the
			// value, even if write throws.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file), 32);
			try
			{
				Log.d("POSITION", "set" + path + ": " + value);
				writer.write(value);
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			// Write and close failures are only logged, and the caller gets no signal.
			Log.e("POSITION", "IOException when write " + file);
		}
	}

	private void initBaseArea()
	{
		// Insets are 8% of each dimension, truncated: 720 gives 57, 480 gives 38 and 576 gives 46.
		// Entries 0 and 1 use 720x480, and entries 2 and 3 use 720x576.
		if (outputMode.equals(modeEntries[0]) || outputMode.equals(modeEntries[1]))
		{
			baseArea.left = (int) (720 * scaleRatio);
			baseArea.right = (int) (720 * (scaleRatio + 1));
			baseArea.width = 720;
			baseArea.top = (int) (480 * scaleRatio);
			baseArea.bottom = (int) (480 * (scaleRatio + 1));
			baseArea.height = 480;
		}
		else if (outputMode.equals(modeEntries[2]) || outputMode.equals(modeEntries[3]))
		{
			baseArea.left = (int) (720 * scaleRatio);
			baseArea.right = (int) (720 * (scaleRatio + 1));
			baseArea.width = 720;
			baseArea.top = (int) (576 * scaleRatio);
			baseArea.bottom = (int) (576 * (scaleRatio + 1));
			baseArea.height = 576;
		}
		else if (outputMode.equals(modeEntries[4]))
		{
			// For 1280x720, the left inset is 102 and the top inset is 57.
			baseArea.left = (int) (1280 * scaleRatio);
			baseArea.right = (int) (1280 * (scaleRatio + 1));
			baseArea.width = 1280;
			baseArea.top = (int) (720 * scaleRatio);
			baseArea.bottom = (int) (720 * (scaleRatio + 1));
			baseArea.height = 720;
		}
		else if (outputMode.equals(modeEntries[5]) || outputMode.equals(modeEntries[6]))
		{
			// For 1920x1080, the left inset is 153 and the top inset is 86; a mode that matches no
			// entry leaves baseArea at zeros.
			baseArea.left = (int) (1920 * scaleRatio);
			baseArea.right = (int) (1920 * (scaleRatio + 1));
			baseArea.width = 1920;
			baseArea.top = (int) (1080 * scaleRatio);
			baseArea.bottom = (int) (1080 * (scaleRatio + 1));
			baseArea.height = 1080;
		}
	}

	private void loadOutputSettings(String outputMode)
	{
		// Each branch reads x, y, width and height for one mode and fills blanks with 0, 0 and the
		// mode's full size, so the rectangle starts as the whole screen when nothing is stored.
		if (outputMode.equals(modeEntries[0]))
		{
			outputX = SystemProperties.get("ubootenv.var.480ioutputx");
			outputY = SystemProperties.get("ubootenv.var.480ioutputy");
			outputWidth = SystemProperties.get("ubootenv.var.480ioutputwidth");
			outputHeight = SystemProperties.get("ubootenv.var.480ioutputheight");
			if (outputX.equals("")) outputX = "0";
			if (outputY.equals("")) outputY = "0";
			if (outputWidth.equals("")) outputWidth = String.valueOf(720);
			if (outputHeight.equals("")) outputHeight = String.valueOf(480);
		}
		else if (outputMode.equals(modeEntries[1]))
		{
			outputX = SystemProperties.get("ubootenv.var.480poutputx");
			outputY = SystemProperties.get("ubootenv.var.480poutputy");
			outputWidth = SystemProperties.get("ubootenv.var.480poutputwidth");
			outputHeight = SystemProperties.get("ubootenv.var.480poutputheight");
			if (outputX.equals("")) outputX = "0";
			if (outputY.equals("")) outputY = "0";
			if (outputWidth.equals("")) outputWidth = String.valueOf(720);
			if (outputHeight.equals("")) outputHeight = String.valueOf(480);
		}
		else if (outputMode.equals(modeEntries[2]))
		{
			outputX = SystemProperties.get("ubootenv.var.576ioutputx");
			outputY = SystemProperties.get("ubootenv.var.576ioutputy");
			outputWidth = SystemProperties.get("ubootenv.var.576ioutputwidth");
			outputHeight = SystemProperties.get("ubootenv.var.576ioutputheight");
			if (outputX.equals("")) outputX = "0";
			if (outputY.equals("")) outputY = "0";
			if (outputWidth.equals("")) outputWidth = String.valueOf(720);
			if (outputHeight.equals("")) outputHeight = String.valueOf(576);
		}
		else if (outputMode.equals(modeEntries[3]))
		{
			outputX = SystemProperties.get("ubootenv.var.576poutputx");
			outputY = SystemProperties.get("ubootenv.var.576poutputy");
			outputWidth = SystemProperties.get("ubootenv.var.576poutputwidth");
			outputHeight = SystemProperties.get("ubootenv.var.576poutputheight");
			if (outputX.equals("")) outputX = "0";
			if (outputY.equals("")) outputY = "0";
			if (outputWidth.equals("")) outputWidth = String.valueOf(720);
			if (outputHeight.equals("")) outputHeight = String.valueOf(576);
		}
		else if (outputMode.equals(modeEntries[4]))
		{
			outputX = SystemProperties.get("ubootenv.var.720poutputx");
			outputY = SystemProperties.get("ubootenv.var.720poutputy");
			outputWidth = SystemProperties.get("ubootenv.var.720poutputwidth");
			outputHeight = SystemProperties.get("ubootenv.var.720poutputheight");
			if (outputX.equals("")) outputX = "0";
			if (outputY.equals("")) outputY = "0";
			if (outputWidth.equals("")) outputWidth = String.valueOf(1280);
			if (outputHeight.equals("")) outputHeight = String.valueOf(720);
		}
		else if (outputMode.equals(modeEntries[5]))
		{
			outputX = SystemProperties.get("ubootenv.var.1080ioutputx");
			outputY = SystemProperties.get("ubootenv.var.1080ioutputy");
			outputWidth = SystemProperties.get("ubootenv.var.1080ioutputwidth");
			outputHeight = SystemProperties.get("ubootenv.var.1080ioutputheight");
			if (outputX.equals("")) outputX = "0";
			if (outputY.equals("")) outputY = "0";
			if (outputWidth.equals("")) outputWidth = String.valueOf(1920);
			if (outputHeight.equals("")) outputHeight = String.valueOf(1080);
		}
		else if (outputMode.equals(modeEntries[6]))
		{
			outputX = SystemProperties.get("ubootenv.var.1080poutputx");
			outputY = SystemProperties.get("ubootenv.var.1080poutputy");
			outputWidth = SystemProperties.get("ubootenv.var.1080poutputwidth");
			outputHeight = SystemProperties.get("ubootenv.var.1080poutputheight");
			if (outputX.equals("")) outputX = "0";
			if (outputY.equals("")) outputY = "0";
			if (outputWidth.equals("")) outputWidth = String.valueOf(1920);
			if (outputHeight.equals("")) outputHeight = String.valueOf(1080);
		}
		else
		{
			// Any mode not in the list falls back to the ubootenv.var.1080p keys and 1920x1080
			// defaults, while initBaseArea leaves baseArea at zero for such a mode.
			outputX = SystemProperties.get("ubootenv.var.1080poutputx");
			outputY = SystemProperties.get("ubootenv.var.1080poutputy");
			outputWidth = SystemProperties.get("ubootenv.var.1080poutputwidth");
			outputHeight = SystemProperties.get("ubootenv.var.1080poutputheight");
			if (outputX.equals("")) outputX = "0";
			if (outputY.equals("")) outputY = "0";
			if (outputWidth.equals("")) outputWidth = String.valueOf(1920);
			if (outputHeight.equals("")) outputHeight = String.valueOf(1080);
		}
	}


	/**
	 * Mutable holder whose right and bottom are inclusive edges; these are what sendPosition
	 * receives.
	 */
	private class PositionRect
	{
		private int	left, top, right, bottom;
		private int	width, height;
	}

	/**
	 * Bounds for each mode; the key handling reads only left, top, width and height.
	 */
	private class ReferenceRect
	{
		private int	left, top, right, bottom;
		private int	width, height;
	}

}
