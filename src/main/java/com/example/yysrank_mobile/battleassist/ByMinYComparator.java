package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Orders boxes by minY. Ties are broken by ThenByComparator when it wraps this comparator.
 */
public final class ByMinYComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((OcrEngine.TextBox) obj).minY(), ((OcrEngine.TextBox) obj2).minY());
    }
}
