package antibody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Builds a consensus PRM spectrum, in the seed's frame, from spectra aligned to a seed.
 */
public class GatherConsensus
{
	private String ModelMatchString = "";

	public ConsensusPRMSpectrum RunGatherAlignWithScoresRight(MSAlignmentType[] Alignments, String ModelFile, Seed SeedSequence, Hashtable OracleHash, boolean ClusterFlag, boolean AddMatchStatesAtEnd, double Tolerance)
	{
		return RunGather("RIGHT", Alignments, SeedSequence, OracleHash, ClusterFlag, AddMatchStatesAtEnd, Tolerance);
	}

	public ConsensusPRMSpectrum RunGatherAlignWithScoresLeft(MSAlignmentType[] Alignments, String ModelFile, Seed SeedSequence, Hashtable OracleHash, boolean ClusterFlag, boolean AddMatchStatesAtEnd, double Tolerance)
	{
		return RunGather("LEFT", Alignments, SeedSequence, OracleHash, ClusterFlag, AddMatchStatesAtEnd, Tolerance);
	}

	public String GetModelMatchString()
	{
		return ModelMatchString;
	}

	/* Shifts the aligned spectra into the seed's frame, groups their peaks within Tolerance
	 * and keeps the groups that enough spectra support; a group that fewer spectra than the
	 * group size overlap (the end past the last spectrum) only with AddMatchStatesAtEnd. */
	private ConsensusPRMSpectrum RunGather(String Side, MSAlignmentType[] Alignments, Seed SeedSequence, Hashtable OracleHash, boolean ClusterFlag, boolean AddMatchStatesAtEnd, double Tolerance)
	{
		MSAlignmentType[] Used = ClusterFlag ? Cluster(Alignments, Tolerance) : Alignments;
		int Tol = (int) (Tolerance * 1000);
		String Model = "ModelMatch(" + Side + ") seed " + SeedSequence.GetSeedSequence() + ", " + Used.length + "/" + Alignments.length + " spectra\n";
		for (int i = 0; i < Used.length; i++)
			Model += " " + Used[i].toStringDebug(OracleHash) + "\n";

		// Every peak as {mass in the seed's frame, score, spectrum index}
		ArrayList AllPeaks = new ArrayList();
		int[][] Spans = new int[Used.length][];
		for (int i = 0; i < Used.length; i++)
		{
			int[] Shifted = Shifted(Used[i]);
			Spans[i] = new int[] {Shifted[0] - Tol, Shifted[Shifted.length - 1] + Tol};
			for (int j = 0; j < Shifted.length; j++)
				AllPeaks.add(new double[] {Shifted[j], Used[i].GetSpectrum().PRMScores[j], i});
		}
		double[][] Peaks = (double[][]) AllPeaks.toArray(new double[0][]);
		Arrays.sort(Peaks, (A, B) -> Double.compare(A[0], B[0]));

		ArrayList Masses = new ArrayList();
		ArrayList Scores = new ArrayList();
		ArrayList Overlapping = new ArrayList();
		ArrayList Supporting = new ArrayList();
		int Start = 0;
		while (Start < Peaks.length)
		{
			int End = Start;
			while (End + 1 < Peaks.length && Peaks[End + 1][0] - Peaks[Start][0] <= Tol)
				End++;
			// Group Start..End: mean mass, summed score, supporting and overlapping spectra
			double Score = 0;
			double MassSum = 0;
			ArrayList SupportKeys = new ArrayList();
			for (int k = Start; k <= End; k++)
			{
				Score += Peaks[k][1];
				MassSum += Peaks[k][0];
				String Key = Used[(int) Peaks[k][2]].GetSpectrum().GetKey();
				if (!SupportKeys.contains(Key))
					SupportKeys.add(Key);
			}
			int Mass = (int) Math.round(MassSum / (End - Start + 1));
			ArrayList OverlapKeys = new ArrayList();
			for (int i = 0; i < Used.length; i++)
			{
				String Key = Used[i].GetSpectrum().GetKey();
				if (Mass >= Spans[i][0] && Mass <= Spans[i][1] && !OverlapKeys.contains(Key))
					OverlapKeys.add(Key);
			}
			int Support = SupportKeys.size();
			int Overlap = OverlapKeys.size();
			if (AntibodyUtils.APPLY_MATCH_PENALTY)
				Score -= AntibodyUtils.MISSING_PEAK_PENALTY * (Overlap - Support);
			boolean Kept = Support >= Math.min(AntibodyUtils.MIN_PEAK_GROUP_SIZE, Overlap)
				&& Score >= AntibodyUtils.MIN_PEAK_GROUP_SCORE
				&& (Overlap >= Math.min(AntibodyUtils.MIN_PEAK_GROUP_SIZE, Used.length) || AddMatchStatesAtEnd);
			Model += Mass + "\tsupport " + Support + "\toverlap " + Overlap + "\tscore " + Score + "\t" + (Kept ? "kept" : "dropped") + "\n";
			if (Kept)
			{
				Masses.add(Integer.valueOf(Mass));
				Scores.add(Double.valueOf(Score));
				Overlapping.add(OverlapKeys);
				Supporting.add(SupportKeys);
			}
			Start = End + 1;
		}
		ModelMatchString = Model;
		// With no qualifying group the consensus has no peaks: the callers read its peaks
		ConsensusPRMSpectrum Ret = new ConsensusPRMSpectrum();
		Ret.ScaledPeaks = new int[Masses.size()];
		Ret.PeakScores = new double[Masses.size()];
		Ret.OverlappingSpectra = Overlapping.toArray();
		Ret.SupportingSpectra = Supporting.toArray();
		for (int i = 0; i < Ret.ScaledPeaks.length; i++)
		{
			Ret.ScaledPeaks[i] = ((Integer) Masses.get(i)).intValue();
			Ret.PeakScores[i] = ((Double) Scores.get(i)).doubleValue();
		}
		return Ret;
	}

