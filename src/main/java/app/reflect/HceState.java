/*
 * A process-wide static flag that activate sets to true; no method here resets it.
 */
package app.reflect;

public class HceState
{
	private HceState()
	{
	}
	public static boolean activated = false;
	public static void activate()
	{
		activated = true;
	}
}
