/*
 * Creates ONNX Runtime sessions from in-memory model bytes with all graph optimizations enabled.
 * createSession builds its options through createSessionOptions, creates the session, logs the
 * model name, and then closes the options.
 */
package app.inference;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.util.Log;

public final class OnnxSessionFactory {
    public static final OnnxSessionFactory INSTANCE = new OnnxSessionFactory();

    public final OrtSession.SessionOptions createSessionOptions() throws OrtException {
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        return options;
    }

    public final OrtSession createSession(OrtEnvironment env, byte[] modelBytes, String modelName) throws OrtException {
        OrtSession.SessionOptions options = createSessionOptions();

        try {
            OrtSession session = env.createSession(modelBytes, options);
            Log.i("BattleAssistOrt", modelName + " session created with CPU");
            return session;
        } finally {
            // This runs whether creation succeeds or throws, so the options are released on every
            // path; the returned session stays open and the caller must close it.
            options.close();
        }
    }
}
