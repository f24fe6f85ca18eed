package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Orders points by x. minAreaBox sorts corners with it before splitting them into pairs.
 */
public final class ByXComparator implements Comparator<org.opencv.core.Point> {
    @Override
    public final int compare(org.opencv.core.Point first, org.opencv.core.Point second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(first.x, second.x);
    }
}
