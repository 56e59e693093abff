/*
 * One-argument function contract that maps an untyped object to an untyped result.
 */
package functions;

import core.FunctionBase;

public interface UnaryFunction extends FunctionBase
{
	Object apply(Object pParam1);
}
