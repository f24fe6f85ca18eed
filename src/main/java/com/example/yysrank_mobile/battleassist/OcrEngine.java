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
 * Runs text detection, then recognition, on a bitmap with two ONNX sessions. Both sessions are
 * owned here and are released by close().
 */
public final class OcrEngine implements AutoCloseable {
    public static final Companion companion = new Companion();
    public static volatile boolean loaded;
    public final OrtEnvironment environment;
    public final OrtSession detSession;
    public final OrtSession recSession;
    public final String detInputName;
    public final String recInputName;
    public final Set<String> detOutputNames;
    public final Set<String> recOutputNames;
    public final List<String> dictionary;

    /**
     * OpenCV is loaded before any Mat is built. The dictionary comes from the same rec model
     * folder as recSession, so its class indexes line up with that model.
     */
    public OcrEngine(Context context) throws IOException, GeneralSecurityException, OrtException {
        Intrinsics.checkNotNullParameter(context, "context");
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        Intrinsics.checkNotNullExpressionValue(environment, "getEnvironment(...)");
        this.environment = environment;
        companion.loadOpenCv();
        OnnxSessionFactory onnxSessionFactory = OnnxSessionFactory.INSTANCE;
        this.detSession = onnxSessionFactory.createSession(environment, EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/ppocrv6_tiny_det_onnx/inference.onnx"), "ppocrv6_tiny_det_fp32");
        this.recSession = onnxSessionFactory.createSession(environment, EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/ppocrv6_tiny_rec_onnx/inference.onnx"), "ppocrv6_tiny_rec_fp32");
        String str = (String) CollectionsKt.first(this.detSession.getInputNames());
        Intrinsics.checkNotNullExpressionValue(str, "first(...)");
        this.detInputName = str;
        String str2 = (String) CollectionsKt.first(this.recSession.getInputNames());
        Intrinsics.checkNotNullExpressionValue(str2, "first(...)");
        this.recInputName = str2;
        Set<String> outputNames = this.detSession.getOutputNames();
        Intrinsics.checkNotNullExpressionValue(outputNames, "getOutputNames(...)");
        this.detOutputNames = outputNames;
        Set<String> outputNames2 = this.recSession.getOutputNames();
        Intrinsics.checkNotNullExpressionValue(outputNames2, "getOutputNames(...)");
        this.recOutputNames = outputNames2;
        this.dictionary = loadDictionary(context);
    }

    public static final boolean isLoaded() {
        return loaded;
    }

    public static final void setLoaded(boolean value) {
        loaded = value;
    }

    /**
     * Scores a box against the raw probability map mat, not a binary copy. points must be in map
     * coordinates. Throws NoSuchElementException when points is empty.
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
        int minX = (int) RangesKt.coerceAtLeast(min, 0.0);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double max = points[0].x;
        int lastIndex2 = ArraysKt.getLastIndex(points);
        for (int i2 = 1; i2 <= lastIndex2; i2++) {
            max = Math.max(max, points[i2].x);
        }
        int maxX = (int) RangesKt.coerceAtMost(max, mat.cols() - 1);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double min2 = points[0].y;
        int lastIndex3 = ArraysKt.getLastIndex(points);
        for (int i3 = 1; i3 <= lastIndex3; i3++) {
            min2 = Math.min(min2, points[i3].y);
        }
        int minY = (int) RangesKt.coerceAtLeast(min2, 0.0);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double max2 = points[0].y;
        int lastIndex4 = ArraysKt.getLastIndex(points);
        for (int i4 = 1; i4 <= lastIndex4; i4++) {
            max2 = Math.max(max2, points[i4].y);
        }
        int maxY = (int) RangesKt.coerceAtMost(max2, mat.rows() - 1);
        // An empty rectangle scores 0.0, for example a box lying wholly past the right edge so
        // that minX exceeds maxX.
        if (maxX < minX || maxY < minY) {
            return 0.0;
        }
        // Mean probability inside the polygon, masked over its bounding rectangle.
        Mat mask = Mat.zeros((maxY - minY) + 1, (maxX - minX) + 1, CvType.CV_8UC1);
        // Points are shifted by (minX, minY) because the mask covers only the bounding rectangle,
        // not the whole map.
        ArrayList arrayList = new ArrayList(points.length);
        for (Point point : points) {
            arrayList.add(new Point(point.x - minX, point.y - minY));
        }
        Point[] shifted = (Point[]) arrayList.toArray(new Point[0]);
        Imgproc.fillPoly(mask, CollectionsKt.listOf(new MatOfPoint(Arrays.copyOf(shifted, shifted.length))), new Scalar(1.0d));
        Mat region = mat.submat(minY, maxY + 1, minX, maxX + 1);
        double d = Core.mean(region, mask).val[0];
        // Both Mats hold native memory and are released before returning.
        region.release();
        mask.release();
        return d;
    }

    /**
     * Expects corners in the order top-left, top-right, bottom-right, bottom-left, as minAreaBox
     * returns them. Returns null for a degenerate box. Otherwise the caller owns the bitmap and
     * must recycle it.
     */
    public final Bitmap cropBox(Bitmap bitmap, TextBox textBox) {
        // Width is the longer of the top and bottom edges, and height the longer of the left and
        // right edges, so a slightly skewed box is not cut short.
        int width = MathKt.roundToInt(Math.max(distance(textBox.getPoints()[0], textBox.getPoints()[1]), distance(textBox.getPoints()[2], textBox.getPoints()[3])));
        int height = MathKt.roundToInt(Math.max(distance(textBox.getPoints()[0], textBox.getPoints()[3]), distance(textBox.getPoints()[1], textBox.getPoints()[2])));
        // A side of one pixel or less leaves nothing to read, so no crop is made.
        if (width <= 1 || height <= 1) {
            return null;
        }
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        Mat mat2 = new Mat();
        Mat srcPoints = new MatOfPoint2f((Point[]) Arrays.copyOf(textBox.getPoints(), textBox.getPoints().length));
        // Destination corners follow the same order as the source points, so the warp maps the box
        // onto an upright rectangle of width by height.
        Mat dstPoints = new MatOfPoint2f(new Point(0.0, 0.0), new Point(width, 0.0), new Point(width, height), new Point(0.0, height));
        Mat transform = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);
        Imgproc.warpPerspective(mat, mat2, transform, new Size(width, height), 2, 1);
        // Rotate tall crops so the text runs horizontally.
        if (((double) mat2.rows() / RangesKt.coerceAtLeast(mat2.cols(), 1)) >= 1.5d) {
            // Example: a 40 by 90 crop has a ratio of 2.25, which is at or above 1.5, so it is
            // turned.
            Mat mat3 = new Mat();
            Core.rotate(mat2, mat3, 2);
            mat2.release();
            mat2 = mat3;
        }
        Bitmap createBitmap = Bitmap.createBitmap(mat2.cols(), mat2.rows(), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        Utils.matToBitmap(mat2, createBitmap);
        // Every intermediate Mat is native and is released here. Only the returned bitmap
        // survives.
        mat.release();
        mat2.release();
        transform.release();
        srcPoints.release();
        dstPoints.release();
        return createBitmap;
    }

    /**
     * Euclidean distance. For (0,0) and (3,4) it is 5.
     */
    public final double distance(Point first, Point second) {
        double d = first.x - second.x;
        double d2 = first.y - second.y;
        return Math.sqrt((d * d) + (d2 * d2));
    }

    /**
     * Moves each corner outward along the line from (meanX, meanY) by one shared offset, scaled by
     * ratio. postProcessDet passes 1.4.
     */
    public final Point[] expandPolygon(Point[] points, float ratio) {
        ArrayList xs = new ArrayList(points.length);
        for (Point point : points) {
            xs.add(point.x);
        }
        double meanX = CollectionsKt.averageOfDouble(xs);
        ArrayList ys = new ArrayList(points.length);
        for (Point point : points) {
            ys.add(point.y);
        }
        double meanY = CollectionsKt.averageOfDouble(ys);
        // Each corner is pushed away from the centroid by the same offset.
        MatOfPoint areaPoints = new MatOfPoint((Point[]) Arrays.copyOf(points, points.length));
        MatOfPoint2f lengthPoints = new MatOfPoint2f((Point[]) Arrays.copyOf(points, points.length));
        double offset = (Math.abs(Imgproc.contourArea(areaPoints)) * ratio) / RangesKt.coerceAtLeast(Imgproc.arcLength(lengthPoints, true), 1.0d);
        areaPoints.release();
        lengthPoints.release();
        ArrayList arrayList = new ArrayList(points.length);
        for (Point point : points) {
            double d = point.x - meanX;
            double d2 = point.y - meanY;
            // Dividing by length makes each move independent of how far the corner sits from the
            // centre.
            double length = RangesKt.coerceAtLeast(Math.sqrt((d * d) + (d2 * d2)), 1.0d);
            arrayList.add(new Point(point.x + ((d / length) * offset), point.y + ((d2 / length) * offset)));
        }
        return (Point[]) arrayList.toArray(new Point[0]);
    }

    /**
     * The output length is the length of the first row that converts, times the row count. Rows
     * that do not convert are skipped and the array is trimmed. Example: four rows of 640 with one
     * failing give 1920 values. Returns an empty array when no row converts.
     */
    public final float[] flattenFloats(Object[] rows) {
        Integer num = null;
        for (Object row : rows) {
            float[] floats = Float16Converter.INSTANCE.toFloatArray(row);
            if (floats != null) {
                num = Integer.valueOf(floats.length);
                break;
            }
        }
        if (num != null) {
            int capacity = num.intValue() * rows.length;
            float[] result = new float[capacity];
            int i = 0;
            for (Object row : rows) {
                float[] floats2 = Float16Converter.INSTANCE.toFloatArray(row);
                if (floats2 != null) {
                    ArraysKt.copyInto(floats2, result, i, 0, floats2.length);
                    i += floats2.length;
                }
            }
            if (i == capacity) {
                return result;
            }
            float[] trimmed = Arrays.copyOf(result, i);
            Intrinsics.checkNotNullExpressionValue(trimmed, "copyOf(...)");
            return trimmed;
        }
        return new float[0];
    }

    /**
     * Accepts a float[], a short[] (converted by Float16Converter) or nested arrays. Nested values
     * are read only through first and inner. Any other shape gives an empty array, which
     * postProcessDet turns into no boxes.
     */
    public final float[] toFloatArray(Object obj) {
        if (obj instanceof Object[]) {
            Object first = ArraysKt.firstOrNull((Object[]) obj);
            Object inner = null;
            Object[] firstArray = first instanceof Object[] ? (Object[]) first : null;
            if (firstArray != null && (inner = ArraysKt.firstOrNull(firstArray)) == null) {
                return new float[0];
            }
            if (inner instanceof Object[]) {
                return flattenFloats((Object[]) inner);
            }
            if (inner instanceof float[]) {
                return (float[]) inner;
            }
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
     * Reads the recognition labels from the yml beside the rec model. Order matters: class k of
     * the rec output maps to entry k minus 1.
     */
    public final List<String> loadDictionary(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open("models/ppocrv6_tiny_rec_onnx/inference.yml");
        Intrinsics.checkNotNullExpressionValue(inputStream, "open(...)");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
        List<String> lines;
        try {
            lines = TextStreamsKt.readLines(bufferedReader);
        } catch (Throwable th) {
            CloseableKt.closeFinally(bufferedReader, th);
            throw th;
        }
        CloseableKt.closeFinally(bufferedReader, null);
        ArrayList arrayList = new ArrayList();
        int i = 0;
        for (String str : lines) {
            // Entries start after the line whose trimmed text is exactly "character_dict:". Every
            // line before it is skipped.
            if (Intrinsics.areEqual(StringsKt.trim((CharSequence) str).toString(), "character_dict:")) {
                i = 1;
            } else if (i == 0) {
                continue;
            } else {
                // The first line after the list that lacks the list prefix ends the dictionary.
                if (!StringsKt.startsWith(str, "  - ", false)) {
                    break;
                }
                // substring(4) drops the four characters of the "  - " prefix.
                String entry = str.substring(4);
                Intrinsics.checkNotNullExpressionValue(entry, "substring(...)");
                arrayList.add(unquote(StringsKt.trimEnd((CharSequence) entry).toString()));
            }
        }
        // A space entry is guaranteed. If the file lacks one, it is appended last and takes the
        // highest class index.
        if (!arrayList.contains(" ")) {
            arrayList.add(" ");
        }
        return arrayList;
    }

    /**
     * Returns null when contour.empty() holds. Otherwise returns four corners ordered for cropBox.
     */
    public final Point[] minAreaBox(MatOfPoint2f contour) {
        if (contour.empty()) {
            return null;
        }
        RotatedRect rect = Imgproc.minAreaRect(contour);
        Intrinsics.checkNotNullExpressionValue(rect, "minAreaRect(...)");
        Point[] corners = new Point[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new Point();
        }
        rect.points(corners);
        // Corners ordered top-left, top-right, bottom-right, bottom-left.
        List byX = ArraysKt.sortedWith(corners, new ByXComparator());
        List leftPoints = CollectionsKt.sortedWith(CollectionsKt.take(byX, 2), new ByYComparator());
        List rightPoints = CollectionsKt.sortedWith(CollectionsKt.takeLast(byX, 2), new ByYTieComparator());
        return new Point[]{(Point) leftPoints.get(0), (Point) rightPoints.get(0), (Point) rightPoints.get(1), (Point) leftPoints.get(1)};
    }

    /**
     * Returns empty text with score 0.0 when the output yields no frames.
     */
    public final RecResult decodeRecOutput(Object obj) {
        List frames;
        if (obj instanceof Object[]) {
            Object first = ArraysKt.firstOrNull((Object[]) obj);
            if (first instanceof Object[]) {
                ArrayList arrayList = new ArrayList();
                for (Object obj2 : (Object[]) first) {
                    float[] floatArray = Float16Converter.INSTANCE.toFloatArray(obj2);
                    if (floatArray != null) {
                        arrayList.add(floatArray);
                    }
                }
                frames = arrayList;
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
        ArrayList arrayList2 = new ArrayList();
        // i keeps the previous frame's class, blank included. So the same class on both sides of a
        // blank is emitted twice. Example: winning classes 0,3,3,0,3,5 give dictionary entries 2,
        // 2 and 4.
        int i = -1;
        for (float[] frame : (List<float[]>) frames) {
            float maxValue = frame[0];
            int i2 = 0;
            for (int i3 = 1; i3 < frame.length; i3++) {
                if (frame[i3] > maxValue) {
                    maxValue = frame[i3];
                    i2 = i3;
                }
            }
            if (i2 != 0 && i2 != i) {
                int index = i2 - 1;
                // Classes past the end of the dictionary are dropped, but they still count as the
                // previous class.
                if (index >= 0 && index < this.dictionary.size()) {
                    sb.append(this.dictionary.get(index));
                    arrayList2.add(Float.valueOf(maxValue));
                }
            }
            i = i2;
        }
        // The score covers only emitted characters. It is 0.0 when none was emitted.
        double score;
        if (arrayList2.isEmpty()) {
            score = 0.0;
        } else {
            ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
            Iterator it = arrayList2.iterator();
            while (it.hasNext()) {
                arrayList3.add(Double.valueOf(((Number) it.next()).floatValue()));
            }
            score = CollectionsKt.averageOfDouble(arrayList3);
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return new RecResult(string, score);
    }

    /**
     * Output is planar floats, channel by channel, with both sides multiples of 32 and never below
     * 32. A shorter side under 64 pixels is first scaled up to 64. Example: 40 by 100 becomes 64
     * by 160 before the step to multiples of 32.
     */
    public final DetInput preprocessDet(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int min = Math.min(width, height);
        float scale = min < 64 ? 64.0f / min : 1.0f;
        int i = (int) (width * scale);
        int i2 = (int) (height * scale);
        int dstHeight = Math.max(MathKt.roundToInt(i2 / 32.0f) * 32, 32);
        int dstWidth = Math.max(MathKt.roundToInt(i / 32.0f) * 32, 32);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
        int plane = dstWidth * dstHeight;
        int[] pixels = new int[plane];
        // getPixels yields packed ARGB ints. The alpha byte is never read.
        scaled.getPixels(pixels, 0, dstWidth, 0, 0, dstWidth, dstHeight);
        // An immutable bitmap already at the target size comes back itself and stays the caller's.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        // Planar layout, channels taken from the low byte upwards (blue, green, red).
        float[] values = new float[plane * 3];
        for (int i4 = 0; i4 < dstHeight; i4++) {
            for (int i5 = 0; i5 < dstWidth; i5++) {
                int i6 = (i4 * dstWidth) + i5;
                int i7 = pixels[i6];
                // Each byte is scaled to 0..1, then shifted and divided by fixed per-channel
                // values. Example: 255 in the first plane becomes (1.0 - 0.485) / 0.229, about
                // 2.25.
                values[i6] = (((i7 & 0xff) / 255.0f) - 0.485f) / 0.229f;
                values[i6 + plane] = (((i7 >> 8 & 0xff) / 255.0f) - 0.456f) / 0.224f;
                values[(plane * 2) + i6] = (((i7 >> 16 & 0xff) / 255.0f) - 0.406f) / 0.225f;
            }
        }
        // The width and height are needed to shape the tensor and, in postProcessDet, to scale
        // boxes back to the bitmap.
        return new DetInput(values, dstWidth, dstHeight);
    }

    /**
     * Height is fixed at 48. Width is padded to maxWidth, which is never under 320 (6.6666665
     * times 48) and never over 3200. Example: a 200 by 40 crop has ratio 5, is scaled to 240 by 48
     * and is padded to 320.
     */
    public final RecInput preprocessRec(Bitmap bitmap) {
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        float maxRatio = Math.max(6.6666665f, ratio);
        float targetHeight = 48;
        int maxWidth = Math.min((int) (float) Math.ceil(maxRatio * targetHeight), 3200);
        int scaledWidth = RangesKt.coerceAtLeast(Math.min((int) (float) Math.ceil(targetHeight * ratio), maxWidth), 1);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, 48, true);
        Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
        int[] pixels = new int[scaledWidth * 48];
        scaled.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, 48);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        // i is the size of one channel plane. The third plane starts at maxWidth * 96.
        int i = maxWidth * 48;
        // Columns past the scaled width stay zero as padding.
        float[] values = new float[maxWidth * 144];
        for (int i2 = 0; i2 < 48; i2++) {
            for (int i3 = 0; i3 < maxWidth; i3++) {
                int i4 = (i2 * maxWidth) + i3;
                if (i3 < scaledWidth) {
                    int i5 = pixels[(i2 * scaledWidth) + i3];
                    // Bytes map into -1..1: 0 gives -1.0 and 255 gives 1.0.
                    values[i4] = (((i5 & 0xff) / 255.0f) - 0.5f) / 0.5f;
                    values[i4 + i] = (((i5 >> 8 & 0xff) / 255.0f) - 0.5f) / 0.5f;
                    values[(maxWidth * 96) + i4] = (((i5 >> 16 & 0xff) / 255.0f) - 0.5f) / 0.5f;
                }
            }
        }
        return new RecInput(values, maxWidth);
    }

    /**
     * probMap holds mapHeight rows of mapWidth values. Boxes come back in bitmap coordinates. An
     * empty probMap gives no boxes.
     */
    public final List<TextBox> postProcessDet(float[] probMap, int mapWidth, int mapHeight, int imageWidth, int imageHeight) {
        if (probMap.length == 0) {
            return CollectionsKt.emptyList();
        }
        Mat mat = new Mat(mapHeight, mapWidth, CvType.CV_32FC1);
        mat.put(0, 0, probMap);
        Mat mat2 = new Mat();
        Imgproc.threshold(mat, mat2, 0.20000000298023224d, 255.0d, 0);
        mat2.convertTo(mat2, CvType.CV_8UC1);
        ArrayList arrayList = new ArrayList();
        Mat mat3 = new Mat();
        Imgproc.findContours(mat2, arrayList, mat3, 1, 2);
        // Factors from map to bitmap coordinates. Example: a 1080-wide bitmap on a 1088-wide map
        // gives about 0.993.
        double d = (double) imageWidth / mapWidth;
        double d2 = (double) imageHeight / mapHeight;
        ArrayList arrayList2 = new ArrayList();
        for (MatOfPoint contour : (List<MatOfPoint>) CollectionsKt.take(arrayList, 1000)) {
            Point[] contourPoints = contour.toArray();
            MatOfPoint2f contourMat = new MatOfPoint2f((Point[]) Arrays.copyOf(contourPoints, contourPoints.length));
            Point[] box = minAreaBox(contourMat);
            contourMat.release();
            if (box != null) {
                // Filters apply in this order: shorter side under 3 map pixels, then score under
                // 0.4, then shorter side under 5 after expanding by 1.4.
                if (!(Math.min(distance(box[0], box[1]), distance(box[0], box[3])) < 3.0d)) {
                    double score = boxScore(mat, box);
                    if (!(score < 0.4d)) {
                        Point[] expanded = expandPolygon(box, 1.4f);
                        MatOfPoint2f expandedMat = new MatOfPoint2f((Point[]) Arrays.copyOf(expanded, expanded.length));
                        Point[] expandedBox = minAreaBox(expandedMat);
                        expandedMat.release();
                        if (expandedBox != null && !(Math.min(distance(expandedBox[0], expandedBox[1]), distance(expandedBox[0], expandedBox[3])) < 5.0d)) {
                            ArrayList arrayList3 = new ArrayList(expandedBox.length);
                            for (Point point : expandedBox) {
                                // Scaling comes last, so the 3 and 5 pixel limits are in map
                                // pixels.
                                arrayList3.add(new Point(point.x * d, point.y * d2));
                            }
                            arrayList2.add(new TextBox((Point[]) arrayList3.toArray(new Point[0]), score));
                        }
                    }
                }
            }
        }
        // The native Mats and every contour are released once all boxes are built.
        mat.release();
        mat2.release();
        mat3.release();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ((MatOfPoint) it.next()).release();
        }
        return CollectionsKt.take(arrayList2, 32);
    }

    /**
     * Returns boxes in bitmap coordinates. Any failure rethrows the original throwable unchanged
     * through sneakyThrow.
     */
    public final List<TextBox> detect(Bitmap bitmap) throws IOException {
        try {
            DetInput detInput = preprocessDet(bitmap);
            // The shape [1, 3, height, width] matches the planar layout built by preprocessDet.
            OnnxTensor tensor = OnnxTensor.createTensor(this.environment, FloatBuffer.wrap(detInput.getValues()), new long[]{1, 3, detInput.getHeight(), detInput.getWidth()});
            List<TextBox> boxes;
            try {
                OrtSession.Result result = this.detSession.run(MapsKt.mapOf(TuplesKt.to(this.detInputName, tensor)), this.detOutputNames);
                try {
                    Object value = result.get(0).getValue();
                    Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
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
     * Each input carries its own width, so each runs as its own tensor and session call. Results
     * keep the input order, which recognizeLines relies on.
     */
    public final List<RecResult> recognizeBatch(List<Bitmap> list) throws IOException {
        try {
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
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
                arrayList.add(recResult);
            }
            return arrayList;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Sorts by minY, then minX, then makes one pass that moves a box ahead of left neighbours
     * whose minY is within 10 of its own.
     */
    public final List<TextBox> sortBoxes(List<TextBox> list) {
        List sorted = CollectionsKt.toMutableList(CollectionsKt.sortedWith(list, new ThenByComparator(new ByMinYComparator())));
        // Boxes on roughly the same row (less than 10 px apart) are ordered left to right.
        int size = sorted.size() - 1;
        // Example: A at minY 100, minX 300 and B at minY 105, minX 50 are swapped, so B comes
        // first.
        for (int i = 0; i < size; i++) {
            int i2 = i;
            while (true) {
                // The walk back stops at the first pair that is not on one row or is already in
                // order.
                if (i2 < 0) {
                    break;
                }
                int i3 = i2 + 1;
                if (!(Math.abs(((TextBox) sorted.get(i3)).minY() - ((TextBox) sorted.get(i2)).minY()) < 10) || ((TextBox) sorted.get(i3)).minX() >= ((TextBox) sorted.get(i2)).minX()) {
                    break;
                }
                Object obj = sorted.get(i2);
                sorted.set(i2, sorted.get(i3));
                sorted.set(i3, obj);
                i2--;
            }
        }
        return sorted;
    }

    /**
     * Strips YAML-style quotes: 'it''s' becomes it's. A double-quoted entry loses only its outer
     * quotes, with no escape handling. A lone backslash stays as it is.
     */
    public final String unquote(String str) {
        String string = StringsKt.trim((CharSequence) str).toString();
        if (string.length() >= 2 && StringsKt.first(string) == '\'' && StringsKt.last(string) == '\'') {
            String strSubstring = string.substring(1, string.length() - 1);
            Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
            return StringsKt.replace(strSubstring, "''", "'", false);
        }
        if (string.length() >= 2 && StringsKt.first(string) == '\"' && StringsKt.last(string) == '\"') {
            String strSubstring2 = string.substring(1, string.length() - 1);
            Intrinsics.checkNotNullExpressionValue(strSubstring2, "substring(...)");
            return strSubstring2;
        }
        return Intrinsics.areEqual(string, "\\") ? "\\" : string;
    }

    public static final CharSequence numberPartText(Result part) {
        Intrinsics.checkNotNullParameter(part, "it");
        return part.getText();
    }

    public static final CharSequence textPartText(Result part) {
        Intrinsics.checkNotNullParameter(part, "it");
        return part.getText();
    }

    /**
     * value stays null when rawText has no run of digits. score is 0.0 when no line was read.
     */
    public final NumberResult recognizeNumber(Bitmap bitmap) throws IOException {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        List<Result> results = recognizeLines(bitmap);
        Function1 toText = part -> numberPartText((Result) part);
        Integer value = null;
        String rawText = CollectionsKt.joinToString(results, "", "", "", -1, "...", toText);
        MatchResult match = new Regex("\\d+").find(rawText, 0);
        if (match != null) {
            String digits = match.getValue();
            if (digits != null) {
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
     * Lines come in the order set by sortBoxes. Boxes that yield no crop are dropped.
     */
    public final List<Result> recognizeLines(Bitmap bitmap) throws IOException {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        List<TextBox> boxes = detect(bitmap);
        if (boxes.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        for (Object obj : sortBoxes(boxes)) {
            TextBox textBox = (TextBox) obj;
            Bitmap crop = cropBox(bitmap, textBox);
            // Each crop stays paired with its box so that results can be matched back by index.
            Pair pair = crop != null ? TuplesKt.to(textBox, crop) : null;
            if (pair != null) {
                arrayList.add(pair);
            }
        }
        if (arrayList.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add((Bitmap) ((Pair) it.next()).getSecond());
        }
        List<RecResult> recResults = recognizeBatch(arrayList2);
        Iterator it2 = arrayList.iterator();
        // Crops are recycled right after recognition, so nothing downstream may keep them.
        while (it2.hasNext()) {
            ((Bitmap) ((Pair) it2.next()).getSecond()).recycle();
        }
        ArrayList arrayList3 = new ArrayList();
        int index = 0;
        for (RecResult recResult : recResults) {
            // recResults follows the order of arrayList, so the same index finds the box for each
            // result.
            TextBox textBox2 = (TextBox) ((Pair) arrayList.get(index)).getFirst();
            Result result = StringsKt.isBlank(recResult.getText()) ? null : new Result(recResult.getText(), recResult.getScore(), textBox2);
            if (result != null) {
                arrayList3.add(result);
            }
            index++;
        }
        return arrayList3;
    }

    /**
     * The environment is the shared one from OrtEnvironment.getEnvironment() and is left open.
     * Only the two sessions are closed.
     */
    @Override
    public void close() throws OrtException {
        this.detSession.close();
        this.recSession.close();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The method never returns. Its return type only lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * The check runs on the volatile flag twice, once outside and once inside the lock, so the
         * native library loads once per process even if constructors run at the same time.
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
     * Holds corners in the order top-left, top-right, bottom-right, bottom-left, plus the
     * detection score. equals and hashCode include the point array.
     */
    public static final class TextBox {
        public final Point[] points;
        public final double score;

        public TextBox(Point[] points, double d) {
            Intrinsics.checkNotNullParameter(points, "points");
            this.points = points;
            this.score = d;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TextBox)) {
                return false;
            }
            TextBox textBox = (TextBox) obj;
            return Intrinsics.areEqual(this.points, textBox.points) && Double.compare(this.score, textBox.score) == 0;
        }

        public final Point[] getPoints() {
            return this.points;
        }

        @Override
        public int hashCode() {
            return (Arrays.hashCode(this.points) * 31) + Double.hashCode(this.score);
        }

        /**
         * Throws NoSuchElementException when points is empty.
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
         * Throws NoSuchElementException when points is empty.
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

    public static final class RecResult {
        public final double score;
        public final String text;

        public RecResult(String str, double d) {
            Intrinsics.checkNotNullParameter(str, "text");
            this.text = str;
            this.score = d;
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

    public static final class NumberResult {
        public final List<Result> results;
        public final String rawText;
        public final double score;
        public final Integer value;

        public NumberResult(Integer num, String str, double d, List<Result> list) {
            Intrinsics.checkNotNullParameter(str, "rawText");
            Intrinsics.checkNotNullParameter(list, "results");
            this.value = num;
            this.rawText = str;
            this.score = d;
            this.results = list;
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

    public static final class Result {
        public final TextBox box;
        public final double score;
        public final String text;

        public Result(String str, double d, TextBox textBox) {
            Intrinsics.checkNotNullParameter(str, "text");
            Intrinsics.checkNotNullParameter(textBox, "box");
            this.text = str;
            this.score = d;
            this.box = textBox;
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

    public static final class DetInput {
        public final int height;
        public final float[] values;
        public final int width;

        public DetInput(float[] fArr, int i, int i2) {
            Intrinsics.checkNotNullParameter(fArr, "values");
            this.values = fArr;
            this.width = i;
            this.height = i2;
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

    public static final class RecInput {
        public final float[] values;
        public final int width;

        public RecInput(float[] fArr, int i) {
            Intrinsics.checkNotNullParameter(fArr, "values");
            this.values = fArr;
            this.width = i;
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

    public static final class TextResult {
        public final double score;
        public final String text;

        public TextResult(String str, double d) {
            Intrinsics.checkNotNullParameter(str, "text");
            this.text = str;
            this.score = d;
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
