package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Uses primary first and falls back to minX on a tie. With ByMinYComparator, boxes sort by minY,
 * then by minX.
 */
public final class ThenByComparator implements Comparator {
    public final Comparator primary;

    public ThenByComparator(Comparator comparator) {
        this.primary = comparator;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int iCompare = this.primary.compare(obj, obj2);
        return iCompare != 0 ? iCompare : kotlin.comparisons.ComparisonsKt.compareValues(((OcrEngine.TextBox) obj).minX(), ((OcrEngine.TextBox) obj2).minX());
    }
}
