/*
 * Compares text boxes with the wrapped primary comparator and, only on a tie, by rounded left edge
 * minX; sortBoxes wraps ByMinYComparator to sort top-down, then left-right.
 */
package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

public final class ThenByComparator implements Comparator<OcrEngine.TextBox> {
    public final Comparator<OcrEngine.TextBox> primary;

    public ThenByComparator(Comparator<OcrEngine.TextBox> comparator) {
        this.primary = comparator;
    }

    @Override
    public final int compare(OcrEngine.TextBox first, OcrEngine.TextBox second) {
        int byPrimary = this.primary.compare(first, second);
        return byPrimary != 0 ? byPrimary : kotlin.comparisons.ComparisonsKt.compareValues(first.minX(), second.minX());
    }
}
