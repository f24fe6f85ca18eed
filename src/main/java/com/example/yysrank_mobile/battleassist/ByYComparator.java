package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Orders points by field b. minAreaBox uses it on leftPoints.
 */
public final class ByYComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((org.opencv.core.Point) obj).y, ((org.opencv.core.Point) obj2).y);
    }
}
