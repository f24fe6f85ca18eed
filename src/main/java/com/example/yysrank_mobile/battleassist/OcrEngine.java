package com.example.yysrank_mobile.battleassist;

import E3.j_2;
import E3.o_2;

import F3.F_2;
import F3.p_2;
import F3.w_2;

import P3.i_2;

import S3.l_2;

import T3.n_2;

import a4.A_2;
import a4.k_2;
import a4.v_2;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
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

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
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
    public OcrEngine(Context context) throws IOException, GeneralSecurityException {
        n_2.e(context, "context");
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        n_2.d(environment, "getEnvironment(...)");
        this.environment = environment;
        companion.loadOpenCv();
        OnnxSessionFactory onnxSessionFactory = OnnxSessionFactory.INSTANCE;
        this.detSession = onnxSessionFactory.createSession(environment, EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/ppocrv6_tiny_det_onnx/inference.onnx"), "ppocrv6_tiny_det_fp32");
        this.recSession = onnxSessionFactory.createSession(environment, EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/ppocrv6_tiny_rec_onnx/inference.onnx"), "ppocrv6_tiny_rec_fp32");
        String str = (String) w_2.C(this.detSession.getInputNames());
        n_2.d(str, "first(...)");
        this.detInputName = str;
        String str2 = (String) w_2.C(this.recSession.getInputNames());
        n_2.d(str2, "first(...)");
        this.recInputName = str2;
        Set<String> outputNames = this.detSession.getOutputNames();
        n_2.d(outputNames, "getOutputNames(...)");
        this.detOutputNames = outputNames;
        Set<String> outputNames2 = this.recSession.getOutputNames();
        n_2.d(outputNames2, "getOutputNames(...)");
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
    public final double boxScore(Mat mat, v4.d_2[] points) {
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double min = points[0].a;
        int lastIndex = F3.l_2.x(points);
        for (int i = 1; i <= lastIndex; i++) {
            min = Math.min(min, points[i].a);
        }
        int minX = (int) X3.e_2.b(min, 0.0);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double max = points[0].a;
        int lastIndex2 = F3.l_2.x(points);
        for (int i2 = 1; i2 <= lastIndex2; i2++) {
            max = Math.max(max, points[i2].a);
        }
        int maxX = (int) X3.e_2.e(max, mat.c() - 1);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double min2 = points[0].b;
        int lastIndex3 = F3.l_2.x(points);
        for (int i3 = 1; i3 <= lastIndex3; i3++) {
            min2 = Math.min(min2, points[i3].b);
        }
        int minY = (int) X3.e_2.b(min2, 0.0);
        if (points.length == 0) {
            throw new NoSuchElementException();
        }
        double max2 = points[0].b;
        int lastIndex4 = F3.l_2.x(points);
        for (int i4 = 1; i4 <= lastIndex4; i4++) {
            max2 = Math.max(max2, points[i4].b);
        }
        int maxY = (int) X3.e_2.e(max2, mat.o() - 1);
        // An empty rectangle scores 0.0, for example a box lying wholly past the right edge so
        // that minX exceeds maxX.
        if (maxX < minX || maxY < minY) {
            return 0.0;
        }
        // Mean probability inside the polygon, masked over its bounding rectangle.
        Mat mask = Mat.t((maxY - minY) + 1, (maxX - minX) + 1, v4.a_2.a);
        // Points are shifted by (minX, minY) because the mask covers only the bounding rectangle,
        // not the whole map.
        ArrayList arrayList = new ArrayList(points.length);
        for (v4.d_2 point : points) {
            arrayList.add(new v4.d_2(point.a - minX, point.b - minY));
        }
        v4.d_2[] shifted = (v4.d_2[]) arrayList.toArray(new v4.d_2[0]);
        Imgproc.c(mask, F3.n_2.b(new v4.c_2(Arrays.copyOf(shifted, shifted.length))), new v4.f_2(1.0d));
        Mat region = mat.q(minY, maxY + 1, minX, maxX + 1);
        double d = Core.g(region, mask).a[0];
        // Both Mats hold native memory and are released before returning.
        region.n();
        mask.n();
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
        int width = V3.b_2.a(Math.max(distance(textBox.getPoints()[0], textBox.getPoints()[1]), distance(textBox.getPoints()[2], textBox.getPoints()[3])));
        int height = V3.b_2.a(Math.max(distance(textBox.getPoints()[0], textBox.getPoints()[3]), distance(textBox.getPoints()[1], textBox.getPoints()[2])));
        // A side of one pixel or less leaves nothing to read, so no crop is made.
        if (width <= 1 || height <= 1) {
            return null;
        }
        Mat mat = new Mat();
        Utils.a(bitmap, mat);
        Mat mat2 = new Mat();
        Mat srcPoints = new v4.b_2((v4.d_2[]) Arrays.copyOf(textBox.getPoints(), textBox.getPoints().length));
        // Destination corners follow the same order as the source points, so the warp maps the box
        // onto an upright rectangle of width by height.
        Mat dstPoints = new v4.b_2(new v4.d_2(0.0, 0.0), new v4.d_2(width, 0.0), new v4.d_2(width, height), new v4.d_2(0.0, height));
        Mat transform = Imgproc.e(srcPoints, dstPoints);
        Imgproc.h(mat, mat2, transform, new v4.g_2(width, height), 2, 1);
        // Rotate tall crops so the text runs horizontally.
        if (((double) mat2.o() / X3.e_2.c(mat2.c(), 1)) >= 1.5d) {
            // Example: a 40 by 90 crop has a ratio of 2.25, which is at or above 1.5, so it is
            // turned.
            Mat mat3 = new Mat();
            Core.h(mat2, mat3, 2);
            mat2.n();
            mat2 = mat3;
        }
        Bitmap createBitmap = Bitmap.createBitmap(mat2.c(), mat2.o(), Bitmap.Config.ARGB_8888);
        n_2.d(createBitmap, "createBitmap(...)");
        Utils.c(mat2, createBitmap);
        // Every intermediate Mat is native and is released here. Only the returned bitmap
        // survives.
        mat.n();
        mat2.n();
        transform.n();
        srcPoints.n();
        dstPoints.n();
        return createBitmap;
    }

    /**
     * Euclidean distance. For (0,0) and (3,4) it is 5.
     */
    public final double distance(v4.d_2 first, v4.d_2 second) {
        double d = first.a - second.a;
        double d2 = first.b - second.b;
        return Math.sqrt((d * d) + (d2 * d2));
    }

    /**
     * Moves each corner outward along the line from (meanX, meanY) by one shared offset, scaled by
     * ratio. postProcessDet passes 1.4.
     */
    public final v4.d_2[] expandPolygon(v4.d_2[] points, float ratio) {
        ArrayList xs = new ArrayList(points.length);
        for (v4.d_2 point : points) {
            xs.add(point.a);
        }
        double meanX = w_2.w(xs);
        ArrayList ys = new ArrayList(points.length);
        for (v4.d_2 point : points) {
            ys.add(point.b);
        }
        double meanY = w_2.w(ys);
        // Each corner is pushed away from the centroid by the same offset.
        double offset = (Math.abs(Imgproc.b(new v4.c_2((v4.d_2[]) Arrays.copyOf(points, points.length)))) * ratio) / X3.e_2.b(Imgproc.a(new v4.b_2((v4.d_2[]) Arrays.copyOf(points, points.length)), true), 1.0d);
        ArrayList arrayList = new ArrayList(points.length);
        for (v4.d_2 point : points) {
            double d = point.a - meanX;
            double d2 = point.b - meanY;
            // Dividing by length makes each move independent of how far the corner sits from the
            // centre.
            double length = X3.e_2.b(Math.sqrt((d * d) + (d2 * d2)), 1.0d);
            arrayList.add(new v4.d_2(point.a + ((d / length) * offset), point.b + ((d2 / length) * offset)));
        }
        return (v4.d_2[]) arrayList.toArray(new v4.d_2[0]);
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
                    F3.k_2.h(floats2, result, i, 0, 0, 12, null);
                    i += floats2.length;
                }
            }
            if (i == capacity) {
                return result;
            }
            float[] trimmed = Arrays.copyOf(result, i);
            n_2.d(trimmed, "copyOf(...)");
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
            Object first = F3.l_2.u((Object[]) obj);
            Object inner = null;
            Object[] firstArray = first instanceof Object[] ? (Object[]) first : null;
            if (firstArray != null && (inner = F3.l_2.u(firstArray)) == null) {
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
        n_2.d(inputStream, "open(...)");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, a4.c_2.b), 8192);
        List<String> lines;
        try {
            lines = i_2.d(bufferedReader);
        } catch (Throwable th) {
            P3.b_2.a(bufferedReader, th);
            throw th;
        }
        P3.b_2.a(bufferedReader, null);
        ArrayList arrayList = new ArrayList();
        int i = 0;
        for (String str : lines) {
            // Entries start after the line whose trimmed text is exactly "character_dict:". Every
            // line before it is skipped.
            if (n_2.a(a4.y_2.d0(str).toString(), "character_dict:")) {
                i = 1;
            } else if (i == 0) {
                continue;
            } else {
                // The first line after the list that lacks the list prefix ends the dictionary.
                if (!a4.w_2.t(str, "  - ", false, 2, null)) {
                    break;
                }
                // substring(4) drops the four characters of the "  - " prefix.
                String entry = str.substring(4);
                n_2.d(entry, "substring(...)");
                arrayList.add(unquote(a4.y_2.e0(entry).toString()));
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
     * Returns null when contour.h() holds. Otherwise returns four corners ordered for cropBox.
     */
    public final v4.d_2[] minAreaBox(v4.b_2 contour) {
        if (contour.h()) {
            return null;
        }
        v4.e_2 rect = Imgproc.f(contour);
        n_2.d(rect, "minAreaRect(...)");
        v4.d_2[] corners = new v4.d_2[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new v4.d_2();
        }
        rect.b(corners);
        // Corners ordered top-left, top-right, bottom-right, bottom-left.
        List byX = F3.l_2.J(corners, new ByXComparator());
        List leftPoints = w_2.Q(w_2.R(byX, 2), new ByYComparator());
        List rightPoints = w_2.Q(w_2.S(byX, 2), new ByYTieComparator());
        return new v4.d_2[]{(v4.d_2) leftPoints.get(0), (v4.d_2) rightPoints.get(0), (v4.d_2) rightPoints.get(1), (v4.d_2) leftPoints.get(1)};
    }

    /**
     * Returns empty text with score 0.0 when the output yields no frames.
     */
    public final RecResult decodeRecOutput(Object obj) {
        List frames;
        if (obj instanceof Object[]) {
            Object first = F3.l_2.u((Object[]) obj);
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
                frames = F3.o_2.g();
            }
        } else {
            frames = F3.o_2.g();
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
            ArrayList arrayList3 = new ArrayList(p_2.p(arrayList2, 10));
            Iterator it = arrayList2.iterator();
            while (it.hasNext()) {
                arrayList3.add(Double.valueOf(((Number) it.next()).floatValue()));
            }
            score = w_2.w(arrayList3);
        }
        String string = sb.toString();
        n_2.d(string, "toString(...)");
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
        int dstHeight = Math.max(V3.b_2.b(i2 / 32.0f) * 32, 32);
        int dstWidth = Math.max(V3.b_2.b(i / 32.0f) * 32, 32);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        n_2.d(scaled, "createScaledBitmap(...)");
        int plane = dstWidth * dstHeight;
        int[] pixels = new int[plane];
        // getPixels yields packed ARGB ints. The alpha byte is never read.
        scaled.getPixels(pixels, 0, dstWidth, 0, 0, dstWidth, dstHeight);
        scaled.recycle();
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
        int scaledWidth = X3.e_2.c(Math.min((int) (float) Math.ceil(targetHeight * ratio), maxWidth), 1);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, 48, true);
        n_2.d(scaled, "createScaledBitmap(...)");
        int[] pixels = new int[scaledWidth * 48];
        scaled.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, 48);
        scaled.recycle();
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
            return F3.o_2.g();
        }
        Mat mat = new Mat(mapHeight, mapWidth, v4.a_2.u);
        mat.l(0, 0, probMap);
        Mat mat2 = new Mat();
        Imgproc.g(mat, mat2, 0.20000000298023224d, 255.0d, 0);
        mat2.d(mat2, v4.a_2.a);
        ArrayList arrayList = new ArrayList();
        Mat mat3 = new Mat();
        Imgproc.d(mat2, arrayList, mat3, 1, 2);
        // Factors from map to bitmap coordinates. Example: a 1080-wide bitmap on a 1088-wide map
        // gives about 0.993.
        double d = (double) imageWidth / mapWidth;
        double d2 = (double) imageHeight / mapHeight;
        ArrayList arrayList2 = new ArrayList();
        for (v4.c_2 contour : (List<v4.c_2>) w_2.R(arrayList, 1000)) {
            v4.d_2[] contourPoints = contour.w();
            v4.d_2[] box = minAreaBox(new v4.b_2((v4.d_2[]) Arrays.copyOf(contourPoints, contourPoints.length)));
            if (box != null) {
                // Filters apply in this order: shorter side under 3 map pixels, then score under
                // 0.4, then shorter side under 5 after expanding by 1.4.
                if (!(Math.min(distance(box[0], box[1]), distance(box[0], box[3])) < 3.0d)) {
                    double score = boxScore(mat, box);
                    if (!(score < 0.4d)) {
                        v4.d_2[] expanded = expandPolygon(box, 1.4f);
                        v4.d_2[] expandedBox = minAreaBox(new v4.b_2((v4.d_2[]) Arrays.copyOf(expanded, expanded.length)));
                        if (expandedBox != null && !(Math.min(distance(expandedBox[0], expandedBox[1]), distance(expandedBox[0], expandedBox[3])) < 5.0d)) {
                            ArrayList arrayList3 = new ArrayList(expandedBox.length);
                            for (v4.d_2 point : expandedBox) {
                                // Scaling comes last, so the 3 and 5 pixel limits are in map
                                // pixels.
                                arrayList3.add(new v4.d_2(point.a * d, point.b * d2));
                            }
                            arrayList2.add(new TextBox((v4.d_2[]) arrayList3.toArray(new v4.d_2[0]), score));
                        }
                    }
                }
            }
        }
        // The native Mats and every contour are released once all boxes are built.
        mat.n();
        mat2.n();
        mat3.n();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ((v4.c_2) it.next()).n();
        }
        return w_2.R(arrayList2, 32);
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
                OrtSession.Result result = this.detSession.run(F_2.e(o_2.a(this.detInputName, tensor)), this.detOutputNames);
                try {
                    Object value = result.get(0).getValue();
                    n_2.d(value, "getValue(...)");
                    boxes = postProcessDet(toFloatArray(value), detInput.getWidth(), detInput.getHeight(), bitmap.getWidth(), bitmap.getHeight());
                } catch (Throwable th) {
                    Q3.a_2.a(result, th);
                    throw th;
                }
                Q3.a_2.a(result, null);
            } catch (Throwable th) {
                Q3.a_2.a(tensor, th);
                throw th;
            }
            Q3.a_2.a(tensor, null);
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
            ArrayList arrayList = new ArrayList(p_2.p(list, 10));
            Iterator<Bitmap> it = list.iterator();
            while (it.hasNext()) {
                RecInput recInput = preprocessRec(it.next());
                OnnxTensor tensor = OnnxTensor.createTensor(this.environment, FloatBuffer.wrap(recInput.getValues()), new long[]{1, 3, 48, recInput.getWidth()});
                RecResult recResult;
                try {
                    OrtSession.Result result = this.recSession.run(F_2.e(o_2.a(this.recInputName, tensor)), this.recOutputNames);
                    try {
                        Object value = result.get(0).getValue();
                        n_2.d(value, "getValue(...)");
                        recResult = decodeRecOutput(value);
                    } catch (Throwable th) {
                        Q3.a_2.a(result, th);
                        throw th;
                    }
                    Q3.a_2.a(result, null);
                } catch (Throwable th) {
                    Q3.a_2.a(tensor, th);
                    throw th;
                }
                Q3.a_2.a(tensor, null);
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
        List sorted = w_2.W(w_2.Q(list, new ThenByComparator(new ByMinYComparator())));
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
        String string = a4.y_2.d0(str).toString();
        if (string.length() >= 2 && A_2.g0(string) == '\'' && A_2.h0(string) == '\'') {
            String strSubstring = string.substring(1, string.length() - 1);
            n_2.d(strSubstring, "substring(...)");
            return a4.w_2.r(strSubstring, "''", "'", false, 4, null);
        }
        if (string.length() >= 2 && A_2.g0(string) == '\"' && A_2.h0(string) == '\"') {
            String strSubstring2 = string.substring(1, string.length() - 1);
            n_2.d(strSubstring2, "substring(...)");
            return strSubstring2;
        }
        return n_2.a(string, "\\") ? "\\" : string;
    }

    public static final CharSequence numberPartText(Result part) {
        n_2.e(part, "it");
        return part.getText();
    }

    public static final CharSequence textPartText(Result part) {
        n_2.e(part, "it");
        return part.getText();
    }

    /**
     * value stays null when rawText has no run of digits. score is 0.0 when no line was read.
     */
    public final NumberResult recognizeNumber(Bitmap bitmap) throws IOException {
        n_2.e(bitmap, "bitmap");
        List<Result> results = recognizeLines(bitmap);
        l_2 toText = part -> numberPartText((Result) part);
        Integer value = null;
        String rawText = w_2.J(results, "", null, null, 0, null, toText, 30, null);
        a4.h_2 match = k_2.b(new k_2("\\d+"), rawText, 0, 2, null);
        if (match != null) {
            String digits = match.getValue();
            if (digits != null) {
                String leading = A_2.i0(digits, 4);
                if (leading != null) {
                    value = v_2.j(leading);
                }
            }
        }
        double score;
        if (results.isEmpty()) {
            score = 0.0;
        } else {
            ArrayList scores = new ArrayList(p_2.p(results, 10));
            Iterator it = results.iterator();
            while (it.hasNext()) {
                scores.add(((Result) it.next()).getScore());
            }
            score = w_2.w(scores);
        }
        return new NumberResult(value, rawText, score, results);
    }

    public final TextResult recognizeText(Bitmap bitmap) throws IOException {
        n_2.e(bitmap, "bitmap");
        List<Result> results = recognizeLines(bitmap);
        String text = a4.y_2.d0(w_2.J(results, "", null, null, 0, null, part -> textPartText((Result) part), 30, null)).toString();
        double score;
        if (results.isEmpty()) {
            score = 0.0;
        } else {
            ArrayList scores = new ArrayList(p_2.p(results, 10));
            Iterator it = results.iterator();
            while (it.hasNext()) {
                scores.add(((Result) it.next()).getScore());
            }
            score = w_2.w(scores);
        }
        return new TextResult(text, score);
    }

    /**
     * Lines come in the order set by sortBoxes. Boxes that yield no crop are dropped.
     */
    public final List<Result> recognizeLines(Bitmap bitmap) throws IOException {
        n_2.e(bitmap, "bitmap");
        List<TextBox> boxes = detect(bitmap);
        if (boxes.isEmpty()) {
            return F3.o_2.g();
        }
        ArrayList arrayList = new ArrayList();
        for (Object obj : sortBoxes(boxes)) {
            TextBox textBox = (TextBox) obj;
            Bitmap crop = cropBox(bitmap, textBox);
            // Each crop stays paired with its box so that results can be matched back by index.
            j_2 pair = crop != null ? o_2.a(textBox, crop) : null;
            if (pair != null) {
                arrayList.add(pair);
            }
        }
        if (arrayList.isEmpty()) {
            return F3.o_2.g();
        }
        ArrayList arrayList2 = new ArrayList(p_2.p(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add((Bitmap) ((j_2) it.next()).d());
        }
        List<RecResult> recResults = recognizeBatch(arrayList2);
        Iterator it2 = arrayList.iterator();
        // Crops are recycled right after recognition, so nothing downstream may keep them.
        while (it2.hasNext()) {
            ((Bitmap) ((j_2) it2.next()).d()).recycle();
        }
        ArrayList arrayList3 = new ArrayList();
        int index = 0;
        for (RecResult recResult : recResults) {
            // recResults follows the order of arrayList, so the same index finds the box for each
            // result.
            TextBox textBox2 = (TextBox) ((j_2) arrayList.get(index)).c();
            Result result = a4.y_2.F(recResult.getText()) ? null : new Result(recResult.getText(), recResult.getScore(), textBox2);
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
    public void close() {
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
                    System.loadLibrary("opencv_java4");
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
        public final v4.d_2[] points;
        public final double score;

        public TextBox(v4.d_2[] points, double d) {
            n_2.e(points, "points");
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
            return n_2.a(this.points, textBox.points) && Double.compare(this.score, textBox.score) == 0;
        }

        public final v4.d_2[] getPoints() {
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
            double min = this.points[0].a;
            int lastIndex = F3.l_2.x(this.points);
            for (int i = 1; i <= lastIndex; i++) {
                min = Math.min(min, this.points[i].a);
            }
            return V3.b_2.a(min);
        }

        /**
         * Throws NoSuchElementException when points is empty.
         */
        public final int minY() {
            v4.d_2[] pointArray = this.points;
            if (pointArray.length == 0) {
                throw new NoSuchElementException();
            }
            double min = pointArray[0].b;
            int lastIndex = F3.l_2.x(pointArray);
            for (int i = 1; i <= lastIndex; i++) {
                min = Math.min(min, this.points[i].b);
            }
            return V3.b_2.a(min);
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
            n_2.e(str, "text");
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
            return n_2.a(this.text, recResult.text) && Double.compare(this.score, recResult.score) == 0;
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
            n_2.e(str, "rawText");
            n_2.e(list, "results");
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
            return n_2.a(this.value, numberResult.value) && n_2.a(this.rawText, numberResult.rawText) && Double.compare(this.score, numberResult.score) == 0 && n_2.a(this.results, numberResult.results);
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
            n_2.e(str, "text");
            n_2.e(textBox, "box");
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
            return n_2.a(this.text, result.text) && Double.compare(this.score, result.score) == 0 && n_2.a(this.box, result.box);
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
            n_2.e(fArr, "values");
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
            return n_2.a(this.values, detInput.values) && this.width == detInput.width && this.height == detInput.height;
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
            n_2.e(fArr, "values");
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
            return n_2.a(this.values, recInput.values) && this.width == recInput.width;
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
            n_2.e(str, "text");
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
            return n_2.a(this.text, textResult.text) && Double.compare(this.score, textResult.score) == 0;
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
