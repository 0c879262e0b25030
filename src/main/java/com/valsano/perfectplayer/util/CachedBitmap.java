/*
 * Wraps a Bitmap with its pool group, pinned and in-use flags, the width callers asked for, and a
 * usage score between 0 and maxScore. Its package-private methods are the hooks BitmapPool uses to
 * mark, clear, score and recycle it.
 */
package com.valsano.perfectplayer.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class CachedBitmap
{
	private Bitmap bitmap;
	private int desiredWidth;
	private int groupId;
	private boolean pinned;
	private boolean inUse;

	private float usageScore;
	private float maxScore;

	/**
	 * Starts in use because BitmapPool hands new instances straight to a caller.
	 */
	public CachedBitmap( Bitmap bitmap, int desiredWidth, int groupId, boolean pinned, int usageScore, int maxScore )
	{
		this.bitmap = bitmap;
		this.desiredWidth = desiredWidth;
		this.groupId = groupId;
		this.pinned = pinned;
		this.inUse = true;

		this.usageScore = usageScore;
		this.maxScore = maxScore;
	}

	void setDesiredWidth( int desiredWidth )
	{
		this.desiredWidth = desiredWidth;
	}

	void setInUse( boolean inUse )
	{
		this.inUse = inUse;
	}

	boolean isInUse()
	{
		return inUse;
	}

	public int getDesiredWidth()
	{
		// A negative desired width falls back to the bitmap's real width.
		return desiredWidth >= 0 ? desiredWidth : bitmap.getWidth();
	}

	boolean updateScore( int desiredWidth )
	{
		// По этому методу битмап сам решает, нужно ли его оставить в пуле.
		// Будем постепенно понижать или повышать score, в зависимости от того,
		// насколько битмап подошел под требуемое условие.

		if( desiredWidth <= getBitmapWidth() )
		{
			float ratio = (float) desiredWidth / getBitmapWidth();

			if( ratio >= 0.9f )
				usageScore += 1.0f;
			else if( ratio >= 0.85f )
				usageScore += 0.5f;
			else if( ratio >= 0.8f )
				usageScore += -0.5f;
			else if( ratio >= 0.3f )
				usageScore += -1.0f;
			else
				usageScore += -1.5f;
		}
		else
		{
			float ratio = (float) getBitmapWidth() / desiredWidth;
			usageScore += -1.5f * (1f - ratio);
		}

		if( usageScore > maxScore )
			usageScore = maxScore;

		if( usageScore < 0 )
			usageScore = 0;

		return usageScore > 0;
	}

	public int getHeight()
	{
		return bitmap.getHeight();
	}

	int getBitmapWidth()
	{
		return bitmap.getWidth();
	}

	int getBitmapHeight()
	{
		return bitmap.getHeight();
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public boolean isPinned()
	{
		return pinned;
	}

	void clearPixels()
	{
		bitmap.eraseColor( Color.TRANSPARENT );
	}

	void recycle()
	{
		bitmap.recycle();
	}
}
