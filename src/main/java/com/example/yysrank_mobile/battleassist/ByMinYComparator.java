/*
 * Orders text boxes by rounded top edge, minY, so boxes nearer the top of the image come first.
 */
package com.example.yysrank_mobile.battleassist;

import java.util.Comparator;

public final class ByMinYComparator implements Comparator<OcrEngine.TextBox> {
    @Override
    public final int compare(OcrEngine.TextBox first, OcrEngine.TextBox second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(first.minY(), second.minY());
    }
}
