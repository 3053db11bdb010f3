/*
 * Turns each StatisticPeriod into the server's name for it. The exhaustive when fails to compile
 * if a new period is added.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.server.model.StatisticPeriod

object StatisticPeriodAdapter {
    fun toServerName(period: StatisticPeriod): String = when(period){
        StatisticPeriod.DAY -> "Day"
        StatisticPeriod.WEEK -> "Week"
        StatisticPeriod.TWO_WEEKS -> "Two weeks"
        StatisticPeriod.ALL_TIME -> "AllTime"
    }
}
