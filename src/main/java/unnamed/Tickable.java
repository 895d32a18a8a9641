/*
 * Base type with an update method whose body does nothing.
 */
package unnamed;

public class Tickable {

	public Tickable()
	{
	}

	public void update()
	{
	}
}
