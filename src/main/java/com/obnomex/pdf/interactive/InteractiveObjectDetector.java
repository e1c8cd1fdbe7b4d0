package com.obnomex.pdf.interactive;

import java.util.List;

/**
 * Finds interactive objects in a page image (img[y][x], RGB colours). A detector gets the objects
 * found so far and returns the list to go on with.
 */
public abstract class InteractiveObjectDetector {

    protected final DetectionParams params;

    public InteractiveObjectDetector(DetectionParams params) {
        this.params = params;
    }


    public abstract List<InteractiveObject> detectObjects(int[][] img, List<InteractiveObject> excludedAreas);
}
