package errorUtils;

/**
 * Reports a fatal error and ends the process.
 */
public class ErrorThrower
{
	public static void ThrowError(int Code, String Message)
	{
		System.err.println("ERROR: " + Message);
		System.exit(Code);
	}
}
