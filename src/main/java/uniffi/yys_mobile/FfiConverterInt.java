/*
 * Converts ints for the native boundary: lift and lower return the value unchanged, and read and
 * write move it as 4 bytes through a ByteBuffer, with boxed Integer overloads unboxing and
 * delegating to the primitive versions.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterInt implements FfiConverter<Integer, Integer> {
    private FfiConverterInt() {}

    public long allocationSize_I7RO_PI(int value) {
                return 4L;
            }

  @Override
    public long allocationSize_I7RO_PI(Integer value) {
                // A null Integer fails on unboxing with NullPointerException before any size is
                // computed.
                return allocationSize_I7RO_PI(value.intValue());
            }

    public Integer lift(int value) {
                return value;
            }

@Override
    public Integer lift(Integer value) {
                return lift(value.intValue());
            }

            @Override
    public Integer read(ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                // Consumes 4 bytes, the same count allocationSize reports and write emits, so a
                // write followed by a read returns the value unchanged.
                return Integer.valueOf(buf.getInt());
            }

    public Integer lower(int value) {
                return value;
            }

@Override
    public Integer lower(Integer value) {
                return lower(value.intValue());
            }

    public RustBuffer.ByValue lowerIntoRustBuffer(int value) {
                return FfiConverter.super.lowerIntoRustBuffer(value);
            }

@Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Integer value) {
                return lowerIntoRustBuffer(value.intValue());
            }

    public void write(int value, ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                buf.putInt(value);
            }

            @Override
    public void write(Integer value, ByteBuffer buf) {
                write(value.intValue(), buf);
            }
        
    public static final FfiConverterInt INSTANCE = new FfiConverterInt();
}
