// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector. It detects faces with the
// platform's android.media.FaceDetector (eye midpoint and eye distance) on a background thread
// and derives the eye and nose-base landmarks from those, in the upright image's coordinates.
// The result is a real play-services Task; its listeners run on the main thread.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FaceDetector {
    private static final int MAX_FACES = 3;
    /** Nose base below the eye line, in eye distances (typical adult proportions). */
    private static final float NOSE_DROP = 0.75f;

    private final FaceDetectorOptions options;
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FaceDetector");
        t.setDaemon(true);
        return t;
    });

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(executor, () -> detect(image));
    }

    private List<Face> detect(InputImage image) {
        Bitmap bitmap = toUprightBitmap(image);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES)
                .findFaces(bitmap, found);
        List<Face> faces = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            float d = found[i].eyesDistance();
            // The face is about two eye distances wide.
            if (2 * d < options.minFaceSize * bitmap.getWidth()) continue;
            // The subject's left eye is on the image's right.
            faces.add(new Face(Arrays.asList(
                    new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(mid.x + d / 2, mid.y)),
                    new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(mid.x - d / 2, mid.y)),
                    new FaceLandmark(FaceLandmark.NOSE_BASE, new PointF(mid.x, mid.y + d * NOSE_DROP)))));
        }
        return faces;
    }

    /** The NV21 input turned upright by its rotation, as RGB_565 with an even width. */
    private static Bitmap toUprightBitmap(InputImage image) {
        ByteBuffer buffer = image.getByteBuffer().duplicate();
        buffer.rewind();
        byte[] nv21 = new byte[buffer.remaining()];
        buffer.get(nv21);
        int w = image.getWidth();
        int h = image.getHeight();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 90, jpeg);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        Matrix matrix = new Matrix();
        matrix.postRotate(image.getRotationDegrees());
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth() & ~1, upright.getHeight())
                .copy(Bitmap.Config.RGB_565, false);
    }
}
