/*
 * Holds a crop file path with a timestamp and label that may be null; values are stored as passed,
 * with no validation.
 */
package app.engine;

/** 裁剪结果：cropPath 必填，timestamp 与 label 可空 */
public final class CropResult {
    private final String cropPath;
    private final Long timestamp;
    private final String label;

    public CropResult(String cropPath, Long timestamp, String label) {
        this.cropPath = cropPath;
        this.timestamp = timestamp;
        this.label = label;
    }

    public String getCropPath() {
        return this.cropPath;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }
}
