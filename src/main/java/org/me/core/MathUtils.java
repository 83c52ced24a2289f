package org.me.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers.
 */
public class MathUtils {
	/**
	 * Rounds half up to the given count of decimal places, e.g. 0.215 with 2 gives 0.22. NaN and
	 * infinite values come back unchanged.
	 */
	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value)) return value;
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
}
