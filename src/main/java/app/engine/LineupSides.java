/*
 * Carries a lineup event split into left, left yuhun, right and ban slot lists, an optional label,
 * two boxed scores and the raw boxes. The constructor stores each reference as given, without
 * copying or null checks, and the getters return those same objects, so a list changed through one
 * holder changes for all.
 */
package app.engine;

import java.util.List;

/**
 * 阵容型事件的两侧拆分快照：left / leftYuhun / right / ban 槽位列表、可空的 label 与两侧比分，以及原始 boxes。
 */
public final class LineupSides {
    private final List<Object> left;
    private final List<Object> leftYuhun;
    private final List<Object> right;
    private final List<Object> ban;
    /** 可空 */
    private final String label;
    /** 可空 */
    private final Integer leftScore;
    private final Integer rightScore;
    private final List<Object> boxes;

    public LineupSides(List<Object> left, List<Object> leftYuhun, List<Object> right, List<Object> ban,
                       String label, Integer leftScore, Integer rightScore, List<Object> boxes) {
        this.left = left;
        this.leftYuhun = leftYuhun;
        this.right = right;
        this.ban = ban;
        this.label = label;
        this.leftScore = leftScore;
        this.rightScore = rightScore;
        this.boxes = boxes;
    }

    public List<Object> getBan() {
        return this.ban;
    }

    public List<Object> getBoxes() {
        return this.boxes;
    }

    public List<Object> getLeft() {
        return this.left;
    }

    public List<Object> getLeftYuhun() {
        return this.leftYuhun;
    }

    /** 未识别时 null */
    public String getLabel() {
        return this.label;
    }

    public List<Object> getRight() {
        return this.right;
    }

    /** 未识别时 null */
    public Integer getLeftScore() {
        return this.leftScore;
    }

    /**
     * Boxed like leftScore; unboxing a null value into an int throws NullPointerException.
     */
    public Integer getRightScore() {
        return this.rightScore;
    }
}
