/*
 * Declares an empty abstract class with no fields or methods.
 */
package uniffi.yys_mobile;

public abstract class UniffiPlaceholderC {
}
