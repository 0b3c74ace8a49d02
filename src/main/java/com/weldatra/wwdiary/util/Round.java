/*
 * Gives the math parser one-argument rounding; halves round upward, so 2.5 gives 3 and -2.5 gives
 * -2.
 */
package com.weldatra.wwdiary.util;

import com.altatix.mathparser.IFunction;
import com.altatix.mathparser.IParameter;

public class Round implements IFunction {
	@Override
	public double run(IParameter[] parameters) {
		return Math.round( parameters[0].getValue() );
	}

	@Override
	public int getNumberOfParams() {
		return 1;
	}
}
