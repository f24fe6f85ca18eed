/*
 * Bundles an event type string with an optional lineup split, an optional JSON payload and a crop
 * result, stored as passed and returned unchanged by the getters; which parts are filled depends
 * on whoever creates the event.
 */
package app.engine;

import org.json.JSONObject;

/** 识别线程产出的一条带类型结果 */
public final class RecognitionResult {
    private final String type;
    /** 阵容型 event 携带的两侧拆分快照；可空 */
    private final LineupSides lineup;
    /** 可空 */
    private final JSONObject json;
    private final CropResult crop;

    public RecognitionResult(String type, LineupSides lineup, JSONObject json, CropResult crop) {
        this.type = type;
        this.lineup = lineup;
        this.json = json;
        this.crop = crop;
    }

    public CropResult getCrop() {
        return this.crop;
    }

    public LineupSides getLineup() {
        return this.lineup;
    }

    public JSONObject getJson() {
        return this.json;
    }

    public String getType() {
        return this.type;
    }
}
