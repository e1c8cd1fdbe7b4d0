/*
 * Finds a crossword grid around one scan point. The constructor turns the fractional position,
 * radius and minimum box width into pixels, using the column count for x, radius and width and the
 * row count for y. runScan grows a seed cell at the point and, if it holds, probes its eight
 * neighbours, averages the valid cell sizes, flood-fills outward through a working matrix round by
 * round and trims the matrix to the rows and columns holding valid cells. getCells and
 * getValidCellsCount are meaningful only after runScan.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;

import java.util.ArrayList;
import java.util.List;

public class CWScan {

	final DetectionParams params;
	final int[][] img;
	final int rows, cols;
  final double scanXf;  //fractional
  final double scanYf;
  final double radiusF; //scan radius as fraction of the width of the image
  final double minBoxWidthF;
  final int scanX;
  final int scanY;
  final int radius;
	final int minBoxW;

	/**
	 * cellCount numbers every cell built, valid or not, and supplies each cell's id.
	 */
	int cellCount = 0;
	int validCellsCount = 0;

	/**
	 * Stays null before runScan or when the seed fails; otherwise holds the trimmed grid, whose
	 * slots may be null or hold invalid cells.
	 */
	CWCell cells[][];

	public CWScan(
			final DetectionParams params,
			final int[][] img,
			final float scanXf,
			final float scanYf,
			final double radiusF,
			final double minBoxWidthF
			)
	{
		this.params = params;
		this.img = img;
		this.rows = this.img.length;
		this.cols = this.img[0].length;

		this.scanXf = scanXf;
		this.scanYf = scanYf;
		this.radiusF = radiusF;
		this.minBoxWidthF = minBoxWidthF;

		this.scanX = (int) Math.round(this.scanXf * this.cols);
		this.scanY = (int) Math.round(this.scanYf * this.rows);

		int rCols = this.cols > this.rows ? this.cols / 2 : this.cols;
		this.radius = (int) Math.round(this.radiusF * this.cols);

		this.minBoxW = (int) Math.round(this.minBoxWidthF * this.cols);
	}

	public CWCell[][] getCells()
	{
		return this.cells;
	}

	public int getValidCellsCount()
	{
		return this.validCellsCount;
	}

	@SuppressWarnings("unused")
	public void runScan() throws Exception
	{
		//run scan, extract cells
		int scanAreaWidth = radius;
		int scanAreaHeight = radius;
		int scanAreaTopLeftX = scanX - scanAreaWidth;
		int scanAreaTopLeftY = scanY - scanAreaHeight;
		// The scan area is a square of side 2*radius centred on the scan point: radius 50 at
		// (300,200) spans 100 pixels from (250,150), and the seed may grow up to that side.
		int scanAreaSize = scanAreaHeight+scanAreaHeight;

		int scanAreaCol = scanAreaTopLeftX;
		int scanAreaRow = scanAreaTopLeftY;
		int[][] scanAreaImg = img;

		double cellMinBgMainColorCoverage = params.getDouble("startCellMinBgMainColorCoverage");
		double cellMinBgColorCoverage = params.getDouble("startCellMinBgColorTotalCoverage");
		int cellMainBgColorTolerance = params.getInt("startCellMainBgColorTolerance");

		CellBgSampler scanAreaBgSampler = new CellBgSampler(scanAreaImg,
				scanAreaCol, scanAreaRow, scanAreaSize, scanAreaSize,
				cellMinBgMainColorCoverage,
				cellMinBgColorCoverage,
				cellMainBgColorTolerance
				);

		int cellX = scanX;
		int cellY = scanY;

		int cellid = cellCount++;

		double minStepBgCoverage = params.getDouble( "startCellMinStepBgCoverage" );
		double minTotalBgCoverage = params.getDouble( "startCellMinTotalBgCoverage" );

		CWCell cwCell = new CWCell(cellid,
				img, scanAreaBgSampler,
				cellX, cellY,
		    scanAreaSize, scanAreaSize,
				minStepBgCoverage, minTotalBgCoverage
		    );

		// The seed skips the centre-drift limit and uses the image-derived minBoxW; neighbours
		// later use the stricter isValid with the sample-area side as minimum.
		if (cwCell.isValidCenterDriftAllowed(minBoxW))
		{
			this.validCellsCount = 1;
			int cellAvgW = cwCell.getCellWidth();
			int cellAvgH = cwCell.getCellHeight();
			int cellW = cwCell.getCellWidth();
			int cellH = cwCell.getCellHeight();
			int cellSampleAreaTopLeftX = cwCell.getCellCenterX();
			int cellSampleAreaTopLeftY = cwCell.getCellCenterY();
			// Sampling uses three quarters of the seed's shorter side and searching an eighth more
			// than its longer side: a 20x24 seed gives 15 and 27 pixels.
			int cellSampleAreaW = Math.min(cellW, cellH) - (Math.min(cellW, cellH)>> 2);
			int cellSampleAreaH = Math.min(cellW, cellH) - (Math.min(cellW, cellH)>> 2);
			cellMinBgMainColorCoverage = params.getDouble("nextCellMinBgMainColorCoverage");
			cellMinBgColorCoverage = params.getDouble("nextCellMinBgColorTotalCoverage");
			cellMainBgColorTolerance = params.getInt("nextCellMainBgColorTolerance");
			minStepBgCoverage = params.getDouble("nextCellMinStepBgCoverage");
			minTotalBgCoverage = params.getDouble("nextCellMinTotalBgCoverage");
			int cellSearchAreaWidth = Math.max(cellW, cellH) + (Math.max(cellW, cellH)>> 3);
			int cellSearchAreaHeight = Math.max(cellW, cellH) + (Math.max(cellW, cellH)>> 3);

			// Index 0 is the seed itself, then its eight neighbours clockwise from top-left.
			int[] cellsX = new int[] {0, -1, 0, 1,  1, 1, 0, -1, -1};
			int[] cellsY = new int[] {0, -1, -1, -1, 0, 1, 1, 1,  0};
			CWCell[] cells = new CWCell[cellsX.length];
			cells[0] = cwCell;

			for (int i=1; i < cellsX.length; i++)
			{
				// Neighbour centres step a whole seed width and height from the seed's centre, and
				// each sampler starts half a seed cell up and left of that point.
				int scancellX = cellsX[i]*cellW + cellSampleAreaTopLeftX;
				int scancellY = cellsY[i]*cellH + cellSampleAreaTopLeftY;

				cwCell = new CWCell(cellCount++,
						img,
						new CellBgSampler(
								img,
								scancellX - (cellW>>1),
								scancellY - (cellH>>1),
								cellSampleAreaW, cellSampleAreaH,
								cellMinBgMainColorCoverage,
								cellMinBgColorCoverage,
								cellMainBgColorTolerance
								),
								scancellX,
								scancellY,
								cellSearchAreaWidth, cellSearchAreaHeight,
								minStepBgCoverage, minTotalBgCoverage);
				cells[i] = cwCell;

				if (cwCell.isValid(cellSampleAreaW))
				{
					validCellsCount++;
					cellAvgW += cwCell.getCellWidth();
					cellAvgH += cwCell.getCellHeight();
				}

			} //end for (int i=1; i < cellsX.length; i++)

			// The seed always counts as valid here, so the divisor is at least 1 and the averages
			// include its size.
			cellAvgW /= validCellsCount;
			cellAvgH /= validCellsCount;

			// The matrix holds twice the image in average cells with the seed at its middle, so
			// growth can reach the image edge in any direction; 1000 columns at width 20 give 101
			// columns, seed in column 50.
			int matrixColsCount = this.cols * 2 / cellAvgW + 1;
			int matrixRowsCount = this.rows * 2 / cellAvgH + 1;

			CWCell[][] matrix = new CWCell[matrixRowsCount][matrixColsCount];

			final int cellX0 = matrixColsCount >> 1;
			final int cellY0 = matrixRowsCount >> 1;

			int matrixRowFirstValid = cellY0;
			int matrixRowLastValid = cellY0;
			int matrixColFirstValid = cellX0;
			int matrixColLastValid = cellX0;

			List<CWCell> nextRoundCells = new ArrayList<CWCell>();

			for (int i=0; i < cellsX.length; i++)
			{
				// mX holds the row index and mY the column index, while setMatrixCoords takes the
				// column first.
				int mX = cellY0 + cellsY[i];
				int mY = cellX0 + cellsX[i];
				cells[i].setMatrixCoords(mY, mX);
				matrix[mX][mY] = cells[i];

				if (cells[i].isValid())
				{
					if (mX > matrixRowLastValid)
						matrixRowLastValid = mX;
					if (mX < matrixRowFirstValid)
						matrixRowFirstValid = mX;

					if (mY < matrixColFirstValid)
						matrixColFirstValid = mY;
					if (mY > matrixColLastValid)
						matrixColLastValid = mY;

					// The seed is not queued because all its neighbour slots were just filled.
					if (i > 0)
						nextRoundCells.add(cells[i]);
				}
			}

			// Each round expands only cells found valid in the previous one; a filled slot, valid
			// or not, is never probed again, so the loop ends when a round yields no valid cell.
			while (!nextRoundCells.isEmpty())
			{
				CWCell[] iterCells = new CWCell[nextRoundCells.size()];
				nextRoundCells.toArray(iterCells);
				nextRoundCells.clear();

				for (int iterIndex=0; iterIndex < iterCells.length; iterIndex++)
				{
					CWCell tmpCell = iterCells[iterIndex];

					for (int i=1; i < cellsX.length; i++)
					{
						int mX = tmpCell.getMatrixCoordY() + cellsY[i];
						int mY = tmpCell.getMatrixCoordX() + cellsX[i];

						if (matrix[mX][mY] == null)
						{
							// Later cells step by the average size from the parent's actual
							// centre, so spacing follows the measured cells.
							int scancellX = cellsX[i]*cellAvgW + tmpCell.getCellCenterX();
							int scancellY = cellsY[i]*cellAvgH + tmpCell.getCellCenterY();

							cwCell = new CWCell(cellCount++,
									img,
									new CellBgSampler(
											img,
											scancellX - (cellAvgW>>1),
											scancellY - (cellAvgH>>1),
											cellSampleAreaW, cellSampleAreaH,
											cellMinBgMainColorCoverage,
											cellMinBgColorCoverage,
											cellMainBgColorTolerance
											),
											scancellX,
											scancellY,
											cellSearchAreaWidth, cellSearchAreaHeight,
											minStepBgCoverage, minTotalBgCoverage);

							matrix[mX][mY] = cwCell;
							cwCell.setMatrixCoords(mY, mX);

							if (cwCell.isValid(cellSampleAreaW))
							{
								validCellsCount++;

								if (mX > matrixRowLastValid)
									matrixRowLastValid = mX;
								if (mX < matrixRowFirstValid)
									matrixRowFirstValid = mX;

								if (mY < matrixColFirstValid)
									matrixColFirstValid = mY;
								if (mY > matrixColLastValid)
									matrixColLastValid = mY;

								nextRoundCells.add(cwCell);
							}

						} //end if (matrix[mX][mY] == null)

					} //end for (int i=1; i < cellsX.length; i++)

				} //end for (int iterIndex=0; iterIndex < iterCells.length; iterIndex++)

			} //end while (!nextRoundCells.isEmpty())

			//trim & create proper matrix

			this.cells = new CWCell[matrixRowLastValid - matrixRowFirstValid + 1][matrixColLastValid - matrixColFirstValid + 1];

			// Copies the bounding box of valid slots, inclusive at both ends; invalid and null
			// slots inside it are kept.
			for (int my=matrixRowFirstValid, ty=0; my < matrixRowLastValid+1; my++, ty++)
			{
				for (int mx=matrixColFirstValid, tx=0; mx < matrixColLastValid+1; mx++, tx++)
				{
					this.cells[ty][tx] = matrix[my][mx];
				}
			}

		} //end if (cwCell.isValidCenterDriftAllowed(minBoxW))

	} //end public void runScan() throws Exception

	@Override
	public String toString()
	{
		return "CWScan [mImg=" + img[0].length + "x" + img.length + ", mScanXf=" + scanXf + ", mScanYf=" + scanYf + ", mRadiusF=" + radiusF + ", mMinBoxWidthF="
				+ minBoxWidthF + ", x=" + scanX + ", y=" + scanY + ", r=" + radius + ", minBoxW=" + minBoxW + "]";
	}

}
