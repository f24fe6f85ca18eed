package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Orders points by y. minAreaBox uses it on leftPoints and rightPoints.
 */
public final class ByYComparator implements Comparator<org.opencv.core.Point> {
    @Override
    public final int compare(org.opencv.core.Point first, org.opencv.core.Point second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(first.y, second.y);
    }
}
