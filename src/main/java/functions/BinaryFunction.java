/*
 * Two-argument function contract that maps untyped objects to an untyped result.
 */
package functions;

import core.FunctionBase;

public interface BinaryFunction extends FunctionBase
{
	Object apply(Object pParam1, Object pParam2);
}
