/*
 * Classifies a screenshot into one of thirteen fixed labels with an ONNX model loaded through
 * EncryptedModelLoader. The constructor opens one session and caches its first input name and
 * every output name. classify then turns the bitmap into a 64×64 half-float planar tensor via
 * preprocess, runs the session and passes the first output's scores to classifyScores, which picks
 * the highest one. The tensor and the run result are closed on every exit from classify, while the
 * session stays open until close, so one instance can serve many frames.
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
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class BattleStateClassifier implements AutoCloseable {
  public final OrtEnvironment ortEnvironment;
  public final OrtSession session;
  public final String inputName;
  public final Set<String> outputNames;
  /**
   * Maps the winning score index to its label. Keys run 0 to 12, so a score array longer than
   * thirteen can produce an index with no entry, which classifyScores reports as "unknown".
   */
  public final Map<Integer, String> classLabels = MapsKt.mapOf(
      kotlin.TuplesKt.to(0, "ban"),
      kotlin.TuplesKt.to(1, "cheer"),
      kotlin.TuplesKt.to(2, "other"),
      kotlin.TuplesKt.to(3, "pick"),
      kotlin.TuplesKt.to(4, "r1"),
      kotlin.TuplesKt.to(5, "r2"),
      kotlin.TuplesKt.to(6, "r3"),
      kotlin.TuplesKt.to(7, "r4"),
      kotlin.TuplesKt.to(8, "r5"),
      kotlin.TuplesKt.to(9, "r6"),
      kotlin.TuplesKt.to(10, "start"),
      kotlin.TuplesKt.to(11, "wait_for_ban"),
      kotlin.TuplesKt.to(12, "wait_for_pick")
  );

  public BattleStateClassifier(Context context) throws IOException, GeneralSecurityException, OrtException {
    Intrinsics.checkNotNullParameter(context, "context");
    OrtEnvironment environment = OrtEnvironment.getEnvironment();
    Intrinsics.checkNotNullExpressionValue(environment, "getEnvironment(...)");
    ortEnvironment = environment;
    // The environment is assigned first because the session is built on it; the model bytes come
    // from EncryptedModelLoader before the factory sees them.
    session = OnnxSessionFactory.INSTANCE.createSession(
        ortEnvironment,
        EncryptedModelLoader.INSTANCE.loadEncryptedAsset(context, "models/yolo_cls_fp16.onnx"),
        "yolo_cls_fp16"
    );
    Set<String> inputNames = session.getInputNames();
    Intrinsics.checkNotNullExpressionValue(inputNames, "getInputNames(...)");
    // Only the first declared input is fed; first throws if the model declares no inputs.
    String firstInput = CollectionsKt.first(inputNames);
    Intrinsics.checkNotNullExpressionValue(firstInput, "first(...)");
    inputName = firstInput;
    Set<String> outputs = session.getOutputNames();
    Intrinsics.checkNotNullExpressionValue(outputs, "getOutputNames(...)");
    outputNames = outputs;
  }

  /**
   * Any failure inside, including checked ONNX Runtime errors, is rethrown unchanged through
   * sneakyThrow even though only IOException is declared.
   */
  public final StateClassification classify(Bitmap bitmap) throws IOException {
    try {
      Intrinsics.checkNotNullParameter(bitmap, "bitmap");
      short[] inputData = preprocess(bitmap);
      // The shape {1, 3, 64, 64} is one image of three 64×64 channel planes and must match the 3 ×
      // 4096 = 12288 halves that preprocess returns.
      OnnxTensor inputTensor = OnnxTensor.createTensor(
          ortEnvironment,
          Float16Converter.INSTANCE.wrap(inputData),
          new long[] {1, 3, 64, 64},
          OnnxJavaType.FLOAT16
      );
      Throwable tensorFailure = null;
      try {
        OrtSession.Result result = session.run(MapsKt.mapOf(kotlin.TuplesKt.to(inputName, inputTensor)), outputNames);
        Throwable resultFailure = null;
        try {
          OnnxValue output = result.get(0);
          float[] scores = Float16Converter.INSTANCE.toFloatArray(output.getValue());
          // A null conversion becomes an empty array, so the caller gets classId -1, label
          // "unknown" and confidence 0 instead of an exception.
          if (scores == null) {
            scores = new float[0];
          }
          return classifyScores(scores);
        } catch (Throwable t) {
          resultFailure = t;
          throw t;
        } finally {
          // closeFinally closes the result; if the body already failed, an error from close is
          // added as suppressed rather than replacing the original.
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
   * Takes the arg-max of the raw scores, with no softmax applied. Because the comparison is
   * strictly greater-than, the lowest index wins ties: scores [0.2, 0.7, 0.7] give class 1,
   * "cheer", confidence 0.7.
   */
  public final StateClassification classifyScores(float[] scores) {
    if (scores.length == 0) {
      return new StateClassification(-1, "unknown", 0f);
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
    String label = classLabels.get(bestClass);
    if (label == null) {
      label = "unknown";
    }
    return new StateClassification(bestClass, label, bestConfidence);
  }

  // Packs the pixels as planar RGB (one channel after another) half floats.
  public final short[] preprocess(Bitmap bitmap) {
    // Filtered scaling to exactly 64×64 keeps the 4096-entry pixel buffer valid for any source
    // size.
    Bitmap resized = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
    Intrinsics.checkNotNullExpressionValue(resized, "createScaledBitmap(...)");
    int[] pixels = new int[4096];
    resized.getPixels(pixels, 0, 64, 0, 0, 64, 64);
    // Android returns the same instance when no scaling is needed, so only a new copy is recycled
    // and the caller's bitmap stays usable.
    if (resized != bitmap) {
      resized.recycle();
    }
    int channelSize = 64 * 64;
    short[] floatData = new short[3 * channelSize];
    for (int y = 0; y < 64; y++) {
      for (int x = 0; x < 64; x++) {
        // For pixel x=3, y=2, idx is 131, so red goes to 131, green to 4096 + 131 = 4227 and blue
        // to 8192 + 131 = 8323.
        int idx = y * 64 + x;
        int pixel = pixels[idx];
        // getPixels yields packed ARGB ints. Alpha is dropped and each channel is scaled from
        // 0–255 to 0.0–1.0, so 0xFF gives 1.0 and 0x80 about 0.502.
        float r = ((pixel >> 16) & 0xFF) / 255f;
        float g = ((pixel >> 8) & 0xFF) / 255f;
        float b = (pixel & 0xFF) / 255f;
        floatData[idx] = Float16Converter.INSTANCE.floatToHalf(r);
        floatData[channelSize + idx] = Float16Converter.INSTANCE.floatToHalf(g);
        floatData[2 * channelSize + idx] = Float16Converter.INSTANCE.floatToHalf(b);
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
   * Immutable result of one classification. Equality compares confidence with Float.compare, so
   * two NaN confidences are equal while 0.0 and -0.0 differ.
   */
  public static final class StateClassification {
    public final int classId;
    public final String label;
    public final float confidence;

    public StateClassification(int classId, String label, float confidence) {
      Intrinsics.checkNotNullParameter(label, "label");
      this.classId = classId;
      this.label = label;
      this.confidence = confidence;
    }

    public final int getClassId() {
      return classId;
    }

    public final float getConfidence() {
      return confidence;
    }

    public final String getLabel() {
      return label;
    }

    @Override
    public String toString() {
      return "Classification(classId=" + classId + ", label=" + label + ", confidence=" + confidence + ")";
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof StateClassification)) return false;
      StateClassification classification = (StateClassification) other;
      if (classId != classification.classId) return false;
      if (!Intrinsics.areEqual(label, classification.label)) return false;
      return Float.compare(confidence, classification.confidence) == 0;
    }

    @Override
    public int hashCode() {
      int result = Integer.hashCode(classId);
      result = result * 31 + label.hashCode();
      result = result * 31 + Float.hashCode(confidence);
      return result;
    }
  }
}
