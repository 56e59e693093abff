package core;

// The common super-interface of the functions.* interfaces.
public interface FunctionBase
{
}
