/*
 * Defines the checked error the native engine can raise, with two variants that each carry a
 * message string, and an ErrorHandler that turns an error buffer returned by a native call into
 * the matching variant through FfiConverterTypeEngineError.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Engine 错误类型
 */
public abstract class EngineException extends Exception {

    /**
     * 模型初始化失败
     */
    public static final class ModelInit extends EngineException {
        private final String msg;

        public ModelInit(String msg) {
            super();
            Intrinsics.checkNotNullParameter(msg, "msg");
            this.msg = msg;
        }

        public final String getMsg() {
            return msg;
        }

        @Override
        public String getMessage() {
            // The text is prefixed with "msg=", so a ModelInit built with "bad path" reports
            // "msg=bad path".
            return "msg=" + msg;
        }
    }

    /**
     * 帧处理失败
     */
    public static final class Frame extends EngineException {
        private final String msg;

        public Frame(String msg) {
            super();
            Intrinsics.checkNotNullParameter(msg, "msg");
            this.msg = msg;
        }

        public final String getMsg() {
            return msg;
        }

        @Override
        public String getMessage() {
            return "msg=" + msg;
        }
    }

    // 错误处理器
    public static final ErrorHandler ErrorHandler = new ErrorHandler(null);

    // Kotlin 生成的带标记参数的构造器
    public EngineException(DefaultConstructorMarker marker) {
        // Delegates to the private constructor; the marker argument is ignored.
        this();
    }

    private EngineException() {
        super();
    }

    public static final class ErrorHandler implements UniffiRustCallStatusErrorHandler<EngineException> {
        // Kotlin 生成的带标记参数的构造器
        public ErrorHandler(DefaultConstructorMarker marker) {
            this();
        }

        private ErrorHandler() {}

        @Override
        public EngineException lift(RustBuffer.ByValue errorBuf) {
            Intrinsics.checkNotNullParameter(errorBuf, "error_buf");
            // The variant returned is chosen by the tag stored in errorBuf, not by this handler.
            return FfiConverterTypeEngineError.INSTANCE.lift(errorBuf);
        }
    }
}
