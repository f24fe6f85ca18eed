package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Orders points by field a. minAreaBox sorts corners with it before splitting them into pairs.
 */
public final class ByXComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((org.opencv.core.Point) obj).x, ((org.opencv.core.Point) obj2).x);
    }
}
