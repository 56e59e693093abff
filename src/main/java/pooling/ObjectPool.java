/*
 * Keeps the PoolFactory given at construction in a final field.
 */
package pooling;

import rs.ruffle.PoolFactory;

public class ObjectPool
{
	public final PoolFactory factory;

	public ObjectPool(PoolFactory factory)
	{
		this.factory = factory;
	}
}
