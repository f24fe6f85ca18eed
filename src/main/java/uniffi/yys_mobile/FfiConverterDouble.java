/*
 * Converts doubles for the native boundary: lift and lower pass the value through unchanged, while
 * read and write move it as 8 bytes through a ByteBuffer, and each boxed Double overload unboxes
 * and calls its primitive twin.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterDouble implements FfiConverter<Double, Double> {
    private FfiConverterDouble() {}

    public long allocationSize_I7RO_PI(double value) {
                return 8L;
            }

  @Override
    public long allocationSize_I7RO_PI(Double value) {
                // Unboxing here means a null Double throws NullPointerException.
                return allocationSize_I7RO_PI(value.doubleValue());
            }

    public Double lift(double value) {
                return value;
            }

@Override
    public Double lift(Double value) {
                return lift(value.doubleValue());
            }

            @Override
    public Double read(ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                return Double.valueOf(buf.getDouble());
            }

    public Double lower(double value) {
                return value;
            }

@Override
    public Double lower(Double value) {
                return lower(value.doubleValue());
            }

    public RustBuffer.ByValue lowerIntoRustBuffer(double value) {
                // The primitive is boxed again here so the call reaches the interface's default
                // lowerIntoRustBuffer.
                return FfiConverter.super.lowerIntoRustBuffer(value);
            }

@Override
    public RustBuffer.ByValue lowerIntoRustBuffer(Double value) {
                return lowerIntoRustBuffer(value.doubleValue());
            }

    public void write(double value, ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                // Writes 8 bytes at the buffer's current position, matching the 8 that
                // allocationSize reports, so a buffer sized from it fits the value.
                buf.putDouble(value);
            }

            @Override
    public void write(Double value, ByteBuffer buf) {
                write(value.doubleValue(), buf);
            }
        
    public static final FfiConverterDouble INSTANCE = new FfiConverterDouble();
}
