package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Same ordering as ByYComparator, on field b. minAreaBox uses it on rightPoints.
 */
public final class ByYTieComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((org.opencv.core.Point) obj).y, ((org.opencv.core.Point) obj2).y);
    }
}
