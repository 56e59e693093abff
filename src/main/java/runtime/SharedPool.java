/*
 * Holds a single static object pool, built once when the class initializes and shared by every
 * reader of the field.
 */
package runtime;

import rs.ruffle.PoolFactory;

import pooling.ObjectPool;

public abstract class SharedPool
{
	public static final ObjectPool pool
		= new ObjectPool(new PoolFactory(10));
}
