/*
 * Detects crosswords by running a CWScan at each point of a configurable grid, turning scans with
 * more than two valid cells into Cwrd candidates and folding each into an existing candidate when
 * mergesWith accepts it. After all points, each candidate's mergeCrossword result becomes a
 * Crossword whose cells are EDITABLE when valid and INVALID otherwise. getScanPoints supplies the
 * grid as fractions of the image, with rows reordered so scanning spreads across the page.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.CrosswordDetector;

import java.util.ArrayList;
import java.util.List;

public class CrosswordDetectorImplV1 extends CrosswordDetector {

  public CrosswordDetectorImplV1(DetectionParams prms) {
    super(prms);    
  }
    
  @Override
  public List<InteractiveObject> detectObjects(int[][] img, List<InteractiveObject> excludedAreas) {
    try
    {
      // The result starts as a copy of the excluded areas, so they are returned along with any
      // crosswords found.
      List<InteractiveObject> detectedObjects = new ArrayList<>(excludedAreas);
      
      int w = img[0].length; //x
      int h = img.length;    //y
      
      int numVScanPoints = params.getInt("numScanPointsVertical");
      int numHScanPoints = params.getInt("numScanPointsHorizontal");
      double scanRadius = params.getDouble("scanRadius");
      double minBoxWidth = params.getDouble("minBoxWidth");
      float[][][] scanPoints = getScanPoints();
      
      List<Cwrd> crosswords = new ArrayList<>();
  
      for (int ri=0; ri < numVScanPoints; ri++)
      {
        for (int ci=0; ci < numHScanPoints; ci++)
        {
          float[] sp = scanPoints[ri][ci];
          
          CWScan sr = new CWScan(params, img, sp[0], sp[1], scanRadius, minBoxWidth);
          
          // A failure in one scan is printed and only that scan point is dropped.
          try
          {
            //check scan region, not scan, if it has crossword, skip the rest of the row
            boolean canSkip = false;
            for (int i=0; i < crosswords.size(); i++)
            {
              if (crosswords.get(i).allowsToSkipScan(sr))
              {
                canSkip = true;
                break;
              }
            }
            if (canSkip)
              break;
            
            sr.runScan();
            
            if (sr.getValidCellsCount() > 2)
            {
              //result is crossword?!
              Cwrd cw = Cwrd.createCrossword(sr);
              
              // A scan that builds no crossword moves on to the next column.
              if (cw == null)
                continue;
              
              //loop through crosswords and check if parts of same...
              boolean cwhandled = false;
              // A candidate taken up by an earlier one through mergesWith is not added as a new
              // entry.
              for (int i=0; i < crosswords.size(); i++)
              {
                if (crosswords.get(i).mergesWith(cw))
                {
                  cwhandled = true;
                  break;
                }
              }

              if (!cwhandled)
                crosswords.add(cw);
            }
          }
          catch (Throwable th)
          {
            System.out.println("EX: " + th.toString());
          }
          
        } //end for (int ci=0; ci < numHScanPoints; ci++)
        
      } //end for (int ri=0; ri < numVScanPoints; ri++)
  
      //combine cells and create crosswords
      for (int i=0; i < crosswords.size(); i++)
      {
        Cwrd cw = crosswords.get(i);
        cw = cw.mergeCrossword();
        
        if (cw != null)
        {
          // The grid is sized from the candidate's mVCells by mHCells, and null source slots stay
          // null in it.
          Crossword.Cell[][] ca = new Crossword.Cell[cw.mVCells][cw.mHCells];
          
          for (int r=0; r < cw.mCells.length; r++)
          {
            for (int c=0; c < cw.mCells[r].length; c++)
            {
              CWCell ccl = cw.mCells[r][c];
              if (ccl == null)
                continue;
              
              Crossword.CELL_TYPE ct = Crossword.CELL_TYPE.INVALID;
              
              if (ccl.isValid())
              {
                ct = Crossword.CELL_TYPE.EDITABLE;
              }
              
              // Each cell carries its column and row in the grid and its pixel bounds, with right
              // and bottom one past the last pixel.
              Crossword.Cell clc = new Crossword.Cell(ct, c, r, 
                  ccl.left(), ccl.top(),
                  ccl.right(), ccl.bottom());
              
              ca[r][c] = clc;
            }
          }
              
          Crossword crsw = new Crossword(w, h, ca);
          crsw.setupScale(w, h);
          
          detectedObjects.add(crsw);
        }
      }
          
      return detectedObjects;
    }
    catch (Throwable th)
    {
      // Any failure outside a single scan makes the method return null instead of a partial list.
      return null;
    }
    
  }//end detectObjects(int[][] img, List<InteractiveObject> excludedAreas)
  
  @Override
  public float[][][] getScanPoints()
  {
    try
    {
      int numVScanPoints = params.getInt("numScanPointsVertical");
      int numHScanPoints = params.getInt("numScanPointsHorizontal");
      int divPoints = params.getInt("divide");
      float[][][] scanPoints = new float[numVScanPoints][numHScanPoints][2];
      
      for (int ri=0; ri < numVScanPoints; ri++)
      {
        for (int ci=0; ci < numHScanPoints; ci++)
        {
          // With 4 horizontal and 3 vertical points, x is 0.125..0.875 plus 0.025 on even rows, and y
          // is 0.167..0.833 plus 0.083 on even columns.
          final float maxVoff = 1f / numHScanPoints;
          final float maxHoff = 1f / numVScanPoints;
          final float poffv = maxVoff / 10;
          final float poffh = maxHoff / 4;
          
          // Even rows shift x by a tenth of the column spacing and even columns shift y by a
          // quarter of the row spacing, so neighbouring points do not line up.
          scanPoints[ri][ci][0] = (ci + 0.5f) * maxVoff + ((ri & 1) == 0 ? poffv : 0);
          scanPoints[ri][ci][1] = (ri + 0.5f) * maxHoff + ((ci & 1) == 0 ? poffh : 0);
        }
      }
          
      List<float[][]> list = new ArrayList<>();
      
      // Rows are reordered by taking every divide-th row from each start in turn: with 5 rows and
      // divide 2 the order is 0, 2, 4, 1, 3. Overwriting works because the list already holds
      // references to every original row.
      for (int i=0; i < divPoints; i++)
      {
        for (int j=i; j < scanPoints.length; j += divPoints)
        {
          list.add(scanPoints[j]);
        }
      }
      
      for (int i=0; i < scanPoints.length; i++)
      {
        scanPoints[i] = list.get(i);
      }
      
      return scanPoints;
    }
    catch (Throwable th)
    {
    
    }  
      
    return null;
    
  }//end getScanPoints()
  
}
