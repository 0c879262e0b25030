/*
 * Hides and shows the system bars by setting flag sets on the root view, with the sets built in
 * the constructor from the caller's flags. Once enableListener has registered visibilityListener,
 * each visibility change reports to the listener. Below Jelly Bean it also hides or shows the
 * action bar and sets or clears the window fullscreen flag.
 */
package com.valsano.perfectplayer.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombSystemUiHelper extends LegacySystemUiHelper
{
	private boolean uiVisible = true;
    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener()
 	{
		@Override
		public void onSystemUiVisibilityChange( int flags )
		{
			// Any masked bit set means a bar this helper hides is down.
			if( (visibilityMask & flags) != 0 )
			{
				// System UI is down
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				{
					ActionBar bar = activity.getActionBar();
					if( bar != null )
						bar.hide();

					activity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
				}

				listener.onVisibilityChanged( false );
				uiVisible = false;
			}
			else
			{
				// System UI is up
				rootView.setSystemUiVisibility(showFlags);

				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				{
					ActionBar bar = activity.getActionBar();
					if( bar != null )
						bar.show();

					activity.getWindow().setFlags( 0, WindowManager.LayoutParams.FLAG_FULLSCREEN );
				}

				listener.onVisibilityChanged( true );
				uiVisible = true;
			}
		}
	};

	// FLAG MANAGEMENT
	private int showFlags = 0x0;
	private int hideFlags = View.STATUS_BAR_HIDDEN;

	// Masks for checking visibility of UI elements
	private int visibilityMask = View.STATUS_BAR_HIDDEN;

	protected HoneycombSystemUiHelper( Activity activity, View rootView, int flags )
	{
		super( activity, rootView, flags );

		// Bit 2 requests fullscreen layout and hiding the status bar.
		if( (flags & 2) != 0 )
		{
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		// Mask 6 is bits 2 and 4, so either bit also hides navigation: flags 4 hides only
		// navigation, flags 2 hides both.
		if( (flags & 6) != 0 )
		{
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			{
				// Sticky immersive mode keeps the bars hidden after a swipe shows them briefly.
				hideFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}

			visibilityMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}

	@Override
	public void enableListener()
	{
		rootView.setOnSystemUiVisibilityChangeListener( visibilityListener );
	}

	@Override
	public void hideSystemUi()
	{
		rootView.setSystemUiVisibility( hideFlags );
	}

	@Override
	public void showSystemUi()
	{
		rootView.setSystemUiVisibility( showFlags );
	}
}
