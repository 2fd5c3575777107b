package antibody;

import basicUtils.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import trieUtils.TrieDB;

/**
 * Aligns spectra to a seed over all shifts and recruits those that reach past one of its ends.
 */
public class SpecAlign
{
	private Seed SeedSequence;
	private SpectrumNode[] Spectra;
	private boolean DebugFlag;

	public SpecAlign(Seed Sequence, SpectrumNode[] Spectra, boolean DebugFlag, TrieDB Database)
	{
		this.SeedSequence = Sequence;
		this.Spectra = Spectra;
		this.DebugFlag = DebugFlag;
	}

	public MSAlignmentType[] RunAlignmentRight(Template[] Templates, double Tolerance)
	{
		return RunAlignment(Templates, null, true, null, Tolerance);
	}

	public MSAlignmentType[] RunAlignmentRight(Template[] Templates, String[] Competitors, double Tolerance)
	{
		return RunAlignment(Templates, Competitors, true, null, Tolerance);
	}

	public MSAlignmentType[] RunAlignmentRight(double Tolerance)
	{
		return RunAlignment(null, null, true, null, Tolerance);
	}

	public MSAlignmentType[] RunAlignmentLeft(Hashtable OracleHash, Template[] Templates, double Tolerance)
	{
		return RunAlignment(Templates, null, false, OracleHash, Tolerance);
	}

	/* Aligns every spectrum, keeps those extending past the seed's right (or left) end */
	private MSAlignmentType[] RunAlignment(Template[] Templates, String[] Competitors, boolean Right, Hashtable OracleHash, double Tolerance)
	{
		int[] SeedPRMs = SeedSequence.GetSeedPRMs();
		int[] Sorted = SeedPRMs.clone();
		Arrays.sort(Sorted);
		int Tol = (int) (Tolerance * 1000);
		ArrayList Recruited = new ArrayList();
		for (int i = 0; i < Spectra.length; i++)
		{
			MSAlignmentType Alignment = AlignSpectrum(Spectra[i], Sorted, Tolerance);
			if (Alignment == null)
				continue;
			int[] PRMs = Spectra[i].GetPRMSpectrum().PRMs;
			if (Right && PRMs[PRMs.length - 1] + Alignment.GetShift() <= SeedPRMs[SeedPRMs.length - 1] + Tol)
				continue;
			if (!Right && PRMs[0] + Alignment.GetShift() >= -Tol)
				continue;
			if (Templates != null && OnOtherTemplate(Spectra[i], Templates))
				continue;
			if (Competitors != null && BeatenByCompetitor(Spectra[i].GetPRMSpectrum(), Competitors, Tolerance))
				continue;
			Spectra[i].SetMSAlignment(Alignment);
			Recruited.add(Alignment);
			if (DebugFlag)
				System.out.println("Recruited " + Alignment.toStringDebug(OracleHash));
		}
		return (MSAlignmentType[]) Recruited.toArray(new MSAlignmentType[0]);
	}

	/* Best-scoring shift putting one spectrum PRM on one of the (sorted) seed PRMs with at least
	 * MIN_OVERLAPPING_PEAKS matched spectrum peaks; null when no shift qualifies. */
	private MSAlignmentType AlignSpectrum(SpectrumNode Node, int[] Sorted, double Tolerance)
	{
		PRMSpectrum Spectrum = Node.GetPRMSpectrum();
		// Every shift putting one spectrum PRM on one seed PRM, sorted: a shift shared by fewer
		// than MIN_OVERLAPPING_PEAKS of them within Tolerance cannot match enough peaks
		int[] Shifts = new int[Sorted.length * Spectrum.PRMs.length];
		for (int s = 0; s < Sorted.length; s++)
			for (int p = 0; p < Spectrum.PRMs.length; p++)
				Shifts[s * Spectrum.PRMs.length + p] = Sorted[s] - Spectrum.PRMs[p];
		Arrays.sort(Shifts);
		int Tol = (int) (Tolerance * 1000);
		int BestShift = 0;
		double BestScore = -1;
		for (int s = 0; s < Sorted.length; s++)
		{
			for (int p = 0; p < Spectrum.PRMs.length; p++)
			{
				int Shift = Sorted[s] - Spectrum.PRMs[p];
				if (CountAtOrBelow(Shifts, Shift + Tol) - CountAtOrBelow(Shifts, Shift - Tol - 1) < AntibodyUtils.MIN_OVERLAPPING_PEAKS)
					continue;
				int Matched = 0;
				double Score = 0;
				for (int q = 0; q < Spectrum.PRMs.length; q++)
				{
					if (AntibodyUtils.HasEquivalent(Sorted, Spectrum.PRMs[q] + Shift, Tolerance))
					{
						Matched++;
						Score += Spectrum.PRMScores[q];
					}
				}
				if (Matched >= AntibodyUtils.MIN_OVERLAPPING_PEAKS && Score > BestScore)
				{
					BestScore = Score;
					BestShift = Shift;
				}
			}
		}
		if (BestScore < 0)
			return null;
		return new MSAlignmentType(Node, SeedSequence, BestShift, BestScore);
	}

	/* Number of values of the sorted array at or below Value */
	private static int CountAtOrBelow(int[] Sorted, int Value)
	{
		int Low = 0;
		int High = Sorted.length;
		while (Low < High)
		{
			int Middle = (Low + High) / 2;
			if (Sorted[Middle] <= Value)
				Low = Middle + 1;
			else
				High = Middle;
		}
		return Low;
	}

	/* True when the node's Inspect peptide lies on a selected template lacking the seed's
	 * anchored sequence and on none that holds it. */
	private boolean OnOtherTemplate(SpectrumNode Node, Template[] Templates)
	{
		if (Node.GetInspectAnnotation() == null)
			return false;
		String Peptide = Utils.GetUnModded(Node.GetInspectAnnotation().Annotation);
		boolean OnOther = false;
		for (int i = 0; i < Templates.length; i++)
		{
			for (Template Ptr = Templates[i]; Ptr != null; Ptr = Ptr.NextInList)
			{
				if (Ptr.Sequence == null || Ptr.Sequence.indexOf(Peptide) < 0)
					continue;
				if (Ptr.Sequence.indexOf(SeedSequence.AnchoredSeedSequence) >= 0)
					return false;
				OnOther = true;
			}
		}
		return OnOther;
	}

	/* True when some competitor sequence aligns better to the spectrum than the seed does */
	private boolean BeatenByCompetitor(PRMSpectrum Spectrum, String[] Competitors, double Tolerance)
	{
		double SeedScore = AntibodyUtils.AlignmentScoreSpecAlign(SeedSequence.GetSeedSequence(), Spectrum, Tolerance);
		for (int i = 0; i < Competitors.length; i++)
			if (AntibodyUtils.AlignmentScoreSpecAlign(Competitors[i], Spectrum, Tolerance) > SeedScore)
				return true;
		return false;
	}
}
