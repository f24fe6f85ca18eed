/*
 * Reads text from Android bitmaps in two ONNX Runtime stages, with OpenCV for the geometry.
 * recognizeLines drives it: detect normalizes the bitmap in preprocessDet, runs detSession and
 * hands the first output to postProcessDet, which turns the probability map into scored corner
 * boxes in bitmap coordinates. sortBoxes then puts the boxes in reading order, cropBox warps each
 * box to an upright strip, and recognizeBatch runs recSession on each strip and decodes it against
 * the dictionary read from the model's yml asset. recognizeNumber and recognizeText join the line
 * texts and average the line scores. OpenCV's native library is loaded once per process behind the
 * static loaded flag, and close releases both sessions.
 */
package com.example.yysrank_mobile.battleassist;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;

import app.inference.EncryptedModelLoader;
import app.inference.Float16Converter;
import app.inference.OnnxSessionFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.jdk7.AutoCloseableKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements AutoCloseable so an engine can sit in try-with-resources; the two sessions are what
 * it owns and close frees them, while the shared environment stays open.
 */
public final class OcrEngine implements AutoCloseable {
    /**
     * Holds loadOpenCv; the constructor calls it before any Mat is built.
     */
    public static final Companion companion = new Companion();
    /**
     * Written only inside the lock in loadOpenCv; volatile so the unlocked first check there sees
     * a true set by another thread and skips the lock.
     */
    public static volatile boolean loaded;
    /**
     * Process-wide environment returned by getEnvironment; both sessions are created in it and
     * every input tensor is built against it.
     */
    public final OrtEnvironment environment;
    public final OrtSession detSession;
    public final OrtSession recSession;
    /**
     * Name of the detection model's first input; detect passes its only tensor under this name.
     */
    public final String detInputName;
    public final String recInputName;
    /**
     * Every output name is requested on each run, but detect and recognizeBatch read only the
     * first value of the result.
     */
    public final Set<String> detOutputNames;
    public final Set<String> recOutputNames;
    /**
     * Recognition class c maps to entry c - 1, with class 0 the blank, as decodeRecOutput reads
     * it.
     */
    public final List<String> dictionary;

