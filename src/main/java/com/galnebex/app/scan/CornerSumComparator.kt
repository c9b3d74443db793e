/*
 * Orders float arrays by the sum of elements 0 and 1, ascending.
 */
package com.galnebex.app.scan

import kotlin.comparisons.compareValues

class CornerSumComparator : Comparator<FloatArray> {
    override fun compare(a: FloatArray, b: FloatArray): Int {
        return compareValues(a[0] + a[1], b[0] + b[1])
    }
}
