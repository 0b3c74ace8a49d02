package com.altatix.mathparser;

/**
 * A function that expressions may call by the name it is registered under.
 */
public interface IFunction {
	double run(IParameter[] parameters);

	int getNumberOfParams();
}