	/* The alignment's spectrum PRMs moved into the seed's frame */
	private static int[] Shifted(MSAlignmentType Alignment)
	{
		int[] PRMs = Alignment.GetSpectrum().PRMs;
		int[] Ret = new int[PRMs.length];
		for (int i = 0; i < PRMs.length; i++)
			Ret[i] = PRMs[i] + Alignment.GetShift();
		return Ret;
	}

	/* Greedy from the best-scoring alignment: keeps those at least MSALIGN_MIN_SIMILARITY
	 * alike to every one kept so far. */
	private static MSAlignmentType[] Cluster(MSAlignmentType[] Alignments, double Tolerance)
	{
		MSAlignmentType[] Sorted = Alignments.clone();
		Arrays.sort(Sorted, (A, B) -> Double.compare(B.GetScore(), A.GetScore()));
		ArrayList Kept = new ArrayList();
		for (int i = 0; i < Sorted.length; i++)
		{
			int[] Peaks = Shifted(Sorted[i]);
			boolean Alike = true;
			for (int j = 0; j < Kept.size() && Alike; j++)
				Alike = Similarity(Peaks, Shifted((MSAlignmentType) Kept.get(j)), Tolerance) >= AntibodyUtils.MSALIGN_MIN_SIMILARITY;
			if (Alike)
				Kept.add(Sorted[i]);
		}
		return (MSAlignmentType[]) Kept.toArray(new MSAlignmentType[0]);
	}

	/* Shared peaks / peaks of the smaller set, both counted inside the common span */
	private static double Similarity(int[] A, int[] B, double Tolerance)
	{
		int Tol = (int) (Tolerance * 1000);
		int Low = Math.max(A[0], B[0]) - Tol;
		int High = Math.min(A[A.length - 1], B[B.length - 1]) + Tol;
		int[] InA = Inside(A, Low, High);
		int[] InB = Inside(B, Low, High);
		int[] Smaller = (InA.length <= InB.length) ? InA : InB;
		int[] Other = (Smaller == InA) ? InB : InA;
		if (Smaller.length == 0)
			return 0;
		int Shared = 0;
		for (int i = 0; i < Smaller.length; i++)
		{
			for (int j = 0; j < Other.length; j++)
			{
				if (AntibodyUtils.EquivalentScaled(Smaller[i], Other[j], Tolerance))
				{
					Shared++;
					break;
				}
			}
		}
		return (double) Shared / Smaller.length;
	}

	private static int[] Inside(int[] Peaks, int Low, int High)
	{
		return Arrays.stream(Peaks).filter(P -> P >= Low && P <= High).toArray();
	}
}
