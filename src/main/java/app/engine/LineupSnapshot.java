/*
 * Holds one lineup state: left, right and ban slot values, name lists, suspected wrong detections
 * and the phase string, and derives a round index and whether the left side is past it. equals and
 * hashCode cover all eight fields, so two snapshots match only when every list matches in order
 * and the phases are equal; hashCode needs every field non-null, while equals accepts nulls.
 */
package app.engine;

import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 阵容快照：两侧槽位、ban、名字列表、疑似误识别列表与当前 phase。 */
public final class LineupSnapshot {
    private final List<Integer> left;
    private final List<Integer> right;
    private final List<Integer> ban;
    private final List<String> leftNames;
    private final List<String> rightNames;
    private final List<String> banNames;
    private final List<Object> possibleWrongDetects;
    /** 当前 phase 字符串（如 r1..r6）。 */
    private final String phase;

    public LineupSnapshot(List<Integer> left, List<Integer> right, List<Integer> ban, List<String> leftNames, List<String> rightNames, List<String> banNames, List<Object> possibleWrongDetects, String phase) {
        this.left = left;
        this.right = right;
        this.ban = ban;
        this.leftNames = leftNames;
        this.rightNames = rightNames;
        this.banNames = banNames;
        this.possibleWrongDetects = possibleWrongDetects;
        this.phase = phase;
    }

    /** phase 为 r1..r6 时返回 0..5，其它 phase 返回 0。 */
    public int getRoundIndex() {
        // Only the exact phases "r1" to "r6" match, giving 0 to 5 (for example "r3" gives 2);
        // "r7", "R1" or "final" give 0, and a null phase throws NullPointerException from matcher.
        Matcher phaseMatch = Pattern.compile("^r([1-6])$").matcher(this.phase);
        if (!phaseMatch.find()) return 0;
        return Integer.parseInt(phaseMatch.group(1)) - 1;
    }

    public List<Integer> getLeft() {
        return this.left;
    }

    public List<Integer> getRight() {
        return this.right;
    }

    public List<Integer> getBan() {
        return this.ban;
    }

    public String getPhase() {
        return this.phase;
    }

    public List<String> getLeftNames() {
        return this.leftNames;
    }

    public List<String> getBanNames() {
        return this.banNames;
    }

    public List<String> getRightNames() {
        return this.rightNames;
    }

    /** 己方最后一个正值槽位的数量是否超过敌方对应数量与回合索引中的较大者。 */
    public boolean hasPassedRound() {
        // Walks left from its end and stops at the first element above 0; after previous(),
        // nextIndex() is that element's index. Example: left = [3, 2, 0, 0] skips two zeros and
        // stops at index 1, so leftAmount = 2; an empty or all-zero list gives -1 and leftAmount
        // 0. Elements must be Numbers or the cast throws.
        int leftLast = -1;
        ListIterator iterator = this.left.listIterator(this.left.size());
        while (true) {
            if (!iterator.hasPrevious()) {
                break;
            }
            if (((Number) iterator.previous()).intValue() > 0) {
                leftLast = iterator.nextIndex();
                break;
            }
        }
        int leftAmount = leftLast + 1;
        ListIterator it = this.right.listIterator(this.right.size());
        int rightEnd = -1;
        while (true) {
            if (!it.hasPrevious()) {
                break;
            }
            if (((Number) it.previous()).intValue() > 0) {
                rightEnd = it.nextIndex();
                break;
            }
        }
        int base = rightEnd + 1;
        // Example with leftAmount 2 and right = [1, 0, 0], so base is 1: phase "r2" gives max(1,
        // 1) = 1 and the result is true; phase "r3" gives max(1, 2) = 2 and the result is false.
        return leftAmount > Math.max(base, getRoundIndex());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LineupSnapshot)) {
            return false;
        }
        LineupSnapshot snapshot = (LineupSnapshot) other;
        return Objects.equals(this.left, snapshot.left)
                && Objects.equals(this.right, snapshot.right)
                && Objects.equals(this.ban, snapshot.ban)
                && Objects.equals(this.leftNames, snapshot.leftNames)
                && Objects.equals(this.rightNames, snapshot.rightNames)
                && Objects.equals(this.banNames, snapshot.banNames)
                && Objects.equals(this.possibleWrongDetects, snapshot.possibleWrongDetects)
                && Objects.equals(this.phase, snapshot.phase);
    }

    @Override
    public int hashCode() {
        return ((((((this.left.hashCode() * 31 + this.right.hashCode()) * 31 + this.ban.hashCode()) * 31
                + this.leftNames.hashCode()) * 31 + this.rightNames.hashCode()) * 31 + this.banNames.hashCode()) * 31
                + this.possibleWrongDetects.hashCode()) * 31 + this.phase.hashCode();
    }

    @Override
    public String toString() {
        return "LineupSnapshot(left=" + this.left + ", right=" + this.right + ", ban=" + this.ban + ", leftNames=" + this.leftNames + ", rightNames=" + this.rightNames + ", banNames=" + this.banNames + ", possibleWrongDetects=" + this.possibleWrongDetects + ", phase=" + this.phase + ")";
    }
}
