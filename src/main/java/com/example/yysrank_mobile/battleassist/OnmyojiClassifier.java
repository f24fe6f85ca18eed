/*
 * Identifies two characters in one model run and turns each winning class index into a display
 * name and an optional numeric id. The constructor fixes a seven-entry class table, opens a
 * session on a model loaded through EncryptedModelLoader and caches the first input name plus
 * every output name. classifyPair stacks its two bitmaps into one 2×3×224×224 half-float batch via
 * preprocessBatch and runs the session. It then splits the first output into per-image score rows
 * with flattenOutputs and maps each row through classifyScores. Tensors and results are closed on
 * each call, while the session lives until close.
 */
package com.example.yysrank_mobile.battleassist;


import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;

import app.inference.EncryptedModelLoader;
import app.inference.Float16Converter;
import app.inference.OnnxSessionFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class OnmyojiClassifier implements AutoCloseable {
  public final Map<Integer, OnmyojiClass> classes;
  public final OrtEnvironment ortEnvironment;
  public final OrtSession session;
  public final String inputName;
  public final Set<String> outputNames;

  public OnmyojiClassifier(Context context) throws IOException, GeneralSecurityException, OrtException {
    Intrinsics.checkNotNullParameter(context, "context");
    // Keys 0 to 6 are model class indexes. Entry 5 has no id, and its name is the same text used
    // as the fallback for empty or unmapped scores, so callers see a null id for both.
    classes = MapsKt.mapOf(
        kotlin.TuplesKt.to(0, new OnmyojiClass("\u516b\u767e\u6bd4\u4e18\u5c3c", 12)),
        kotlin.TuplesKt.to(1, new OnmyojiClass("\u6e90\u535a\u96c5", 13)),
        kotlin.TuplesKt.to(2, new OnmyojiClass("\u6674\u660e", 10)),
        kotlin.TuplesKt.to(3, new OnmyojiClass("\u795e\u4e50", 11)),
        kotlin.TuplesKt.to(4, new OnmyojiClass("\u85e4\u539f\u9053\u957f", 16)),
        kotlin.TuplesKt.to(5, new OnmyojiClass("\u672a\u77e5", null)),
        kotlin.TuplesKt.to(6, new OnmyojiClass("\u6e90\u8d56\u5149", 15))
    );
    OrtEnvironment environment = OrtEnvironment.getEnvironment();
    Intrinsics.checkNotNullExpressionValue(environment, "getEnvironment(...)");
    ortEnvironment = environment;
    session = OnnxSessionFactory.INSTANCE.createSession(
        ortEnvironment,
        EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/yys_cls_fp16.onnx"),
        "yys_cls_fp16"
    );
    Set<String> inputNames = session.getInputNames();
    Intrinsics.checkNotNullExpressionValue(inputNames, "getInputNames(...)");
    // Only the first declared input is fed; first throws if the model declares none.
    String firstInput = CollectionsKt.first(inputNames);
    Intrinsics.checkNotNullExpressionValue(firstInput, "first(...)");
    inputName = firstInput;
    Set<String> outputs = session.getOutputNames();
    Intrinsics.checkNotNullExpressionValue(outputs, "getOutputNames(...)");
    outputNames = outputs;
  }

  /**
   * When flattenOutputs yields one row per image, results come back in input order, left then
   * right. Failures, including checked ONNX Runtime errors, are rethrown undeclared through
   * sneakyThrow.
   */
  public final List<OnmyojiClassification> classifyPair(Bitmap left, Bitmap right) throws IOException {
    try {
      Intrinsics.checkNotNullParameter(left, "left");
      Intrinsics.checkNotNullParameter(right, "right");
      List<Bitmap> bitmaps = CollectionsKt.listOf(new Bitmap[] {left, right});
      short[] inputData = preprocessBatch(bitmaps);
      // Shape {2, 3, 224, 224} must agree with preprocessBatch for two bitmaps: 2 × 3 × 50176 =
      // 301056 halves.
      OnnxTensor inputTensor = OnnxTensor.createTensor(
          ortEnvironment,
          Float16Converter.INSTANCE.wrap(inputData),
          new long[] {2, 3, 224, 224},
          OnnxJavaType.FLOAT16
      );
      Throwable tensorFailure = null;
      try {
        OrtSession.Result result = session.run(MapsKt.mapOf(kotlin.TuplesKt.to(inputName, inputTensor)), outputNames);
        Throwable resultFailure = null;
        try {
          OnnxValue output = result.get(0);
          List<float[]> scoreRows = flattenOutputs(output.getValue());
          // For a list, collectionSizeOrDefault returns the real size, so the capacity equals the
          // row count.
          List<OnmyojiClassification> classifications =
              new ArrayList<>(CollectionsKt.collectionSizeOrDefault(scoreRows, 10));
          for (float[] scores : scoreRows) {
            classifications.add(classifyScores(scores));
          }
          return classifications;
        } catch (Throwable t) {
          resultFailure = t;
          throw t;
        } finally {
          // closeFinally closes the result; if the body already failed, an error from close is
          // added as suppressed rather than replacing it.
          kotlin.jdk7.AutoCloseableKt.closeFinally(result, resultFailure);
        }
      } catch (Throwable t) {
        tensorFailure = t;
        throw t;
      } finally {
        kotlin.jdk7.AutoCloseableKt.closeFinally(inputTensor, tensorFailure);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void close() throws OrtException {
    session.close();
  }

  /**
   * Normalises the runtime's output value into score rows. An Object[] (one entry per batch image)
   * yields one row per element that converts, a bare float[] or short[] counts as a single row,
   * and any other type gives an empty list. Rows whose conversion returns null are skipped, so the
   * list can be shorter than the batch and classifyPair then returns fewer results.
   */
  public final List<float[]> flattenOutputs(Object output) {
    if (output instanceof Object[]) {
      List<float[]> rows = new ArrayList<>();
      for (Object row : (Object[]) output) {
        float[] values = Float16Converter.INSTANCE.toFloatArray(row);
        if (values != null) {
          rows.add(values);
        }
      }
      return rows;
    }
    if (output instanceof float[]) {
      return CollectionsKt.listOf((float[]) output);
    }
    if (output instanceof short[]) {
      float[] values = Float16Converter.INSTANCE.toFloatArray(output);
      return CollectionsKt.listOfNotNull(values);
    }
    return CollectionsKt.emptyList();
  }

  /**
   * Arg-max over raw scores, with the lowest index winning ties. For [0.1, 0.3, 0.9, 0.2], class 2
   * wins with confidence 0.9 and takes its name and id from classes. An index of 7 or more has no
   * entry and falls back to the class-5 name with a null id.
   */
  public final OnmyojiClassification classifyScores(float[] scores) {
    if (scores.length == 0) {
      return new OnmyojiClassification(-1, "\u672a\u77e5", null, 0f);
    }
    int bestClass = 0;
    float bestConfidence = scores[0];
    for (int i = 1; i < scores.length; i++) {
      float score = scores[i];
      if (score > bestConfidence) {
        bestConfidence = score;
        bestClass = i;
      }
    }
    OnmyojiClass onmyoji = classes.get(bestClass);
    if (onmyoji == null) {
      onmyoji = new OnmyojiClass("\u672a\u77e5", null);
    }
    return new OnmyojiClassification(bestClass, onmyoji.getName(), onmyoji.getId(), bestConfidence);
  }

  // Packs each image as planar RGB half floats, one image after another.
  public final short[] preprocessBatch(List<Bitmap> bitmaps) {
    int imageSize = 224 * 224;
    short[] floatData = new short[bitmaps.size() * 3 * imageSize];
    int offset = 0;
    for (Bitmap bitmap : bitmaps) {
      // offset counts images; the negative check catches int wraparound before the count is used
      // as a position.
      int index = offset++;
      if (index < 0) {
        CollectionsKt.throwIndexOverflow();
      }
      Bitmap resized = Bitmap.createScaledBitmap(bitmap, 224, 224, true);
      Intrinsics.checkNotNullExpressionValue(resized, "createScaledBitmap(...)");
      int[] pixels = new int[imageSize];
      resized.getPixels(pixels, 0, 224, 0, 0, 224, 224);
      // When the source is already 224×224, Android returns the same bitmap, which belongs to the
      // caller, so only a freshly scaled copy is recycled.
      if (resized != bitmap) {
        resized.recycle();
      }
      int baseIndex = index * 3 * imageSize;
      for (int i = 0; i < imageSize; i++) {
        int pixel = pixels[i];
        // Alpha is dropped and channels are scaled to 0.0–1.0. Pixels are walked in the row-major
        // order in which getPixels filled them with stride 224.
        float r = ((pixel >> 16) & 0xFF) / 255f;
        float g = ((pixel >> 8) & 0xFF) / 255f;
        float b = (pixel & 0xFF) / 255f;
        floatData[baseIndex + i] = Float16Converter.INSTANCE.floatToHalf(r);
        floatData[baseIndex + imageSize + i] = Float16Converter.INSTANCE.floatToHalf(g);
        floatData[baseIndex + 2 * imageSize + i] = Float16Converter.INSTANCE.floatToHalf(b);
      }
    }
    return floatData;
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Table entry pairing a display name with an optional id; a null id is equal only to another
   * null id.
   */
  public static final class OnmyojiClass {
    public final String name;
    public final Integer id;

    public OnmyojiClass(String name, Integer id) {
      Intrinsics.checkNotNullParameter(name, "name");
      this.name = name;
      this.id = id;
    }

    public final Integer getId() {
      return id;
    }

    public final String getName() {
      return name;
    }

    @Override
    public String toString() {
      return "OnmyojiClass(name=" + name + ", id=" + id + ")";
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof OnmyojiClass)) return false;
      OnmyojiClass onmyojiClass = (OnmyojiClass) other;
      if (!Intrinsics.areEqual(name, onmyojiClass.name)) return false;
      return Intrinsics.areEqual(id, onmyojiClass.id);
    }

    @Override
    public int hashCode() {
      int result = name.hashCode();
      result = result * 31 + (id == null ? 0 : id.hashCode());
      return result;
    }
  }

  /**
   * Per-image result. shishenId is copied from the matched entry's id and is null for class 5,
   * unmapped indexes and empty scores; only the empty case also sets classId to -1.
   */
  public static final class OnmyojiClassification {
    public final int classId;
    public final String label;
    public final Integer shishenId;
    public final float confidence;

    public OnmyojiClassification(int classId, String label, Integer shishenId, float confidence) {
      Intrinsics.checkNotNullParameter(label, "label");
      this.classId = classId;
      this.label = label;
      this.shishenId = shishenId;
      this.confidence = confidence;
    }

    public final float getConfidence() {
      return confidence;
    }

    public final String getLabel() {
      return label;
    }

    public final Integer getShishenId() {
      return shishenId;
    }

    @Override
    public String toString() {
      return "Classification(classId=" + classId + ", label=" + label + ", shishenId=" + shishenId + ", confidence=" + confidence + ")";
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof OnmyojiClassification)) return false;
      OnmyojiClassification classification = (OnmyojiClassification) other;
      if (classId != classification.classId) return false;
      if (!Intrinsics.areEqual(label, classification.label)) return false;
      if (!Intrinsics.areEqual(shishenId, classification.shishenId)) return false;
      return Float.compare(confidence, classification.confidence) == 0;
    }

    @Override
    public int hashCode() {
      int result = Integer.hashCode(classId);
      result = result * 31 + label.hashCode();
      result = result * 31 + (shishenId == null ? 0 : shishenId.hashCode());
      result = result * 31 + Float.hashCode(confidence);
      return result;
    }
  }
}
