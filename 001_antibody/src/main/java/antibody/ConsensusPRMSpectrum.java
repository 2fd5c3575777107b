package antibody;

/**
 * SKELETON: signatures only, to be written.
 */
public class ConsensusPRMSpectrum
{
	public int[] ScaledPeaks;
	public double[] PeakScores;
	public Object[] OverlappingSpectra;
	public Object[] SupportingSpectra;

	public static ConsensusPRMSpectrum MergePRMs(int[] LeftPRMs, double[] LeftScores, Object[] LeftOverlapping, Object[] LeftSupporting, int[] RightPRMs, double[] RightScores, Object[] RightOverlapping, Object[] RightSupporting, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Object[] GetOverlappingSpectra(int[] PRMs)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Object[] GetSupportingSpectra(int[] PRMs)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
