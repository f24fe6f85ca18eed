/*
 * Converts the unsigned UInt type for the native boundary, where it travels as a plain 32-bit int.
 * The overrides box and unbox UInt and delegate to the mangled primitive-int methods, which do the
 * actual lifting, lowering, reading and writing of 4 bytes.
 */
package uniffi.yys_mobile;

import kotlin.UInt;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterUInt implements FfiConverter<UInt, Integer> {
    private FfiConverterUInt() {}

  @Override
    public long allocationSize_I7RO_PI(UInt value) {
                return allocationSize_j8A87jM(value.unbox());
            }

    public long allocationSize_j8A87jM(int value) {
                // The size is 4 bytes whatever the value, matching the putInt in write_qim9Vi0.
                return 4L;
            }

@Override
    public UInt lift(Integer value) {
                return UInt.box(lift_OGnWXxg(value.intValue()));
            }

    public int lift_OGnWXxg(int value) {
                return UInt.constructorImpl(value);
            }

    public int liftFromRustBuffer_OGnWXxg(RustBuffer.ByValue value) {
                return FfiConverter.super.liftFromRustBuffer(value).unbox();
            }

            @Override
    public UInt read(ByteBuffer buf) {
                return UInt.box(read_OGnWXxg(buf));
            }

    public int read_OGnWXxg(ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                return lift_OGnWXxg(buf.getInt());
            }

@Override
    public Integer lower(UInt value) {
                return lower_WZ4Q5Ns(value.unbox());
            }

    public Integer lower_WZ4Q5Ns(int value) {
                return value;
            }

    public RustBuffer.ByValue lowerIntoRustBuffer_WZ4Q5Ns(int value) {
                return FfiConverter.super.lowerIntoRustBuffer(UInt.box(value));
            }

            @Override
    public void write(UInt value, ByteBuffer buf) {
                write_qim9Vi0(value.unbox(), buf);
            }

    public void write_qim9Vi0(int value, ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                // The raw 32 bits are written as they are, so an unsigned value above 2147483647,
                // such as 4294967295, is stored as the int -1.
                buf.putInt(value);
            }
        
    public static final FfiConverterUInt INSTANCE = new FfiConverterUInt();
}
