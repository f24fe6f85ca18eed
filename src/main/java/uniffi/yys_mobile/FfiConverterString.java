/*
 * Moves Java strings across the native boundary as UTF-8: lower copies the encoded bytes into a
 * newly allocated RustBuffer, lift copies them out of one and frees it, and write and read use a
 * 4-byte byte-count prefix inside a larger buffer, with toUtf8 as the shared encoder and
 * allocationSize giving a worst-case size for write.
 */
package uniffi.yys_mobile;

import kotlin.ULong;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public final class FfiConverterString implements FfiConverter<String, RustBuffer.ByValue> {
    private FfiConverterString() {}

    // 将 Java 字符串编码为 UTF-8 字节
    public final ByteBuffer toUtf8(String value) {
        try {
            Intrinsics.checkNotNullParameter(value, "value");
            CharsetEncoder encoder = Charsets.UTF_8.newEncoder();
            // Malformed input such as an unpaired surrogate makes encode throw
            // CharacterCodingException, which sneakyThrow rethrows without wrapping.
            encoder.onMalformedInput(CodingErrorAction.REPORT);
            ByteBuffer buffer = encoder.encode(CharBuffer.wrap(value));
            Intrinsics.checkNotNullExpressionValue(buffer, "run(...)");
            return buffer;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
   @Override
    public long allocationSize_I7RO_PI(String value) {
            Intrinsics.checkNotNullParameter(value, "value");
            {
                long sizeForLength = 4L;
                // Each UTF-16 char needs at most 3 UTF-8 bytes, so "héllo" (5 chars, 6 encoded
                // bytes) is budgeted 4 + 15 = 19 bytes.
                long sizeForString = ULong.constructorImpl(value.length()) * 3;
                return ULong.constructorImpl(sizeForLength + sizeForString);
            }
        }
    

@Override
    public String lift(RustBuffer.ByValue value) {
            Intrinsics.checkNotNullParameter(value, "value");
            try {
                byte[] byteArr = new byte[(int)value.len];
                ByteBuffer buffer = value.asByteBuffer();
                Intrinsics.checkNotNull(buffer);
                buffer.get(byteArr);
                return new String(byteArr, Charsets.UTF_8);
            } finally {
                // Freeing in finally releases the native buffer even if copying or decoding
                // throws, so the caller must not use value afterwards.
                RustBuffer.Companion.free$app_release(value);
            }
        }
    

@Override
    public String read(ByteBuffer buf) {
            Intrinsics.checkNotNullParameter(buf, "buf");
            int len = buf.getInt();
            byte[] byteArr = new byte[len];
            buf.get(byteArr);
            return new String(byteArr, Charsets.UTF_8);
        }

        @Override
    public RustBuffer.ByValue lower(String value) {
            Intrinsics.checkNotNullParameter(value, "value");
            {
                ByteBuffer byteBuf = toUtf8(value);
                // The RustBuffer is sized to the exact encoded byte count, not the char count.
                RustBuffer.ByValue rbuf = RustBuffer.Companion.alloc_VKZWuLQ$app_release(ULong.constructorImpl(byteBuf.limit()));
                ByteBuffer rbufBuffer = rbuf.asByteBuffer();
                Intrinsics.checkNotNull(rbufBuffer);
                rbufBuffer.put(byteBuf);
                return rbuf;
            }
        }
    

            @Override
    public void write(String value, ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(value, "value");
                Intrinsics.checkNotNullParameter(buf, "buf");
                {
                    // 和 lower() 一样
                    ByteBuffer byteBuf = toUtf8(value);
                    // The prefix is the encoded byte count, e.g. 2 for "é" though its length() is
                    // 1, which is what read expects before decoding.
                    buf.putInt(byteBuf.limit());
                    buf.put(byteBuf);
                }
            }

    // 让受检异常（如 CharacterCodingException）像 Kotlin 中一样直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op, so the original checked exception propagates
        // unchanged and the method never returns normally.
        throw (T) thrown;
    }
        
    public static final FfiConverterString INSTANCE = new FfiConverterString();
}
