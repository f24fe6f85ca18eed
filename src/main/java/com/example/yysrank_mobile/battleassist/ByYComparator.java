package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Orders points by field b. minAreaBox uses it on leftPoints.
 */
public final class ByYComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return H3.a_2.a(((v4.d_2) obj).b, ((v4.d_2) obj2).b);
    }
}
