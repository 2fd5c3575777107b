package antibody;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Consensus peaks with their scores and, per peak, the keys of the spectra that
 * overlap it and that support it.
 */
public class ConsensusPRMSpectrum
{
	public int[] ScaledPeaks;
	public double[] PeakScores;
	public Object[] OverlappingSpectra;
	public Object[] SupportingSpectra;

	/* Union of two peak sets in one frame; a left and a right peak within Tolerance become one
	 * peak (left's mass, summed score, joined key lists). Null when no pair is joined. The result
	 * is shifted so its smallest peak is 0. */
	public static ConsensusPRMSpectrum MergePRMs(int[] LeftPRMs, double[] LeftScores, Object[] LeftOverlapping, Object[] LeftSupporting, int[] RightPRMs, double[] RightScores, Object[] RightOverlapping, Object[] RightSupporting, double Tolerance)
	{
		boolean[] RightUsed = new boolean[RightPRMs.length];
		ArrayList Peaks = new ArrayList(); // each {Integer mass, Double score, ArrayList overlapping, ArrayList supporting}
		int Joined = 0;
		for (int i = 0; i < LeftPRMs.length; i++)
		{
			Object[] Peak = {Integer.valueOf(LeftPRMs[i]), Double.valueOf(LeftScores[i]), Keys(LeftOverlapping, i), Keys(LeftSupporting, i)};
			int Best = -1;
			for (int j = 0; j < RightPRMs.length; j++)
			{
				if (!RightUsed[j] && AntibodyUtils.EquivalentScaled(LeftPRMs[i], RightPRMs[j], Tolerance)
					&& (Best < 0 || Math.abs(RightPRMs[j] - LeftPRMs[i]) < Math.abs(RightPRMs[Best] - LeftPRMs[i])))
					Best = j;
			}
			if (Best >= 0)
			{
				RightUsed[Best] = true;
				Joined++;
				Peak[1] = Double.valueOf(LeftScores[i] + RightScores[Best]);
				AddAll((ArrayList) Peak[2], Keys(RightOverlapping, Best));
				AddAll((ArrayList) Peak[3], Keys(RightSupporting, Best));
			}
			Peaks.add(Peak);
		}
		if (Joined == 0)
			return null;
		for (int j = 0; j < RightPRMs.length; j++)
			if (!RightUsed[j])
				Peaks.add(new Object[] {Integer.valueOf(RightPRMs[j]), Double.valueOf(RightScores[j]), Keys(RightOverlapping, j), Keys(RightSupporting, j)});
		Object[][] Sorted = (Object[][]) Peaks.toArray(new Object[0][]);
		Arrays.sort(Sorted, (A, B) -> Integer.compare((Integer) A[0], (Integer) B[0]));
		int Lowest = (Integer) Sorted[0][0];
		ConsensusPRMSpectrum Ret = new ConsensusPRMSpectrum();
		Ret.ScaledPeaks = new int[Sorted.length];
		Ret.PeakScores = new double[Sorted.length];
		Ret.OverlappingSpectra = new Object[Sorted.length];
		Ret.SupportingSpectra = new Object[Sorted.length];
		for (int i = 0; i < Sorted.length; i++)
		{
			Ret.ScaledPeaks[i] = (Integer) Sorted[i][0] - Lowest;
			Ret.PeakScores[i] = (Double) Sorted[i][1];
			Ret.OverlappingSpectra[i] = Sorted[i][2];
			Ret.SupportingSpectra[i] = Sorted[i][3];
		}
		return Ret;
	}

	public Object[] GetOverlappingSpectra(int[] PRMs)
	{
		return Nearest(PRMs, OverlappingSpectra);
	}

	public Object[] GetSupportingSpectra(int[] PRMs)
	{
		return Nearest(PRMs, SupportingSpectra);
	}

	/* For each PRM, the entry of the peak nearest to it */
	private Object[] Nearest(int[] PRMs, Object[] Entries)
	{
		Object[] Ret = new Object[PRMs.length];
		for (int i = 0; i < PRMs.length; i++)
		{
			int Best = 0;
			for (int j = 1; j < ScaledPeaks.length; j++)
				if (Math.abs(ScaledPeaks[j] - PRMs[i]) < Math.abs(ScaledPeaks[Best] - PRMs[i]))
					Best = j;
			Ret[i] = Entries[Best];
		}
		return Ret;
	}

	/* A copy of entry Index of a key-list array; empty when the array or the entry is missing */
	private static ArrayList Keys(Object[] Lists, int Index)
	{
		ArrayList Ret = new ArrayList();
		if (Lists != null && Index < Lists.length && Lists[Index] != null)
			AddAll(Ret, (ArrayList) Lists[Index]);
		return Ret;
	}

	static void AddAll(ArrayList Into, ArrayList From)
	{
		for (int i = 0; i < From.size(); i++)
			if (!Into.contains(From.get(i)))
				Into.add(From.get(i));
	}
}
