package antibody;

/**
 * SKELETON: signatures only, to be written.
 */
public class PRMSpectrum
{
	public int[] PRMs;
	public double[] PRMScores;
	public double MeanScore;
	public String FileName;
	public int ScanNumber;

	public static PRMSpectrum[] LoadAllPRMSpectrum(String FileName) throws Exception
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
