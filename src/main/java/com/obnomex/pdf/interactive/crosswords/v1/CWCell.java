/*
 * Grows one crossword cell around a start pixel. The constructor seeds a 3x3 box centred on the
 * start and pushes the right, bottom, left and top edges outward in turn while the CellBgSampler
 * rates each new strip as background. It then rescores the whole box and probes its centre. The
 * isValid variants turn size, coverage and start-to-centre drift into a cached flag, and CWScan
 * sets the matrix position after construction.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

public class CWCell {
	protected float mBgCoverage = 0;
	protected int mCellId;

	protected int mCellX;
	protected int mCellY;
	protected int mCellWidth;
	protected int mCellHeight;

	protected int mStartX;
	protected int mStartY;
	
	protected int mMaxCellW;
	protected int mMaxCellH;
		
	protected float mMinStepBgCoverage;
	protected float mMinTotalBgCoverage;
	
	protected int mMatrixX; //column #
	protected int mMatrixY; //row #
	
	protected boolean mValid;
	
	CWCell(int cellId,
	    final int[][] img,
			final CellBgSampler cellBgSampler,
			final int startX, 
			final int startY,
	    final int maxCellWidth, final int maxCellHeight,
      final double minStepBgCoverage,
      final double minTotalBgCoverage
			)
	{
		mCellId = cellId;
		mMinTotalBgCoverage = (float) minTotalBgCoverage;
		
		if (mCellId == 43)
		{
			mStartX = -1;
		}
		
		mStartX = startX;
		mStartY = startY;
		mMaxCellW = maxCellWidth;
		mMaxCellH = maxCellHeight;
		
		//first try to detect 3x3
		mCellX = mStartX - 1;
		mCellY = mStartY - 1;
		mCellWidth = 3;
		mCellHeight = 3;
		// The seed box's top-left is one pixel up and left of the start, so the start sits at its
		// centre; a seed scored below 1 ends construction with this 3x3 box.
		mBgCoverage = cellBgSampler.coverage(img, mCellX, mCellY, mCellWidth, mCellHeight);
		
		if (mBgCoverage < 1)
			return;		
		
		//grow the cell one side at a time (right, bottom, left, top) while the new edge is background
		int maxIter = (mMaxCellW+mMaxCellH)*2;
		int invalidSteps = 0;
		int maxInvalidSteps = 8;
		for (int i=0; i < maxIter; i++)
		{
			byte dir = (byte) (i % 4);
			float bgCvg = Float.NaN;
			
			if (invalidSteps < maxInvalidSteps)
			{
				switch (dir)
				{
					case 3:
					{
						bgCvg = cellBgSampler.coverage(img, mCellX, mCellY-1, mCellWidth, 1);
						if (bgCvg != Float.NaN && bgCvg >= minStepBgCoverage)
						{
							mCellHeight++;
							mCellY--;//shift
							invalidSteps = 0;
						}
						else
							invalidSteps++;
					}break;
					
					case 2:
					{
						bgCvg = cellBgSampler.coverage(img, mCellX-1, mCellY, 1, mCellHeight);
						if (bgCvg != Float.NaN && bgCvg >= minStepBgCoverage)
						{
							mCellWidth++;
							mCellX--;
							invalidSteps = 0;
						}
						else
							invalidSteps++;
					}break;
					
					case 1:
					{
						bgCvg = cellBgSampler.coverage(img, mCellX, mCellY+mCellHeight, mCellWidth, 1);
						if (bgCvg != Float.NaN && bgCvg >= minStepBgCoverage)
						{
							mCellHeight++;
							invalidSteps = 0;
						}
						else
							invalidSteps++;
					}break;
					
					case 0:
					{
						bgCvg = cellBgSampler.coverage(img, mCellX+mCellWidth, mCellY, 1, mCellHeight);
						if (bgCvg != Float.NaN && bgCvg >= minStepBgCoverage)
						{
							mCellWidth++;
							invalidSteps = 0;
						}
						else
							invalidSteps++;
					}break;
				}
			}
			else
				break;
			
			// The check follows the step, so a box can end one pixel beyond its maximum, which the
			// validity checks then reject.
			if (mCellWidth > mMaxCellW || mCellHeight > mMaxCellH)
				break;
		}
		
		mBgCoverage = cellBgSampler.coverage(img, mCellX, mCellY, mCellWidth, mCellHeight);
		// Centre probe: for a 24x24 box at (100,100), dw and dh are 6, so a 3x3 area at (106,106)
		// is sampled; below 0.99 there, coverage is zeroed so validity fails.
		int dw = mCellWidth / 4;
		int dh = mCellHeight / 4;
		
		if (mBgCoverage >= mMinTotalBgCoverage)
		{
			float bgCvg = cellBgSampler.coverage(img, getCellCenterX()-dw, getCellCenterY() - dh, dw>>1, dh>>1);
			if (bgCvg < 0.99f)
			{
				mBgCoverage = 0;
			}
		}
	}
	
	public void setMatrixCoords(int vX, int vY)
	{
		if (vY == 34 && vX == 20)
		{
			mMatrixX = vX;
			mMatrixY = vY;
		}
		else		
		{
			mMatrixX = vX;
			mMatrixY = vY;
		}
	}
	
	public void translateMatrixCoords(int dX, int dY)
	{
		mMatrixX += dX;
		mMatrixY += dY;
	}
	
	public int getMatrixCoordX() { return mMatrixX; } //cols #
	public int getMatrixCoordY() { return mMatrixY; } //row #
	
	/**
	 * Needs both sides at least minBoxW, total coverage at or above its threshold, both sides
	 * within the maxima and, here only, drift of at most 0.15 on each axis.
	 */
	public boolean isValid(int minBoxW)
	{		
		mValid = mCellWidth >= minBoxW && mCellHeight >= minBoxW &&
		    mBgCoverage >= mMinTotalBgCoverage &&
		    mCellWidth <= mMaxCellW && mCellHeight <= mMaxCellH;
		
		if (mValid)
			if (getCenterXDrift() > 0.15f || getCenterYDrift() > 0.15f)
			{
				mValid = false;
			}
		
		return mValid;
	}
	
	public boolean isValidCenterDriftAllowed(int minBoxW)
	{    
	  mValid = mCellWidth >= minBoxW && mCellHeight >= minBoxW &&
	      mBgCoverage >= mMinTotalBgCoverage &&
	      mCellWidth <= mMaxCellW && mCellHeight <= mMaxCellH;
	  
	  return mValid;
	}

	/**
	 * Returns the flag from the last isValid(int) or isValidCenterDriftAllowed call, or false if
	 * neither has run.
	 */
	public boolean isValid() { return mValid; }

	public int getCellX() { return mCellX; }
	public int getCellY() { return mCellY; }
	public int getCellCenterX() { return mCellX + (mCellWidth>>1); }
	public int getCellCenterY() { return mCellY + (mCellHeight>>1); }

	public int getCellWidth() { return mCellWidth; }
	public int getCellHeight() { return mCellHeight; }	
	public int getCellId() { return mCellId; }
	
	/**
	 * Start 100, centre 104, width 20 gives 0.2, over the 0.15 limit; width is never below 3, so
	 * the divisor is positive.
	 */
	public float getCenterXDrift()
	{
		return
		    (float) Math.abs(mStartX - getCellCenterX()) / getCellWidth();
	}
	
	public float getCenterYDrift()
	{
		return
		    (float) Math.abs(mStartY - getCellCenterY()) / getCellHeight();
	}
	
	public int left() { return mCellX; }
	public int right() { return mCellX + mCellWidth; }
	public int top() { return mCellY; }
	public int bottom() { return mCellY + mCellHeight; }

	@Override
	public String toString() {
		return " CWCell [CenterX=" + getCellCenterX() + ", CenterY=" + getCellCenterY()
				+ ", getCellWidth()=" + getCellWidth() + ", getCellHeight()=" + getCellHeight() + "]";
	}	
}
