/*
 * Five-argument function contract that maps untyped objects to an untyped result.
 */
package functions;

import core.FunctionBase;

public interface QuinaryFunction extends FunctionBase
{
	Object apply(Object pParam1, Object pParam2, Object pParam3, Object pParam4, Object pParam5);
}
