package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Base for showing and hiding the system UI; the meaning of the flag bits is left to each
 * subclass.
 */
public abstract class SystemUiHelper
{
	private static OnVisibilityChangeListener noopListener = new OnVisibilityChangeListener()
	{
		public void onVisibilityChanged( boolean visible )
		{
		}
	};

	/**
	 * The listener is never null, so subclasses call it without a check.
	 */
	protected OnVisibilityChangeListener listener = noopListener;
	protected Activity activity;
	protected View rootView;
	protected int flags;

	protected SystemUiHelper( Activity activity, View rootView, int flags )
	{
		this.activity = activity;
		this.rootView = rootView;
		this.flags = flags;
	}

	/** Factory method to generate the appropriate SystemUiHelper for the platform. */
	public static SystemUiHelper create( Activity activity, View rootView, int flags )
	{
		// Before Honeycomb the legacy helper is used.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
			new LegacySystemUiHelper( activity, rootView, flags ) : new HoneycombSystemUiHelper( activity, rootView, flags );
	}

	/** Sets the listener for visibility change events; null restores the no-op listener. */
	public void setVisibilityListener( OnVisibilityChangeListener listener )
	{
		this.listener = listener == null ? noopListener : listener;
	}

	public abstract void showSystemUi();
	public abstract void hideSystemUi();
	public abstract void enableListener();

	public interface OnVisibilityChangeListener
	{
		/** Called with true when the system UI becomes visible and false when it is hidden. */
		public void onVisibilityChanged( boolean visible );
	}
}
