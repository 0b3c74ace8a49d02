/*
 * Adapts the exp4j library to IMathParser. The parser only records the expression, the variable
 * values and the registered functions; evaluate() hands all three to a fresh exp4j
 * ExpressionBuilder on each call. Each IFunction is wrapped as an exp4j Function that boxes the
 * numeric arguments into IParameter objects before calling run.
 */
package com.altatix.mathparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

public class MathParserFactory {

	/**
	 * Each call returns a parser with its own empty maps, so two parsers share no variables or
	 * functions.
	 */
	public static IMathParser create() {
		return new Exp4jMathParser();
	}

	/**
	 * Builds the expression anew on each evaluate(), so variables and functions may come in any
	 * order. Neighbouring terms need an operator between them: "(ft * 5) 10" does not parse.
	 */
	private static class Exp4jMathParser implements IMathParser {
		private String expression;
		private final Map<String, Double> variables = new HashMap<String, Double>();
		private final Map<String, Function> functions = new HashMap<String, Function>();

		public String getExpression() {
			return expression;
		}

		public void setExpression(String expression) {
			this.expression = expression;
		}

		public void setVariable(String name, double value) {
			variables.put(name, value);
		}

		public void deleteAllVars() {
			variables.clear();
		}

		public boolean isFunction(String name) {
			return functions.containsKey(name);
		}

		public void createFunc(String name, final IFunction function) {
			// The arity is read once, here at registration, and stays fixed for this wrapper;
			// registering the same name again replaces the wrapper in the map.
			functions.put(name, new Function(name, function.getNumberOfParams()) {
				@Override
				public double apply(double... args) {
					IParameter[] parameters = new IParameter[args.length];
					for (int i = 0; i < args.length; i++) {
						// A fresh final copy on each pass lets each anonymous IParameter keep its
						// own argument.
						final double value = args[i];
						parameters[i] = new IParameter() {
							public double getValue() {
								return value;
							}
						};
					}
					return function.run(parameters);
				}
			});
		}

		public double evaluate() {
			List<Function> funcs = new ArrayList<Function>(functions.values());
			// Declaring every stored name lets the builder tell variables from other tokens, and
			// setVariables then supplies each value.
			return new ExpressionBuilder(expression).functions(funcs)
					.variables(variables.keySet()).implicitMultiplication(false).build()
					.setVariables(variables).evaluate();
		}
	}
}
