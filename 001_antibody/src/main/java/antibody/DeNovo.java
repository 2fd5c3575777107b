package antibody;

/**
 * SKELETON: signatures only, to be written.
 */
public class DeNovo
{
	public static String Reconstruct(int[] Peaks, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String Reconstruct(int[] Peaks, double[] Scores, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static int[] ReconstructPRMs(int[] Peaks, double[] Scores, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static double[][] ReconstructPRMsAndScores(int[] Peaks, double[] Scores, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
