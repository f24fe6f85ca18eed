/*
 * Serialises EngineException variants as a 4-byte tag, 1 for ModelInit and 2 for Frame, followed
 * by the message in FfiConverterString's length-prefixed form. EngineException.ErrorHandler uses
 * read to rebuild errors coming back from native calls, and write and allocationSize use the same
 * tag numbers and layout, so a tag change must be made in all three methods.
 */
package uniffi.yys_mobile;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ULong;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

import kotlin.Unit;

public final class FfiConverterTypeEngineError implements FfiConverterRustBuffer<EngineException> {
    private FfiConverterTypeEngineError() {}

  @Override
    public long allocationSize_I7RO_PI(EngineException value) {
            Intrinsics.checkNotNullParameter(value, "value");
            long sizeForField1, sizeForField2;
            return switch (value) {
                case EngineException.ModelInit instance -> {
                    sizeForField1 = 4L;
                    sizeForField2 = FfiConverterString.INSTANCE.allocationSize_I7RO_PI(instance.getMsg());
                    // For a message "oops" this reserves 4 + (4 + 4 × 3) = 20 bytes.
                    yield ULong.constructorImpl(sizeForField1 + sizeForField2);
                }
                case EngineException.Frame instance -> {
                    sizeForField1 = 4L;
                    sizeForField2 = FfiConverterString.INSTANCE.allocationSize_I7RO_PI(instance.getMsg());
                    yield ULong.constructorImpl(sizeForField1 + sizeForField2);
                }
                // Any other EngineException subclass has no tag, so sizing it throws
                // NoWhenBranchMatchedException.
                default -> throw new NoWhenBranchMatchedException();
            };
        }
    

@Override
    public EngineException read(ByteBuffer buf) {
            Intrinsics.checkNotNullParameter(buf, "buf");
            return switch (buf.getInt()) {
                case 1 -> new EngineException.ModelInit(
                        FfiConverterString.INSTANCE.read(buf)
                );
                case 2 -> new EngineException.Frame(
                        FfiConverterString.INSTANCE.read(buf)
                );
                // An unknown tag stops decoding with a RuntimeException, leaving the message bytes
                // after it unread.
                default -> throw new RuntimeException("invalid error enum value, something is very wrong!!");
            };
        }

        // 序列化错误为字节符
        @Override
    public void write(EngineException value, ByteBuffer buf) {
            Intrinsics.checkNotNullParameter(value, "value");
            Intrinsics.checkNotNullParameter(buf, "buf");
            switch (value) {
                case EngineException.ModelInit instance -> {
    // The tag must precede the message so read can choose the variant before reading the string.
    buf.putInt(1);
FfiConverterString.INSTANCE.write(
    instance.getMsg(), buf
);
Unit unit = Unit.INSTANCE;
}
                case EngineException.Frame instance -> {
    buf.putInt(2);
FfiConverterString.INSTANCE.write(
    instance.getMsg(), buf
);
Unit unit = Unit.INSTANCE;
}
                default -> throw new NoWhenBranchMatchedException();
            };
        }
    

    public static final FfiConverterTypeEngineError INSTANCE = new FfiConverterTypeEngineError();
}
