package antibody;

import java.util.Hashtable;

/**
 * SKELETON: signatures only, to be written.
 */
public class MSAlignmentType
{
	public double GetScore()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public PRMSpectrum GetSpectrum()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void SetSpectrumNode(SpectrumNode Node)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String GetAnchorSequence()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String toStringDebug(Hashtable OracleHash)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static MSAlignmentType[] GetBestScoreCutOff(double Cutoff, MSAlignmentType[] Alignments, int MaxAlignments)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
