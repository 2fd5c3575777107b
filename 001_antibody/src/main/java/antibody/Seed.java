package antibody;

import java.util.ArrayList;

/**
 * SKELETON: signatures only, to be written.
 */
public class Seed
{
	public String AnchoredSeedSequence;
	public String SeedSequence;
	public int[] SeedPRMs;
	public double[] SeedPRMScores;
	public int[] UsedPRMs;
	public Object[] PeakOverlapping;
	public Object[] PeakSupporting;
	public ArrayList SupportingSpectra = new ArrayList();
	public Seed NextSeed = null;

	public String GetSeedSequence()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public int[] GetSeedPRMs()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public double[] GetSeedPRMScores()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void SetSeedPRMs(int[] PRMs, double[] Scores, Object[] Overlapping, Object[] Supporting, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void ReconcileSequence()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean HasSequenceOverlapWithNext(Template[] Templates, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean HasSequenceOverlapWithPrev(Template[] Templates, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean MergeSequenceWithNext(Template[] Templates, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Seed GetNextSeed(Template[] Templates)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public int[] GetSiteOverlap(double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public int[] GetSiteSupport(double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void DebugPrint()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
