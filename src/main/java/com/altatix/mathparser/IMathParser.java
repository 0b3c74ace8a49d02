package com.altatix.mathparser;

/**
 * Evaluates an expression of numbers, variables, + - * /, parentheses and registered functions.
 * Variables may be set before or after the expression.
 */
public interface IMathParser {
	String getExpression();

	void setExpression(String expression);

	void setVariable(String name, double value);

	void deleteAllVars();

	boolean isFunction(String name);

	void createFunc(String name, IFunction function);

	/**
	 * Throws IllegalArgumentException on bad syntax or a variable that was never set.
	 */
	double evaluate();
}
