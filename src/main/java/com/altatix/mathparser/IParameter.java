package com.altatix.mathparser;

/**
 * One argument handed to an {@link IFunction}.
 */
public interface IParameter {
	double getValue();
}
