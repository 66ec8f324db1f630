package com.ad.core.utils.common.extension

import java.math.BigDecimal
import java.math.RoundingMode

/** This number rounded to [decimals] decimals. */
fun Double.limitToDecimals(decimals: Int): Double =
    BigDecimal.valueOf(this).setScale(decimals, RoundingMode.HALF_UP).toDouble()
