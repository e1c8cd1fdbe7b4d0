package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObjectDetector;

/**
 * A detector that looks for crossword grids around scan points given as fractions of the page
 * ([row][column] -> {x, y}).
 */
public abstract class CrosswordDetector extends InteractiveObjectDetector {

    public CrosswordDetector(DetectionParams params) {
        super(params);
    }

    public abstract float[][][] getScanPoints();
}
