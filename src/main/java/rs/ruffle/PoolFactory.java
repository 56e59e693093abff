/*
 * Holds one size, fixed at construction.
 */
package rs.ruffle;

public class PoolFactory
{
	public final int size;

	public PoolFactory(int size)
	{
		this.size = size;
	}
}