    /**
     * Order matters: OpenCV is loaded first, then each model asset is read through
     * EncryptedModelLoader and turned into a session, and only then are input and output names
     * taken from the sessions. A failure in any step propagates out of the constructor and no
     * engine is returned.
     */
    public OcrEngine(Context context) throws IOException, GeneralSecurityException, OrtException {
        Intrinsics.checkNotNullParameter(context, "context");
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        Intrinsics.checkNotNullExpressionValue(environment, "getEnvironment(...)");
        this.environment = environment;
        // Must run before any OpenCV class is used; repeated calls return at once.
        companion.loadOpenCv();
        OnnxSessionFactory onnxSessionFactory = OnnxSessionFactory.INSTANCE;
        this.detSession = onnxSessionFactory.createSession(environment, EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/ppocrv6_tiny_det_onnx/inference.onnx"), "ppocrv6_tiny_det_fp32");
        this.recSession = onnxSessionFactory.createSession(environment, EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/ppocrv6_tiny_rec_onnx/inference.onnx"), "ppocrv6_tiny_rec_fp32");
        // first throws NoSuchElementException if the model reports no inputs.
        String detInput = CollectionsKt.first(this.detSession.getInputNames());
        Intrinsics.checkNotNullExpressionValue(detInput, "first(...)");
        this.detInputName = detInput;
        String recInput = CollectionsKt.first(this.recSession.getInputNames());
        Intrinsics.checkNotNullExpressionValue(recInput, "first(...)");
        this.recInputName = recInput;
        Set<String> detOutputs = this.detSession.getOutputNames();
        Intrinsics.checkNotNullExpressionValue(detOutputs, "getOutputNames(...)");
        this.detOutputNames = detOutputs;
        Set<String> recOutputs = this.recSession.getOutputNames();
        Intrinsics.checkNotNullExpressionValue(recOutputs, "getOutputNames(...)");
        this.recOutputNames = recOutputs;
        // Read last and independently of the sessions; see loadDictionary for the accepted format.
        this.dictionary = loadDictionary(context);
    }

    public static final boolean isLoaded() {
        return loaded;
    }

    public static final void setLoaded(boolean value) {
        loaded = value;
    }

    /**
     * Gets the mean of mat over the pixels inside the polygon, the detection score postProcessDet
     * filters on. The polygon's bounding rectangle is clamped to the mat and each bound truncated
     * to int: points with x from -2.5 to 7.3 on a 5-column mat give minX 0 and maxX 4. Empty
     * points throw NoSuchElementException.
     */
    public final double boxScore(Mat mat, Point[] points) {
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double min = points[0].x;
        int lastIndex = ArraysKt.getLastIndex(points);
        for (int i = 1; i <= lastIndex; i++) {
            min = Math.min(min, points[i].x);
        }
        // Truncation moves a positive low edge down, so x 2.7 starts at column 2; the high edge is
        // truncated too, so x 7.9 ends at column 7.
        int minX = (int) RangesKt.coerceAtLeast(min, 0.0);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double max = points[0].x;
        int lastIndex2 = ArraysKt.getLastIndex(points);
        for (int i = 1; i <= lastIndex2; i++) {
            max = Math.max(max, points[i].x);
        }
        int maxX = (int) RangesKt.coerceAtMost(max, mat.cols() - 1);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double min2 = points[0].y;
        int lastIndex3 = ArraysKt.getLastIndex(points);
        for (int i = 1; i <= lastIndex3; i++) {
            min2 = Math.min(min2, points[i].y);
        }
        int minY = (int) RangesKt.coerceAtLeast(min2, 0.0);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double max2 = points[0].y;
        int lastIndex4 = ArraysKt.getLastIndex(points);
        for (int i = 1; i <= lastIndex4; i++) {
            max2 = Math.max(max2, points[i].y);
        }
        int maxY = (int) RangesKt.coerceAtMost(max2, mat.rows() - 1);
        // Reached when the clamped rectangle is empty, as for a polygon beyond the right or bottom
        // edge, or left of or above the mat by at least a pixel.
        if (maxX < minX || maxY < minY) {
            return 0.0;
        }
        // Mean probability inside the polygon, masked over its bounding rectangle.
        Mat mask = Mat.zeros((maxY - minY) + 1, (maxX - minX) + 1, CvType.CV_8UC1);
        // Shifts the corners into the mask's frame, whose origin is the clamped corner (minX,
        // minY).
        ArrayList<Point> shiftedList = new ArrayList<>(points.length);
        for (Point point : points) {
            shiftedList.add(new Point(point.x - minX, point.y - minY));
        }
        Point[] shifted = shiftedList.toArray(new Point[0]);
        // Marks the polygon's pixels with 1; Core.mean then averages only pixels where the mask is
        // nonzero.
        Imgproc.fillPoly(mask, CollectionsKt.listOf(new MatOfPoint(shifted)), new Scalar(1.0));
        // submat is a view into mat, so releasing region afterwards frees only the header and
        // leaves the probability map intact.
        Mat region = mat.submat(minY, maxY + 1, minX, maxX + 1);
        double mean = Core.mean(region, mask).val[0];
        region.release();
        mask.release();
        return mean;
    }

    /**
     * Warps the box's quadrilateral onto an upright rectangle. Corners must come in minAreaBox's
     * order; width is the longer of the top and bottom edges and height the longer of the left and
     * right edges, so edges of 120.4 and 119.6 give width 120. Returns null if either side rounds
     * to 1 pixel or less; otherwise the caller owns the new bitmap.
     */
    public final Bitmap cropBox(Bitmap bitmap, TextBox textBox) {
        int width = MathKt.roundToInt(Math.max(distance(textBox.getPoints()[0], textBox.getPoints()[1]), distance(textBox.getPoints()[2], textBox.getPoints()[3])));
        int height = MathKt.roundToInt(Math.max(distance(textBox.getPoints()[0], textBox.getPoints()[3]), distance(textBox.getPoints()[1], textBox.getPoints()[2])));
        if (width <= 1 || height <= 1) {
            return null;
        }
        Mat source = new Mat();
        // Utils.bitmapToMat yields a four-channel RGBA Mat, so the crop keeps the bitmap's
        // channels.
        Utils.bitmapToMat(bitmap, source);
        Mat warped = new Mat();
        Mat srcPoints = new MatOfPoint2f(textBox.getPoints());
        // Destination corners follow the box's top-left, top-right, bottom-right, bottom-left
        // order, so the perspective transform maps each box corner to its rectangle corner.
        Mat dstPoints = new MatOfPoint2f(new Point(0.0, 0.0), new Point(width, 0.0), new Point(width, height), new Point(0.0, height));
        Mat transform = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);
        // Cubic sampling; BORDER_REPLICATE fills samples outside the bitmap with the nearest edge
        // pixel instead of black, which happens when an expanded box crosses the image edge.
        Imgproc.warpPerspective(source, warped, transform, new Size(width, height), Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE);
        // Rotate tall crops so the text runs horizontally.
        if (((double) warped.rows() / RangesKt.coerceAtLeast(warped.cols(), 1)) >= 1.5) {
            // Example: a 30-wide, 60-tall crop has ratio 2.0 and becomes 60 wide and 30 tall; a 40
            // by 50 crop, ratio 1.25, is kept as is.
            Mat rotated = new Mat();
            Core.rotate(warped, rotated, Core.ROTATE_90_COUNTERCLOCKWISE);
            warped.release();
            warped = rotated;
        }
        // Sized from warped after any rotation, since matToBitmap needs the Mat and bitmap
        // dimensions to match.
        Bitmap result = Bitmap.createBitmap(warped.cols(), warped.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(warped, result);
        source.release();
        warped.release();
        transform.release();
        srcPoints.release();
        dstPoints.release();
        return result;
    }

    /**
     * Euclidean distance, used for box side lengths in cropBox and postProcessDet.
     */
    public final double distance(Point first, Point second) {
        double dx = first.x - second.x;
        double dy = first.y - second.y;
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Grows a polygon by moving each vertex away from the mean of the vertices by offset = area ×
     * ratio / perimeter, along that vertex's own direction, so a long thin box grows mostly along
     * its length. A 100 by 10 rectangle has area 1000 and perimeter 220, so ratio 1.4 gives offset
     * about 6.36, and the corner at (50, 5) from the centre moves about 6.33 in x and 0.63 in y.
     */
    public final Point[] expandPolygon(Point[] points, float ratio) {
        ArrayList<Double> xs = new ArrayList<>(points.length);
        for (Point point : points) {
            xs.add(point.x);
        }
        double meanX = CollectionsKt.averageOfDouble(xs);
        ArrayList<Double> ys = new ArrayList<>(points.length);
        for (Point point : points) {
            ys.add(point.y);
        }
        double meanY = CollectionsKt.averageOfDouble(ys);
        // Each corner is pushed away from the centroid by the same offset.
        MatOfPoint areaPoints = new MatOfPoint(points);
        MatOfPoint2f lengthPoints = new MatOfPoint2f(points);
        // The perimeter is floored at 1 so a degenerate polygon gives a finite offset rather than
        // a division by zero.
        double offset = (Math.abs(Imgproc.contourArea(areaPoints)) * ratio) / RangesKt.coerceAtLeast(Imgproc.arcLength(lengthPoints, true), 1.0);
        areaPoints.release();
        lengthPoints.release();
        ArrayList<Point> expanded = new ArrayList<>(points.length);
        for (Point point : points) {
            double dx = point.x - meanX;
            double dy = point.y - meanY;
            // Floored at 1 so a vertex on the centre causes no division by zero; a vertex closer
            // than 1 pixel moves by less than offset.
            double length = RangesKt.coerceAtLeast(Math.sqrt((dx * dx) + (dy * dy)), 1.0);
            expanded.add(new Point(point.x + ((dx / length) * offset), point.y + ((dy / length) * offset)));
        }
        return expanded.toArray(new Point[0]);
    }

    /**
     * Concatenates rows converted by Float16Converter, skipping rows it returns null for. The
     * buffer is sized as the first convertible row's length times the row count, then trimmed to
     * what was copied: three rows where the first converts to null and the others to 4 floats give
     * capacity 12 and an 8-value result. No convertible row gives an empty array.
     */
    public final float[] flattenFloats(Object[] rows) {
        Integer rowLength = null;
        for (Object row : rows) {
            float[] floats = Float16Converter.INSTANCE.toFloatArray(row);
            if (floats != null) {
                rowLength = floats.length;
                break;
            }
        }
        if (rowLength != null) {
            int capacity = rowLength * rows.length;
            float[] result = new float[capacity];
            int offset = 0;
            for (Object row : rows) {
                float[] rowFloats = Float16Converter.INSTANCE.toFloatArray(row);
                if (rowFloats != null) {
                    ArraysKt.copyInto(rowFloats, result, offset, 0, rowFloats.length);
                    offset += rowFloats.length;
                }
            }
            // A full buffer means every row converted with the first row's length, so it is
            // returned without a copy.
            if (offset == capacity) {
                return result;
            }
            float[] trimmed = Arrays.copyOf(result, offset);
            return trimmed;
        }
        return new float[0];
    }

    /**
     * Extracts a flat float array from an ONNX Runtime output value. For a four-level array such
     * as float[1][1][H][W] it takes the first element at the first two levels and flattens the H
     * rows, giving H × W values in row order. When that first element already holds float[] or
     * short[] rows, only its first row is returned; a bare float[] comes back itself. Anything
     * else gives an empty array, which postProcessDet turns into no boxes.
     */
    public final float[] toFloatArray(Object obj) {
        if (obj instanceof Object[]) {
            Object first = ArraysKt.firstOrNull((Object[]) obj);
            Object inner = null;
            Object[] firstArray = first instanceof Object[] ? (Object[]) first : null;
            // An empty second level returns at once; if the first element is not an array, inner
            // stays null and the checks below fall through to an empty array.
            if (firstArray != null && (inner = ArraysKt.firstOrNull(firstArray)) == null) {
                return new float[0];
            }
            if (inner instanceof Object[]) {
                return flattenFloats((Object[]) inner);
            }
            if (inner instanceof float[]) {
                return (float[]) inner;
            }
            // short[] rows go through Float16Converter; a null conversion becomes an empty array.
            if (inner instanceof short[]) {
                float[] floatArray = Float16Converter.INSTANCE.toFloatArray(inner);
                return floatArray == null ? new float[0] : floatArray;
            }
            return new float[0];
        }
        if (obj instanceof float[]) {
            return (float[]) obj;
        }
        if (obj instanceof short[]) {
            float[] floatArray2 = Float16Converter.INSTANCE.toFloatArray(obj);
            return floatArray2 == null ? new float[0] : floatArray2;
        }
        return new float[0];
    }

    /**
     * Reads the recognition model's yml asset as UTF-8 and collects the list under the
     * character_dict: key. Collection starts after the line whose trimmed text is exactly that key
     * and ends at the first line not starting with two spaces, a dash and a space, so a blank line
     * or the next key stops it. Each entry loses trailing whitespace and goes through unquote: the
     * line "  - 'b'" gives b. Without the key, the result holds only the appended space.
     */
    public final List<String> loadDictionary(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open("models/ppocrv6_tiny_rec_onnx/inference.yml");
        Intrinsics.checkNotNullExpressionValue(inputStream, "open(...)");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
        List<String> lines;
        try {
            // closeFinally closes the reader on both paths, so the asset stream is not left open
            // when reading fails.
            lines = TextStreamsKt.readLines(bufferedReader);
        } catch (Throwable th) {
            CloseableKt.closeFinally(bufferedReader, th);
            throw th;
        }
        CloseableKt.closeFinally(bufferedReader, null);
        ArrayList<String> entries = new ArrayList<>();
        int inDictionary = 0;
        for (String line : lines) {
            if (Intrinsics.areEqual(StringsKt.trim(line).toString(), "character_dict:")) {
                inDictionary = 1;
            } else if (inDictionary == 0) {
                continue;
            } else {
                if (!StringsKt.startsWith(line, "  - ", false)) {
                    break;
                }
                String entry = line.substring(4);
                entries.add(unquote(StringsKt.trimEnd(entry).toString()));
            }
        }
        // A missing space is appended last, taking the highest class index, so decodeRecOutput can
        // emit spaces.
        if (!entries.contains(" ")) {
            entries.add(" ");
        }
        return entries;
    }

    /**
     * Returns null when contour.empty() holds. Otherwise returns four corners ordered for cropBox.
     */
    public final Point[] minAreaBox(MatOfPoint2f contour) {
        if (contour.empty()) {
            return null;
        }
        // minAreaRect fits the smallest rotated rectangle around the contour; points() then writes
        // its four corners into the preallocated array.
        RotatedRect rect = Imgproc.minAreaRect(contour);
        Intrinsics.checkNotNullExpressionValue(rect, "minAreaRect(...)");
        Point[] corners = new Point[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new Point();
        }
        rect.points(corners);
        // Corners ordered top-left, top-right, bottom-right, bottom-left.
        List<Point> byX = ArraysKt.sortedWith(corners, new ByXComparator());
        List<Point> leftPoints = CollectionsKt.sortedWith(CollectionsKt.take(byX, 2), new ByYComparator());
        List<Point> rightPoints = CollectionsKt.sortedWith(CollectionsKt.takeLast(byX, 2), new ByYComparator());
        // Example: corners (1,0), (5,2), (4,4), (0,2) sort by x to (0,2), (1,0), (4,4), (5,2); the
        // left pair by y is (1,0), (0,2) and the right pair (5,2), (4,4), giving (1,0), (5,2),
        // (4,4), (0,2). When two corners share an x, the stable sort keeps the order points()
        // wrote them in.
        return new Point[]{leftPoints.get(0), rightPoints.get(0), rightPoints.get(1), leftPoints.get(1)};
    }

    /**
     * Decodes one recognition output read as [batch][time step][class]: only the first batch entry
     * is used and each time-step row goes through Float16Converter, dropping rows it cannot
     * convert. Any other shape yields empty text with score 0.
     */
    public final RecResult decodeRecOutput(Object obj) {
        List<float[]> frames;
        if (obj instanceof Object[]) {
            Object first = ArraysKt.firstOrNull((Object[]) obj);
            if (first instanceof Object[]) {
                ArrayList<float[]> rows = new ArrayList<>();
                for (Object row : (Object[]) first) {
                    float[] floatArray = Float16Converter.INSTANCE.toFloatArray(row);
                    if (floatArray != null) {
                        rows.add(floatArray);
                    }
                }
                frames = rows;
            } else {
                frames = CollectionsKt.emptyList();
            }
        } else {
            frames = CollectionsKt.emptyList();
        }
        if (frames.isEmpty()) {
            return new RecResult("", 0.0);
        }
        // Greedy CTC decoding: class 0 is blank, repeated classes collapse.
        StringBuilder sb = new StringBuilder();
        ArrayList<Float> charScores = new ArrayList<>();
        // previousClass keeps the previous frame's class, blank included. So the same class on both
        // sides of a blank is emitted twice. Example: winning classes 0,3,3,0,3,5 give dictionary
        // entries 2, 2 and 4.
        int previousClass = -1;
        for (float[] frame : frames) {
            // Arg-max over classes; the strict comparison keeps the lowest index on ties, so a
            // frame tied between blank and a character counts as blank.
            float maxValue = frame[0];
            int bestClass = 0;
            for (int c = 1; c < frame.length; c++) {
                if (frame[c] > maxValue) {
                    maxValue = frame[c];
                    bestClass = c;
                }
            }
            if (bestClass != 0 && bestClass != previousClass) {
                int index = bestClass - 1;
                // A class past the dictionary's end adds no character and no score, yet still
                // becomes previousClass below.
                if (index >= 0 && index < this.dictionary.size()) {
                    sb.append(this.dictionary.get(index));
                    charScores.add(maxValue);
                }
            }
            previousClass = bestClass;
        }
        double score;
        if (charScores.isEmpty()) {
            score = 0.0;
        } else {
            ArrayList<Double> charScoresAsDouble = new ArrayList<>(charScores.size());
            Iterator<Float> it = charScores.iterator();
            while (it.hasNext()) {
                charScoresAsDouble.add((double) it.next());
            }
            // Mean winning value over emitted characters only: values 0.9 and 0.7 give 0.8, and
            // text with no characters scores 0.
            score = CollectionsKt.averageOfDouble(charScoresAsDouble);
        }
        return new RecResult(sb.toString(), score);
    }

    public final DetInput preprocessDet(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int min = Math.min(width, height);
        // Only images with a side under 64 are enlarged, until the shorter side reaches 64; larger
        // ones keep their size before rounding.
        float scale = min < 64 ? 64.0f / min : 1.0f;
        int scaledWidth = (int) (width * scale);
        int scaledHeight = (int) (height * scale);
        // Each side is rounded to the nearest multiple of 32, at least 32, on its own, so the
        // aspect ratio may shift slightly. Example: 200 × 50 scales by 1.28 to 256 × 64; 1080 ×
        // 2400 becomes 1088 × 2400.
        int dstHeight = Math.max(MathKt.roundToInt(scaledHeight / 32.0f) * 32, 32);
        int dstWidth = Math.max(MathKt.roundToInt(scaledWidth / 32.0f) * 32, 32);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        int plane = dstWidth * dstHeight;
        int[] pixels = new int[plane];
        scaled.getPixels(pixels, 0, dstWidth, 0, 0, dstWidth, dstHeight);
        // An immutable bitmap already at the target size comes back itself and stays the caller's.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        // Planar layout, channels taken from the low byte upwards (blue, green, red).
        float[] values = new float[plane * 3];
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int index = (y * dstWidth) + x;
                int pixel = pixels[index];
                // Each plane is normalized with its own mean and standard deviation: a byte of 255
                // in the first plane gives (1 − 0.485) / 0.229 ≈ 2.25 and a byte of 0 about −2.12.
                values[index] = (((pixel & 0xff) / 255.0f) - 0.485f) / 0.229f;
                values[index + plane] = (((pixel >> 8 & 0xff) / 255.0f) - 0.456f) / 0.224f;
                values[(plane * 2) + index] = (((pixel >> 16 & 0xff) / 255.0f) - 0.406f) / 0.225f;
            }
        }
        // Returns the rounded size so detect can shape the tensor as [1, 3, height, width] and
        // postProcessDet can scale boxes back to the original bitmap.
        return new DetInput(values, dstWidth, dstHeight);
    }

    /**
     * Resizes a crop to height 48 and pads it on the right to between 320 and 3200 columns. Since
     * maxRatio takes this crop's own ratio, the padded width is max(320, ceil(48 × ratio)) capped
     * at 3200: a 100 × 20 crop, ratio 5, becomes 240 × 48 padded to 320; a 600 × 30 crop, ratio
     * 20, fills 960 columns with no padding; crops more than about 66.7 times wider than tall are
     * squeezed into 3200.
     */
    public final RecInput preprocessRec(Bitmap bitmap) {
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        float maxRatio = Math.max(6.6666665f, ratio);
        float targetHeight = 48;
        int maxWidth = Math.min((int) Math.ceil(maxRatio * targetHeight), 3200);
        int scaledWidth = RangesKt.coerceAtLeast(Math.min((int) Math.ceil(targetHeight * ratio), maxWidth), 1);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, 48, true);
        int[] pixels = new int[scaledWidth * 48];
        scaled.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, 48);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        // plane is the size of one channel plane.
        int plane = maxWidth * 48;
        // Columns past the scaled width stay zero as padding.
        float[] values = new float[plane * 3];
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < maxWidth; x++) {
                int index = (y * maxWidth) + x;
                if (x < scaledWidth) {
                    int pixel = pixels[(y * scaledWidth) + x];
                    // Bytes 0 to 255 map to −1 to 1, so the zero padding equals a byte of 127.5.
                    values[index] = (((pixel & 0xff) / 255.0f) - 0.5f) / 0.5f;
                    values[index + plane] = (((pixel >> 8 & 0xff) / 255.0f) - 0.5f) / 0.5f;
                    values[(plane * 2) + index] = (((pixel >> 16 & 0xff) / 255.0f) - 0.5f) / 0.5f;
                }
            }
        }
        // width is the padded width, the tensor's last dimension in recognizeBatch.
        return new RecInput(values, maxWidth);
    }

    /**
     * Turns the detection probability map into boxes in bitmap coordinates. Pixels above 0.2 form
     * regions; each region's contour becomes a minimum-area rectangle, kept only if its shorter
     * side is at least 3 map pixels and its mean probability at least 0.4, then grown by
     * expandPolygon with ratio 1.4, refitted, kept only if its shorter side is at least 5, and
     * scaled to the bitmap. At most the first 1000 contours are examined and the first 32
     * surviving boxes returned, in contour order, not by score.
     */
    public final List<TextBox> postProcessDet(float[] probMap, int mapWidth, int mapHeight, int imageWidth, int imageHeight) {
        if (probMap.length == 0) {
            return CollectionsKt.emptyList();
        }
        // probMap is read row-major as mapHeight rows of mapWidth floats, the layout toFloatArray
        // produces.
        Mat probMat = new Mat(mapHeight, mapWidth, CvType.CV_32FC1);
        probMat.put(0, 0, probMap);
        Mat binary = new Mat();
        // The threshold writes 255 into a float Mat; converting to 8-bit afterwards gives the
        // single-channel byte image findContours needs.
        Imgproc.threshold(probMat, binary, 0.2f, 255.0, Imgproc.THRESH_BINARY);
        binary.convertTo(binary, CvType.CV_8UC1);
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_LIST returns every contour, nested ones included; hierarchy is only released
        // afterwards.
        Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        // These ratios undo preprocessDet's resize: a 1080-wide bitmap mapped to 1088 columns
        // gives scaleX ≈ 0.993.
        double scaleX = (double) imageWidth / mapWidth;
        double scaleY = (double) imageHeight / mapHeight;
        ArrayList<TextBox> boxes = new ArrayList<>();
        for (MatOfPoint contour : CollectionsKt.take(contours, 1000)) {
            Point[] contourPoints = contour.toArray();
            MatOfPoint2f contourMat = new MatOfPoint2f(contourPoints);
            Point[] box = minAreaBox(contourMat);
            contourMat.release();
            if (box != null) {
                // Sides 0–1 and 0–3 are the rectangle's two side lengths, so their minimum is its
                // shorter side.
                if (!(Math.min(distance(box[0], box[1]), distance(box[0], box[3])) < 3.0)) {
                    // Scored against the float map, not the binary image, and on the unexpanded
                    // box; this is the score stored in the TextBox.
                    double score = boxScore(probMat, box);
                    if (!(score < 0.4)) {
                        Point[] expanded = expandPolygon(box, 1.4f);
                        MatOfPoint2f expandedMat = new MatOfPoint2f(expanded);
                        Point[] expandedBox = minAreaBox(expandedMat);
                        expandedMat.release();
                        if (expandedBox != null && !(Math.min(distance(expandedBox[0], expandedBox[1]), distance(expandedBox[0], expandedBox[3])) < 5.0)) {
                            ArrayList<Point> scaled = new ArrayList<>(expandedBox.length);
                            for (Point point : expandedBox) {
                                scaled.add(new Point(point.x * scaleX, point.y * scaleY));
                            }
                            boxes.add(new TextBox(scaled.toArray(new Point[0]), score));
                        }
                    }
                }
            }
        }
        probMat.release();
        binary.release();
        hierarchy.release();
        for (MatOfPoint contour : contours) {
            contour.release();
        }
        return CollectionsKt.take(boxes, 32);
    }

    /**
     * Runs detection on one bitmap and returns its boxes in bitmap pixels. closeFinally closes the
     * result and then the tensor on success or failure. Any Throwable, including ORT's checked
     * OrtException that the signature does not declare, is rethrown unchanged through sneakyThrow.
     */
    public final List<TextBox> detect(Bitmap bitmap) throws IOException {
        try {
            DetInput detInput = preprocessDet(bitmap);
            // Shape [1, 3, height, width] matches preprocessDet's planar layout and uses the
            // rounded size, not the bitmap size.
            OnnxTensor tensor = OnnxTensor.createTensor(this.environment, FloatBuffer.wrap(detInput.getValues()), new long[]{1, 3, detInput.getHeight(), detInput.getWidth()});
            List<TextBox> boxes;
            try {
                OrtSession.Result result = this.detSession.run(MapsKt.mapOf(TuplesKt.to(this.detInputName, tensor)), this.detOutputNames);
                try {
                    Object value = result.get(0).getValue();
                    Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
                    // Map size and bitmap size both go in so boxes come back in bitmap pixels.
                    boxes = postProcessDet(toFloatArray(value), detInput.getWidth(), detInput.getHeight(), bitmap.getWidth(), bitmap.getHeight());
                } catch (Throwable th) {
                    AutoCloseableKt.closeFinally(result, th);
                    throw th;
                }
                AutoCloseableKt.closeFinally(result, null);
            } catch (Throwable th) {
                AutoCloseableKt.closeFinally(tensor, th);
                throw th;
            }
            AutoCloseableKt.closeFinally(tensor, null);
            return boxes;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Runs recSession once per bitmap with a batch of one, since each crop's padded width differs,
     * and returns results in input order. A failure on any bitmap aborts the call and discards the
     * results gathered so far. Results and tensors are closed as in detect.
     */
    public final List<RecResult> recognizeBatch(List<Bitmap> list) throws IOException {
        try {
            ArrayList<RecResult> recResults = new ArrayList<>(list.size());
            Iterator<Bitmap> it = list.iterator();
            while (it.hasNext()) {
                RecInput recInput = preprocessRec(it.next());
                OnnxTensor tensor = OnnxTensor.createTensor(this.environment, FloatBuffer.wrap(recInput.getValues()), new long[]{1, 3, 48, recInput.getWidth()});
                RecResult recResult;
                try {
                    OrtSession.Result result = this.recSession.run(MapsKt.mapOf(TuplesKt.to(this.recInputName, tensor)), this.recOutputNames);
                    try {
                        Object value = result.get(0).getValue();
                        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
                        recResult = decodeRecOutput(value);
                    } catch (Throwable th) {
                        AutoCloseableKt.closeFinally(result, th);
                        throw th;
                    }
                    AutoCloseableKt.closeFinally(result, null);
                } catch (Throwable th) {
                    AutoCloseableKt.closeFinally(tensor, th);
                    throw th;
                }
                AutoCloseableKt.closeFinally(tensor, null);
                recResults.add(recResult);
            }
            return recResults;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns a new list in reading order: sorted by rounded top edge, then left edge, then an
     * insertion pass moves each box left past neighbours that start further right while the two
     * tops differ by less than 10.
     */
    public final List<TextBox> sortBoxes(List<TextBox> list) {
        List<TextBox> sorted = CollectionsKt.toMutableList(CollectionsKt.sortedWith(list, new ThenByComparator(new ByMinYComparator())));
        // Boxes on roughly the same row (less than 10 px apart) are ordered left to right.
        int size = sorted.size() - 1;
        for (int i = 0; i < size; i++) {
            int j = i;
            while (true) {
                if (j < 0) {
                    break;
                }
                int next = j + 1;
                // Example: A with minY 100, minX 200 followed by B with minY 105, minX 50 swap to
                // B, A, since 5 < 10 and 50 < 200; with minY 112 for B they stay. The check is
                // between current neighbours, so a chain of boxes each within 10 of the next can
                // span more than 10 pixels.
                if (!(Math.abs(sorted.get(next).minY() - sorted.get(j).minY()) < 10) || sorted.get(next).minX() >= sorted.get(j).minX()) {
                    break;
                }
                TextBox swapped = sorted.get(j);
                sorted.set(j, sorted.get(next));
                sorted.set(next, swapped);
                j--;
            }
        }
        return sorted;
    }

    /**
     * Strips one layer of YAML-style quotes after trimming: a single-quoted value also turns
     * doubled quotes into one, so 'it''s' gives it's, while a double-quoted value keeps its
     * contents unchanged, escapes included. Unquoted values come back trimmed.
     */
    public final String unquote(String str) {
        String trimmed = StringsKt.trim(str).toString();
        if (trimmed.length() >= 2 && StringsKt.first(trimmed) == '\'' && StringsKt.last(trimmed) == '\'') {
            return StringsKt.replace(trimmed.substring(1, trimmed.length() - 1), "''", "'", false);
        }
        if (trimmed.length() >= 2 && StringsKt.first(trimmed) == '\"' && StringsKt.last(trimmed) == '\"') {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return Intrinsics.areEqual(trimmed, "\\") ? "\\" : trimmed;
    }

    /**
     * Selector recognizeNumber hands to joinToString to pick each line's text.
     */
    public static final CharSequence numberPartText(Result part) {
        Intrinsics.checkNotNullParameter(part, "it");
        return part.getText();
    }

    /**
     * Selector recognizeText hands to joinToString.
     */
    public static final CharSequence textPartText(Result part) {
        Intrinsics.checkNotNullParameter(part, "it");
        return part.getText();
    }

    /**
     * Reads the first integer in the image. Line texts are joined in reading order with no
     * separator, the first run of ASCII digits is found and at most its first 4 digits parsed:
     * lines Lv and 12345x give raw text Lv12345x, digits 12345 and value 1234. Digits split over
     * lines merge, so 12 and 34 give 1234. value is null when no digit is found; score is the mean
     * line score, or 0 with no lines.
     */
    public final NumberResult recognizeNumber(Bitmap bitmap) throws IOException {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        List<Result> results = recognizeLines(bitmap);
        Function1 toText = part -> numberPartText((Result) part);
        Integer value = null;
        // Limit -1 disables truncation, so the ... marker never appears.
        String rawText = CollectionsKt.joinToString(results, "", "", "", -1, "...", toText);
        MatchResult match = new Regex("\\d+").find(rawText, 0);
        if (match != null) {
            String digits = match.getValue();
            if (digits != null) {
                // Four digits at most keep the number within int range, so toIntOrNull does not
                // fail on overflow here.
                String leading = StringsKt.take(digits, 4);
                if (leading != null) {
                    value = StringsKt.toIntOrNull(leading);
                }
            }
        }
        double score;
        if (results.isEmpty()) {
            score = 0.0;
        } else {
            ArrayList scores = new ArrayList(CollectionsKt.collectionSizeOrDefault(results, 10));
            Iterator it = results.iterator();
            while (it.hasNext()) {
                scores.add(((Result) it.next()).getScore());
            }
            score = CollectionsKt.averageOfDouble(scores);
        }
        return new NumberResult(value, rawText, score, results);
    }

    /**
     * Same joining as recognizeNumber; only the ends of the joined text are trimmed, so spaces
     * inside line texts survive.
     */
    public final TextResult recognizeText(Bitmap bitmap) throws IOException {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        List<Result> results = recognizeLines(bitmap);
        String text = StringsKt.trim((CharSequence) CollectionsKt.joinToString(results, "", "", "", -1, "...", part -> textPartText((Result) part))).toString();
        double score;
        if (results.isEmpty()) {
            score = 0.0;
        } else {
            ArrayList scores = new ArrayList(CollectionsKt.collectionSizeOrDefault(results, 10));
            Iterator it = results.iterator();
            while (it.hasNext()) {
                scores.add(((Result) it.next()).getScore());
            }
            score = CollectionsKt.averageOfDouble(scores);
        }
        return new TextResult(text, score);
    }

    /**
     * Main path: detect, order the boxes, crop, recognize, then pair each non-blank text with its
     * box. Boxes whose crop is too small drop out before recognition and blank texts after it, so
     * the result can be shorter than the box list; it is empty when nothing is detected or
     * cropped.
     */
    public final List<Result> recognizeLines(Bitmap bitmap) throws IOException {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        List<TextBox> boxes = detect(bitmap);
        if (boxes.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        ArrayList<Pair<TextBox, Bitmap>> pairs = new ArrayList<>();
        for (TextBox textBox : sortBoxes(boxes)) {
            Bitmap crop = cropBox(bitmap, textBox);
            Pair<TextBox, Bitmap> pair = crop != null ? TuplesKt.to(textBox, crop) : null;
            if (pair != null) {
                pairs.add(pair);
            }
        }
        if (pairs.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        ArrayList<Bitmap> crops = new ArrayList<>(pairs.size());
        for (Pair<TextBox, Bitmap> pair : pairs) {
            crops.add(pair.getSecond());
        }
        List<RecResult> recResults = recognizeBatch(crops);
        for (Bitmap crop : crops) {
            // These crops come from cropBox here and nothing else holds them, so they are recycled
            // once recognition is done.
            crop.recycle();
        }
        ArrayList<Result> results = new ArrayList<>();
        int index = 0;
        for (RecResult recResult : recResults) {
            // recResults follows the order of pairs, so the same index finds the box for each
            // result.
            TextBox box = pairs.get(index).getFirst();
            // Blank includes whitespace-only text, such as a line decoded to the appended space.
            Result result = StringsKt.isBlank(recResult.getText()) ? null : new Result(recResult.getText(), recResult.getScore(), box);
            if (result != null) {
                results.add(result);
            }
            index++;
        }
        return results;
    }

    /**
     * Closes both sessions but not the environment, which getEnvironment shares process-wide; the
     * engine must not run detection or recognition afterwards.
     */
    @Override
    public void close() throws OrtException {
        this.detSession.close();
        this.recSession.close();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the compiler asks for no declaration;
        // callers write throw sneakyThrow(th) so the compiler also sees control end there.
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Double-checked: the unlocked check skips the lock once loaded, and the check inside the
         * lock stops a second load by a thread that waited. The native OpenCV library is loaded
         * through JavaCPP's Loader; if that throws, loaded stays false and the next call tries
         * again.
         */
        public final void loadOpenCv() {
            if (OcrEngine.isLoaded()) {
                return;
            }
            synchronized (OcrEngine.class) {
                if (!OcrEngine.isLoaded()) {
                    org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
                    OcrEngine.setLoaded(true);
                }
            }
        }
    }

    /**
     * Text quadrilateral in bitmap pixels, corners ordered top-left, top-right, bottom-right,
     * bottom-left when built by postProcessDet, with the unexpanded box's mean probability as
     * score.
     */
    public static final class TextBox {
        public final Point[] points;
        public final double score;

        public TextBox(Point[] points, double score) {
            Intrinsics.checkNotNullParameter(points, "points");
            this.points = points;
            this.score = score;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TextBox)) {
                return false;
            }
            TextBox other = (TextBox) obj;
            // points compare by array reference here, so two boxes holding equal corners in
            // separate arrays are unequal.
            return Intrinsics.areEqual(this.points, other.points) && Double.compare(this.score, other.score) == 0;
        }

        public final Point[] getPoints() {
            return this.points;
        }

        @Override
        public int hashCode() {
            return (Arrays.hashCode(this.points) * 31) + Double.hashCode(this.score);
        }

        /**
         * Leftmost x rounded half up, 12.5 giving 13; sortBoxes and ThenByComparator compare these
         * rounded values. Empty points throw NoSuchElementException.
         */
        public final int minX() {
            if (this.points.length == 0) {
                throw new NoSuchElementException();
            }
            double min = this.points[0].x;
            int lastIndex = ArraysKt.getLastIndex(this.points);
            for (int i = 1; i <= lastIndex; i++) {
                min = Math.min(min, this.points[i].x);
            }
            return MathKt.roundToInt(min);
        }

        /**
         * Topmost y, rounded the same way.
         */
        public final int minY() {
            Point[] pointArray = this.points;
            if (pointArray.length == 0) {
                throw new NoSuchElementException();
            }
            double min = pointArray[0].y;
            int lastIndex = ArraysKt.getLastIndex(pointArray);
            for (int i = 1; i <= lastIndex; i++) {
                min = Math.min(min, this.points[i].y);
            }
            return MathKt.roundToInt(min);
        }

        @Override
        public String toString() {
            return "TextBox(points=" + Arrays.toString(this.points) + ", score=" + this.score + ")";
        }
    }

    /**
     * Decoded text of one crop and its mean character score; text may be empty.
     */
    public static final class RecResult {
        public final double score;
        public final String text;

        public RecResult(String text, double score) {
            Intrinsics.checkNotNullParameter(text, "text");
            this.text = text;
            this.score = score;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RecResult)) {
                return false;
            }
            RecResult recResult = (RecResult) obj;
            return Intrinsics.areEqual(this.text, recResult.text) && Double.compare(this.score, recResult.score) == 0;
        }

        public final double getScore() {
            return this.score;
        }

        public final String getText() {
            return this.text;
        }

        @Override
        public int hashCode() {
            return (this.text.hashCode() * 31) + Double.hashCode(this.score);
        }

        @Override
        public String toString() {
            return "RecResult(text=" + this.text + ", score=" + this.score + ")";
        }
    }

    /**
     * Result of recognizeNumber: parsed value or null, the joined raw text, the mean line score
     * and the lines used.
     */
    public static final class NumberResult {
        public final List<Result> results;
        public final String rawText;
        public final double score;
        public final Integer value;

        public NumberResult(Integer value, String rawText, double score, List<Result> results) {
            Intrinsics.checkNotNullParameter(rawText, "rawText");
            Intrinsics.checkNotNullParameter(results, "results");
            this.value = value;
            this.rawText = rawText;
            this.score = score;
            this.results = results;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof NumberResult)) {
                return false;
            }
            NumberResult numberResult = (NumberResult) obj;
            return Intrinsics.areEqual(this.value, numberResult.value) && Intrinsics.areEqual(this.rawText, numberResult.rawText) && Double.compare(this.score, numberResult.score) == 0 && Intrinsics.areEqual(this.results, numberResult.results);
        }

        public final String getRawText() {
            return this.rawText;
        }

        public final List<Result> getResults() {
            return this.results;
        }

        public final double getScore() {
            return this.score;
        }

        public final Integer getValue() {
            return this.value;
        }

        @Override
        public int hashCode() {
            Integer num = this.value;
            return ((((((num == null ? 0 : num.hashCode()) * 31) + this.rawText.hashCode()) * 31) + Double.hashCode(this.score)) * 31) + this.results.hashCode();
        }

        @Override
        public String toString() {
            return "NumberResult(value=" + this.value + ", rawText=" + this.rawText + ", score=" + this.score + ", results=" + this.results + ")";
        }
    }

    /**
     * One recognized non-blank line with its score and the box it was read from.
     */
    public static final class Result {
        public final TextBox box;
        public final double score;
        public final String text;

        public Result(String text, double score, TextBox box) {
            Intrinsics.checkNotNullParameter(text, "text");
            Intrinsics.checkNotNullParameter(box, "box");
            this.text = text;
            this.score = score;
            this.box = box;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Result)) {
                return false;
            }
            Result result = (Result) obj;
            return Intrinsics.areEqual(this.text, result.text) && Double.compare(this.score, result.score) == 0 && Intrinsics.areEqual(this.box, result.box);
        }

        public final double getScore() {
            return this.score;
        }

        public final String getText() {
            return this.text;
        }

        @Override
        public int hashCode() {
            return (((this.text.hashCode() * 31) + Double.hashCode(this.score)) * 31) + this.box.hashCode();
        }

        @Override
        public String toString() {
            return "Result(text=" + this.text + ", score=" + this.score + ", box=" + this.box + ")";
        }
    }

    /**
     * Detection input: planar values of 3 × height × width floats, height and width multiples of
     * 32.
     */
    public static final class DetInput {
        public final int height;
        public final float[] values;
        public final int width;

        public DetInput(float[] values, int width, int height) {
            Intrinsics.checkNotNullParameter(values, "values");
            this.values = values;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DetInput)) {
                return false;
            }
            DetInput detInput = (DetInput) obj;
            // values compares by array reference, as points does in TextBox.
            return Intrinsics.areEqual(this.values, detInput.values) && this.width == detInput.width && this.height == detInput.height;
        }

        public final int getHeight() {
            return this.height;
        }

        public final float[] getValues() {
            return this.values;
        }

        public final int getWidth() {
            return this.width;
        }

        @Override
        public int hashCode() {
            return (((Arrays.hashCode(this.values) * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height);
        }

        @Override
        public String toString() {
            return "DetInput(values=" + Arrays.toString(this.values) + ", width=" + this.width + ", height=" + this.height + ")";
        }
    }

    /**
     * Recognition input: 3 planes of 48 rows by width columns, width between 320 and 3200.
     */
    public static final class RecInput {
        public final float[] values;
        public final int width;

        public RecInput(float[] values, int width) {
            Intrinsics.checkNotNullParameter(values, "values");
            this.values = values;
            this.width = width;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RecInput)) {
                return false;
            }
            RecInput recInput = (RecInput) obj;
            return Intrinsics.areEqual(this.values, recInput.values) && this.width == recInput.width;
        }

        public final float[] getValues() {
            return this.values;
        }

        public final int getWidth() {
            return this.width;
        }

        @Override
        public int hashCode() {
            return (Arrays.hashCode(this.values) * 31) + Integer.hashCode(this.width);
        }

        @Override
        public String toString() {
            return "RecInput(values=" + Arrays.toString(this.values) + ", width=" + this.width + ")";
        }
    }

    /**
     * Result of recognizeText: trimmed joined text and mean line score.
     */
    public static final class TextResult {
        public final double score;
        public final String text;

        public TextResult(String text, double score) {
            Intrinsics.checkNotNullParameter(text, "text");
            this.text = text;
            this.score = score;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TextResult)) {
                return false;
            }
            TextResult textResult = (TextResult) obj;
            return Intrinsics.areEqual(this.text, textResult.text) && Double.compare(this.score, textResult.score) == 0;
        }

        public final double getScore() {
            return this.score;
        }

        public final String getText() {
            return this.text;
        }

        @Override
        public int hashCode() {
            return (this.text.hashCode() * 31) + Double.hashCode(this.score);
        }

        @Override
        public String toString() {
            return "TextResult(text=" + this.text + ", score=" + this.score + ")";
        }
    }
}
