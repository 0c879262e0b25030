package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Full screen through the window's fullscreen flag, for platforms without system UI visibility
 * flags.
 */
public class LegacySystemUiHelper extends SystemUiHelper
{
	protected LegacySystemUiHelper( Activity activity, View rootView, int flags )
	{
		super( activity, rootView, flags );
	}

	@Override
	public void showSystemUi()
	{
		activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		listener.onVisibilityChanged( true );
	}

	@Override
	public void hideSystemUi()
	{
		activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		listener.onVisibilityChanged( false );
	}

	/**
	 * Visibility changes here come only from showSystemUi and hideSystemUi, which report them.
	 */
	@Override
	public void enableListener()
	{
		listener.onVisibilityChanged( ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) == 0 );
	}
}
