// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (face-detection library, not available
// here): a detected face with its landmarks. Only the members the SDK calls.
package com.google.mlkit.vision.face;

import java.util.ArrayList;
import java.util.List;

public class Face {
    private final List<FaceLandmark> landmarks;

    public Face(List<FaceLandmark> landmarks) {
        this.landmarks = new ArrayList<>(landmarks);
    }

    /** The landmark of the given type, or null when it was not detected. */
    public FaceLandmark getLandmark(int landmarkType) {
        for (FaceLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) return landmark;
        }
        return null;
    }
}
