/*
 * Picks a localized duration string by reducing each time unit to zero, one or more, packing the
 * states two bits apiece, and ranking that code through a lazy table.
 */
package com.zalvono.DSfile.util

import com.zalvono.DSfile.app.App
import kotlin.math.pow

class TimeUnitHelper(val timeUnitMaxLimit: Int) {

    /**
     * Ranks every base-3 sequence of timeUnitMaxLimit digits, packed two bits per digit, except
     * all zeros; m units land on ranks 0 to 3^m-2.
     */
    val permBitsTableMap: Map<Int, Int> by lazy {
        var bits = listOf(0, 1, 2)
        for (i in 0 until timeUnitMaxLimit - 1) {
            val res = arrayListOf<Int>()
            for (j in bits) {
                for (k in 0..2) {
                    res.add((j shl 2) + k)
                }
            }
            bits = res
        }
        // filter out (0, 0, 0, 0.....)
        bits.drop(1).mapIndexed { index, i -> i to index }.toMap()
    }

    fun getTimeUnitStringByPerm(timeUnitAscendingResList: List<Int>, vararg descendingTimeUnits: Long): String {
        if (descendingTimeUnits.size <= timeUnitMaxLimit && 3.0.pow(descendingTimeUnits.size).toInt() - 1 == timeUnitAscendingResList.size) {
            var result = 0
            descendingTimeUnits.forEach {
                // Example: units (5, 0) give states 2 then 0, code 8, rank 5; only 5 is passed as
                // a format argument.
                result = (result shl 2) + when (it) {
                    0L -> 0
                    1L -> 1
                    else -> 2
                }
            }
            permBitsTableMap[result]?.let {
                return App.getContext().getString(
                        timeUnitAscendingResList[it],
                        *descendingTimeUnits.filter { time -> time != 0L }.toTypedArray())
            }
        }
        return ""
    }
}
