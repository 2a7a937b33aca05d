package app.reflect;

public class ActivationFlags
{
	private ActivationFlags()
	{
	}
	public static boolean activated = false;
	public static void activate()
	{
		activated = true;
	}
}
