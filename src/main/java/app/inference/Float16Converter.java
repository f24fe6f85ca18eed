/*
 * Converts between 32-bit floats and IEEE half-precision bit patterns held in shorts, and turns
 * model output of several array and list shapes into a float array. floatToHalf rebiases the
 * exponent by 112 and rounds away 13 mantissa bits. fp16ToFloat reverses this and normalizes half
 * subnormals. toFloatArray uses fp16ToFloat for short arrays.
 */
package app.inference;

import kotlin.ranges.RangesKt;

import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;

public final class Float16Converter {

    public static final Float16Converter INSTANCE = new Float16Converter();

    /**
     * The buffer is backed by the given array, so a write through either one is visible in both.
     */
    public final ShortBuffer wrap(short[] values) {
        return ShortBuffer.wrap(values);
    }

    /** Float(FP32) -> Half(FP16 bits) */
    public final short floatToHalf(float f) {
        int bits = Float.floatToIntBits(f);

        int sign = (bits >>> 16) & 0x8000;
        int exponent = (bits >>> 23) & 0xFF;
        // Float bias 127 minus half bias 15 is 112, so this is already the half's biased exponent;
        // values from 1 to 30 are the normal half range.
        int halfExponent = exponent - 112;
        int mantissa = bits & 0x7FFFFF;
        int result;

        if (halfExponent > 0) {
            if (halfExponent < 31) {
                // round to nearest
                mantissa += (1 << 12);
                // Adding half of the unit of the 13 dropped bits rounds ties upward in magnitude
                // rather than to even.
                if ((mantissa & 0x800000) != 0) {
                    // rounding carried into the exponent
                    halfExponent = exponent - 111;
                    // For example, 65520f has half exponent 30 and mantissa 0x7FF000. Rounding
                    // carries to 0x800000, the exponent becomes 31, and the result is infinity
                    // 0x7C00.
                    if (halfExponent >= 31) {
                        result = sign | 0x7C00;
                    } else {
                        // After the carry only overflow bits remain, so the half mantissa is zero
                        // and the exponent is one higher.
                        mantissa = 0;
                        result = sign | (halfExponent << 10) | (mantissa >> 13);
                    }
                } else {
                    // For example, 1.0f has exponent 127, half exponent 15 and mantissa 0, which
                    // gives 0x3C00.
                    result = sign | (halfExponent << 10) | (mantissa >> 13);
                }
            } else if (mantissa != 0) {
                // exponent beyond the half range with a non-zero mantissa keeps a non-zero mantissa
                result = sign | 0x7C00 | RangesKt.coerceAtLeast(mantissa >> 13, 1);
            } else {
                // Float infinities, and too-large values whose mantissa is zero, become a signed
                // half infinity.
                result = sign | 0x7C00;
            }
        } else {
            if (halfExponent < -10) {
                // Magnitudes below 2^-25, float subnormals included, become zero with the sign
                // kept, so -0 stays -0.
                return (short) sign;
            }
            // subnormal half: shift in the implicit leading bit and round
            int withLeadingBit = mantissa | 0x800000;
            // For example, 2^-24 has half exponent -9. 0x800000 shifted right by 10 is 0x2000;
            // adding 0x1000 and shifting right by 13 gives 1, the smallest half subnormal.
            result = sign | (((withLeadingBit >> (1 - halfExponent)) + (1 << 12)) >> 13);
        }

        return (short) result;
    }

    /** Half(FP16 bits) -> Float(FP32) */
    public final float fp16ToFloat(short s) {
        int h = s & 0xFFFF;

        int sign = (h & 0x8000) << 16;
        int exponent = (h >>> 10) & 0x1F;
        int mantissa = h & 0x03FF;

        int result;
        // An all-ones exponent means infinity or NaN; moving the mantissa into the float's top
        // bits keeps a NaN nonzero.
        if (exponent == 0x1F) {
            result = sign | 0x7F800000 | (mantissa << 13);
        } else if (exponent == 0x00) {
            if (mantissa == 0) {
                result = sign;
            } else {
                // The loop runs at most 10 times, since the mantissa is nonzero and under 0x400;
                // each shift lowers the exponent to compensate.
                while ((mantissa & 0x0400) == 0) {
                    mantissa = mantissa << 1;
                    exponent--;
                }

                mantissa = mantissa & 0x03FF;

                // 0x71 is 113. With mantissa 1 the loop runs ten times and the exponent becomes
                // -10, so -10 + 113 = 103 gives 2^-24.
                result = sign | ((exponent + 0x71) << 23) | (mantissa << 13);
            }
        } else {
            // A normal half only needs its exponent rebiased by 112 and its mantissa widened by 13
            // zero bits.
            result = sign | ((exponent + 112) << 23) | (mantissa << 13);
        }

        return Float.intBitsToFloat(result);
    }

    public final float[] toFloatArray(Object value) {
        if (value instanceof float[]) {
            // The same array is returned, not a copy.
            return (float[]) value;
        }

        // Short arrays are treated as half-precision bit patterns.
        if (value instanceof short[]) {
            short[] halves = (short[]) value;
            float[] floats = new float[halves.length];
            for (int i = 0; i < halves.length; i++) {
                floats[i] = INSTANCE.fp16ToFloat(halves[i]);
            }
            return floats;
        }

        // Boxed arrays such as Double[] go through the list path; primitive int or double arrays
        // are not Object[] and fall through to null.
        if (value instanceof Object[]) {
            return toFloatArray(Arrays.asList((Object[]) value));
        }

        // A list of numbers, as an Object array arrives above, gives its floats in order.
        if (value instanceof List) {
            List<?> items = (List<?>) value;
            float[] floats = new float[items.size()];
            for (int i = 0; i < floats.length; i++) {
                if (!(items.get(i) instanceof Number)) {
                    // A single non-number element, null included, makes the whole result null.
                    return null;
                }
                floats[i] = ((Number) items.get(i)).floatValue();
            }
            return floats;
        }

        // Null and every other type give null.
        return null;
    }
}
