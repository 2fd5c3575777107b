package antibody;

/**
 * SKELETON: signatures only, to be written.
 */
public class PValue
{
	public static void PerformPValueCutoffWithDecoys(String RawFile, String OutputFile, double PValueCutoff, int ScoreMode)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
