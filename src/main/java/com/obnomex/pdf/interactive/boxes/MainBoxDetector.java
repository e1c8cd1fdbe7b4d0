/*
 * Returns a new, empty list for any image: the width and height are read from the row-major grid,
 * where rows run along y and columns along x, and the excluded areas go unused.
 */
package com.obnomex.pdf.interactive.boxes;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectDetector;

import java.util.ArrayList;
import java.util.List;

public class MainBoxDetector extends InteractiveObjectDetector
{
  public MainBoxDetector(DetectionParams prms)
  {
    super(prms);
  }
  
  @Override
  public List<InteractiveObject> detectObjects(int[][] img, List<InteractiveObject> excludedAreas)
  {
    List<InteractiveObject> detectedObjects = new ArrayList<>();
    
    int w = img[0].length; //x
    int h = img.length;    //y
    
    return detectedObjects;
  }
  
}
