/*
 * A fixed table of 128 numbers in which 0 marks an empty slot. add fills the first empty slot, and
 * delete shifts the later entries down one place. mbModified is set only by add and delete and
 * cleared by reset; setNumber leaves it alone.
 */
package com.selvovan.cavsrs;

public class FavoriteList 
{
	public static final int MaxFavoriteList	= 128;
	public	int[]	mNumbers = new int[MaxFavoriteList];
	public	boolean	mbModified;

	
	public FavoriteList()
	{
		reset();
	}

	public void reset()
	{
		for(int n = 0; n < MaxFavoriteList; n++) 
		{
			mNumbers[n] = 0;
        }
		mbModified = false;
	}
	
	public int getNumber(int ix)
	{
		if ( (ix >= 0) && (ix < MaxFavoriteList) )
			return( mNumbers[ix] );
		else
			return( -1 );
	}
	
	public void setNumber(int ix, int sno)
	{
		// Zero or negative numbers and out-of-range indices are ignored without any notice.
		if ( (ix >= 0) && (ix < MaxFavoriteList) && (sno > 0) )
		{
			mNumbers[ix] = sno;
		}
	}
	
	/**
	 * Duplicates are not checked; the method returns false only when all 128 slots are non-zero.
	 */
	public boolean add(int sno)
	{
		for (int n = 0; n < MaxFavoriteList; n++)
		{
			if (mNumbers[n] == 0)
			{
				mNumbers[n] = sno;
				mbModified = true;
				return(true);
			}
		}
		return( false );
	}

	/**
	 * find(0) returns true whenever any slot is empty.
	 */
	public boolean find(int sno)
	{
		for (int n = 0; n < MaxFavoriteList; n++)
		{
			if ( mNumbers[n] == sno )
			{
				return(true);
			}
		}
		return( false );
	}

	public void delete(int ix)
	{
		if ( (ix < 0) || (ix >= MaxFavoriteList) )  return;
		int n;
		// For example, delete(1) on [5, 7, 9, 0, ...] gives [5, 9, 0, ...], and the last slot
		// always becomes 0.
		for (n = ix; n < MaxFavoriteList - 1; n++)
		{
			mNumbers[n] = mNumbers[n + 1];
		}
		mNumbers[n] = 0;
		mbModified = true;
	}
	
}
