/*
 * Keeps reusable ARGB_8888 bitmaps per positive group id so callers can avoid allocating new ones.
 * obtain hands out a bitmap marked in use: the group's one pinned bitmap, the best-fitting free
 * bitmap from the group's soft-referenced list, or a new one. release passes the bitmap to store,
 * which keeps it, swaps it in for a worse entry, or recycles it. setSizeHint caps how many list
 * entries a group gets before store starts replacing. CachedBitmap.updateScore decides whether a
 * narrower or loosely fitting bitmap stays pooled.
 */
package com.valsano.perfectplayer.util;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class BitmapPool
{
	/**
	 * Per-group limit on list entries; a group with no hint reads as 0, so store never appends and
	 * a new bitmap is recycled on its first release.
	 */
	private static SparseIntArray sizeHints = new SparseIntArray();
	/**
	 * Soft references let the garbage collector clear entries under memory pressure; obtain prunes
	 * the cleared ones.
	 */
	private static SparseArray<ArrayList<SoftReference<CachedBitmap>>> pooledBitmaps = new SparseArray<ArrayList<SoftReference<CachedBitmap>>>();
	/**
	 * One strongly held bitmap per group, kept apart from the size-limited lists.
	 */
	private static SparseArray<CachedBitmap> pinnedBitmaps = new SparseArray<CachedBitmap>();

	/**
	 * Returns a bitmap marked in use, which must be handed back through release. Its real width is
	 * at least minWidth; desiredWidth is only stored. A groupId of 0 or less always
	 * gets a fresh bitmap that is never pooled.
	 */
	public static CachedBitmap obtain( int groupId, boolean pinned, int minWidth, int height, int desiredWidth )
	{
		CachedBitmap cb;
		int bestIndex = -1;
		ArrayList<SoftReference<CachedBitmap>> list;

		if( groupId <= 0 )
		{
			cb = new CachedBitmap( Bitmap.createBitmap( minWidth, height, Bitmap.Config.ARGB_8888 ), desiredWidth, groupId, false, 0, 0 );
		}
		else
		{
			if( pinned == true )
			{
				cb = pinnedBitmaps.get( groupId );

				// A pinned bitmap is reused only when it is free, wide enough and exactly as tall,
				// and its pixels are erased first.
				if( cb != null && cb.isInUse() == false && cb.getBitmapWidth() >= minWidth && cb.getBitmapHeight() == height )
				{
					cb.setInUse( true );
					cb.setDesiredWidth( desiredWidth );
					cb.clearPixels();
					return cb;
				}

				// Example: the slot holds a 200x50 bitmap still in use and the request is 100x50.
				// A new 100x50 bitmap is made, but store keeps the wider holder, so the new one is
				// recycled when released.
				cb = new CachedBitmap( Bitmap.createBitmap( minWidth, height, Bitmap.Config.ARGB_8888 ), desiredWidth, groupId, true, 5, 10 );
				store( cb, true );
			}
			else
			{
				CachedBitmap cb2;
				list = pooledBitmaps.get( groupId );

				if( list != null )
				{
					// Walks backwards so remove(i) never shifts an index still to be visited. It
					// drops cleared references, free bitmaps of another height, and free narrower
					// ones whose score reaches zero; updateScore only runs for that last case.
					for( int i = list.size() - 1; i >= 0; --i )
					{
						cb2 = list.get( i ).get();

						if( cb2 == null || cb2.isInUse() == false )
							if( cb2 == null || cb2.getBitmapHeight() != height || (cb2.getBitmapWidth() < minWidth && cb2.updateScore( minWidth ) == false) )
							{
								if( cb2 != null )
									cb2.recycle();

								list.remove( i );
								continue;
							}
					}

					if( list.size() > 0 )
					{
						int minDiff = -1;

						// Picks the free bitmap of equal height with the least surplus width and
						// stops at an exact fit. For widths 120, 100 and 140 and minWidth 100 it
						// takes the 100.
						for( int i = 0; i < list.size(); ++i )
						{
							cb2 = list.get( i ).get();

							if( cb2 != null && cb2.isInUse() == false && cb2.getBitmapHeight() == height )
							{
								int diffWidth = cb2.getBitmapWidth() - minWidth;

								if( diffWidth >= 0 )
								{
									if( minDiff == -1 || diffWidth < minDiff )
									{
										minDiff = diffWidth;
										bestIndex = i;
									}

									if( minDiff == 0 )
									{
										break;
									}
								}
							}
						}

						if( bestIndex >= 0 )
						{
							cb = list.get( bestIndex ).get();

							// The best fit must still keep a positive score: width 400 for
							// minWidth 100 (ratio 0.25) costs 1.5 each time, and at zero it is
							// recycled and a fresh bitmap is made.
							if( cb != null && cb.updateScore( minWidth ) )
							{
								cb.setInUse( true );
								cb.setDesiredWidth( desiredWidth );
								cb.clearPixels();
								return cb;
							}

							if( cb != null )
								cb.recycle();

							list.remove( bestIndex );
						}
					}
				}

				// New pooled bitmaps start at score 5, capped at 10; store may not list it,
				// depending on the hint.
				cb = new CachedBitmap( Bitmap.createBitmap( minWidth, height, Bitmap.Config.ARGB_8888 ), desiredWidth, groupId, pinned, 5, 10 );
				store( cb, true );
			}
		}

		return cb;
	}

	/**
	 * Recycles every pooled and pinned bitmap without checking the in-use flag, so bitmaps callers
	 * still hold become unusable.
	 */
	public static void clear()
	{
		sizeHints.clear();

		for( int i = 0; i < pooledBitmaps.size(); ++i )
		{
			for( SoftReference<CachedBitmap> wr : pooledBitmaps.valueAt( i ) )
			{
				CachedBitmap cb = wr.get();

				if( cb != null )
					cb.recycle();
			}
		}

		pooledBitmaps.clear();

		for( int i = 0; i < pinnedBitmaps.size(); ++i )
			pinnedBitmaps.valueAt( i ).recycle();

		pinnedBitmaps.clear();
	}

	public static void setSizeHint( int groupId, int count )
	{
		sizeHints.put( groupId, count );
	}

	/**
	 * Grouped bitmaps return to the pool marked free; bitmaps with group 0 or less are never
	 * pooled and are recycled.
	 */
	public static void release( CachedBitmap bitmap )
	{
		if( bitmap.getGroupId() > 0 )
			store( bitmap, false );
		else
			bitmap.recycle();
	}

	/**
	 * Called with inUse true from obtain for new bitmaps and with false from release, which
	 * decides whether a losing bitmap is recycled now or left with its caller.
	 */
	private static void store( CachedBitmap bitmap, boolean inUse )
	{
		bitmap.setInUse( inUse );

		if( bitmap.isPinned() )
		{
			CachedBitmap oldBitmap = pinnedBitmaps.get( bitmap.getGroupId() );

			// The slot changes hands when it is empty, its holder is narrower, or the height
			// differs; a replaced holder still in use is not recycled here.
			if( oldBitmap == null || oldBitmap.getBitmapWidth() < bitmap.getBitmapWidth() || oldBitmap.getBitmapHeight() != bitmap.getBitmapHeight() )
			{
				if( oldBitmap != null && oldBitmap.isInUse() == false )
					oldBitmap.recycle();

				pinnedBitmaps.put( bitmap.getGroupId(), bitmap );
			}
			else
			{
				if( oldBitmap != bitmap && inUse == false )
				{
					// Здесь можно выкидывать битмап или в пул ставить ??
					bitmap.recycle();
				}
			}
		}
		else
		{
			ArrayList<SoftReference<CachedBitmap>> list = pooledBitmaps.get( bitmap.getGroupId() );

			if( list == null )
			{
				list = new ArrayList<SoftReference<CachedBitmap>>();
				pooledBitmaps.put( bitmap.getGroupId(), list );
			}
			else
			{
				// Identity check, so a bitmap obtained from this list and then released is not
				// added twice; it keeps only the in-use flag set above.
				for( SoftReference<CachedBitmap> sr : list )
				{
					if( bitmap == sr.get() )
						return;
				}
			}

			int hint = sizeHints.get( bitmap.getGroupId() );

			if( list.size() < hint )
			{
				list.add( new SoftReference<CachedBitmap>( bitmap ) );
			}
			else
			{
				CachedBitmap rplBitmap = null;
				int mismatchIndex = -1;
				int rplIndex = -1;
				int rplGrowth = -1;
				int dupIndex = -1;

				// Victim choice among free entries: another height is replaced at once; equal
				// width makes the new bitmap a duplicate; otherwise the narrower entry closest in
				// width is replaced. New width 300 with free widths 200 and 280 replaces the 280.
				for( int i = 0; i < list.size(); ++i )
				{
					CachedBitmap oldBitmap = list.get( i ).get();

					if( oldBitmap != null && oldBitmap.isInUse() == false )
					{
						// A free bitmap of another height is replaced right away
						if( oldBitmap.getBitmapHeight() != bitmap.getBitmapHeight() )
						{
							rplBitmap = oldBitmap;
							mismatchIndex = i;
							break;
						}

						if( oldBitmap.getBitmapWidth() == bitmap.getBitmapWidth() )
						{
							dupIndex = i;
							rplIndex = rplGrowth = -1;
							break;
						}

						if( oldBitmap.getBitmapWidth() < bitmap.getBitmapWidth() )
						{
							int growth = bitmap.getBitmapWidth() - oldBitmap.getBitmapWidth();

							if( rplGrowth == -1 || growth < rplGrowth )
							{
								rplGrowth = growth;
								rplIndex = i;
							}
						}
					}
				}

				if( mismatchIndex >= 0 )
				{
					rplBitmap.recycle();
					list.set( mismatchIndex, new SoftReference<CachedBitmap>( bitmap ) );
				}
				else if( dupIndex >= 0 )
				{
					if( inUse == false )
					{
						bitmap.recycle();
					}
				}
				else if( rplIndex >= 0 )
				{
					rplBitmap = list.get( rplIndex ).get();

					if( rplBitmap != null )
						rplBitmap.recycle();

					list.set( rplIndex, new SoftReference<CachedBitmap>( bitmap ) );
				}
				else if( inUse == false )
				{
					bitmap.recycle();
				}
			}
		}
	}
}
