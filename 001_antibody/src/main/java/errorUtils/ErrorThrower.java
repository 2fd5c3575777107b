package errorUtils;

/**
 * SKELETON: signatures only, to be written.
 */
public class ErrorThrower
{
	public static void ThrowError(int Code, String Message)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
