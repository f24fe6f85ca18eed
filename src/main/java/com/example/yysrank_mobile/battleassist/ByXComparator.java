package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

/**
 * Orders points by field a. minAreaBox sorts corners with it before splitting them into pairs.
 */
public final class ByXComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return H3.a_2.a(((v4.d_2) obj).a, ((v4.d_2) obj2).a);
    }
}
