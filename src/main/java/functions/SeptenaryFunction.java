/*
 * Seven-argument function contract whose second argument is a Boolean and seventh an Integer.
 */
package functions;

import core.FunctionBase;

public interface SeptenaryFunction extends FunctionBase
{
	Object apply(Object pParam1, Boolean pParam2, Object pParam3, Object pParam4, Object pParam5, Object pParam6, Integer pParam7);
}
