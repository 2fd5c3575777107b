package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.util.ArrayList;

/**
 * A stretch of sequence anchored by peptide identifications (or given directly), which is
 * extended by consensus PRMs. SeedPRMs start at 0 and are parallel to SeedPRMScores,
 * PeakOverlapping and PeakSupporting (ArrayLists of spectrum keys).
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

	// The template the supporting peptides are placed on, and where AnchoredSeedSequence starts on it
	Template OnTemplate = null;
	int TemplateStart = 0;

	public String GetSeedSequence()
	{
		return SeedSequence;
	}

	public int[] GetSeedPRMs()
	{
		return SeedPRMs;
	}

	public double[] GetSeedPRMScores()
	{
		return SeedPRMScores;
	}

	/* Stores the PRMs of a de novo path, rebased so the first is 0, and re-derives the sequence */
	public void SetSeedPRMs(int[] PRMs, double[] Scores, Object[] Overlapping, Object[] Supporting, double Tolerance)
	{
		SeedPRMs = new int[PRMs.length];
		for (int i = 0; i < PRMs.length; i++)
			SeedPRMs[i] = PRMs[i] - PRMs[0];
		SeedPRMScores = Scores;
		PeakOverlapping = Overlapping;
		PeakSupporting = Supporting;
		UsedPRMs = SeedPRMs;
		SeedSequence = DeNovo.Reconstruct(SeedPRMs, SeedPRMScores, Tolerance);
	}

	/* The residues of an annotation's peptide, without modifications */
	static String PeptideOf(InspectAnnotation Annotation)
	{
		if (Annotation instanceof MSAlignmentAnnotation)
			return ((MSAlignmentAnnotation)Annotation).UnModdedAnn;
		return Utils.GetUnModded(Annotation.Annotation);
	}

	static String KeyOf(InspectAnnotation Annotation)
	{
		return Utils.GetBaseNameNoExtension(Annotation.SpectrumFile) + "_" + Annotation.ScanNumber;
	}

	/* Rebuilds the seed from its supporting annotations: the template stretch they cover,
	 * its PRMs, and per PRM a score and the spectra covering it / bounded by it */
	public void ReconcileSequence()
	{
		if (OnTemplate == null || SupportingSpectra.size() == 0)
			return;
		String TemplateSequence = OnTemplate.Sequence;
		int NumAnn = SupportingSpectra.size();
		int[] Starts = new int[NumAnn];
		int[] Ends = new int[NumAnn];
		int Start = Integer.MAX_VALUE;
		int End = -1;
		for (int i = 0; i < NumAnn; i++) {
			String Peptide = PeptideOf((InspectAnnotation)SupportingSpectra.get(i));
			Starts[i] = TemplateSequence.indexOf(Peptide);
			Ends[i] = Starts[i] + Peptide.length();
			if (Starts[i] < 0) continue;
			Start = Math.min(Start, Starts[i]);
			End = Math.max(End, Ends[i]);
		}
		if (End < 0) return;
		TemplateStart = Start;
		AnchoredSeedSequence = TemplateSequence.substring(Start, End);
		SeedSequence = AnchoredSeedSequence;
		SeedPRMs = AntibodyUtils.GetSeqPRMScaled(SeedSequence);
		UsedPRMs = SeedPRMs;
		SeedPRMScores = new double[SeedPRMs.length];
		PeakOverlapping = new Object[SeedPRMs.length];
		PeakSupporting = new Object[SeedPRMs.length];
		for (int p = 0; p < SeedPRMs.length; p++) {
			int Pos = Start + p;
			ArrayList Overlap = new ArrayList();
			ArrayList Support = new ArrayList();
			for (int i = 0; i < NumAnn; i++) {
				if (Starts[i] < 0 || Pos < Starts[i] || Pos > Ends[i]) continue;
				String Key = KeyOf((InspectAnnotation)SupportingSpectra.get(i));
				SeedPRMScores[p] += AntibodyUtils.MIN_PEAK_GROUP_SCORE;
				if (!Overlap.contains(Key)) Overlap.add(Key);
				if ((Pos == Starts[i] || Pos == Ends[i]) && !Support.contains(Key)) Support.add(Key);
			}
			PeakOverlapping[p] = Overlap;
			PeakSupporting[p] = Support;
		}
	}

	/* The seeds of the selected path that holds this seed, in order (null if none holds it) */
	private ArrayList PathSeeds(Template[] Templates)
	{
		if (Templates == null) return null;
		for (int i = 0; i < Templates.length; i++) {
			ArrayList Seeds = new ArrayList();
			for (Template Ptr = Templates[i]; Ptr != null; Ptr = Ptr.NextInList)
				for (Seed Curr = Ptr.Anchors; Curr != null; Curr = Curr.NextSeed)
					Seeds.add(Curr);
			if (Seeds.contains(this)) return Seeds;
		}
		return null;
	}

	/* Finds where Right's sequence starts within Left's: {index of Left's PRM where Right's PRM 0 sits,
	 * 1 if Right reaches past Left's end}, or null when they do not overlap by 3 PRM-consistent tokens */
	private static int[] FindOverlap(Seed Left, Seed Right, double Tolerance)
	{
		int[] A = AntibodyUtils.GetSeqPRMScaled(Left.SeedSequence);
		int[] B = AntibodyUtils.GetSeqPRMScaled(Right.SeedSequence);
		int AEnd = A[A.length - 1];
		for (int i = 0; i + 3 < A.length; i++) {
			int Shift = A[i];
			int RegionEnd = Math.min(AEnd, B[B.length - 1] + Shift);
			int Shared = 0;
			boolean Consistent = true;
			for (int a = i; a < A.length && A[a] <= RegionEnd + Tolerance * 1000 && Consistent; a++) {
				Consistent = FindPeak(B, A[a] - Shift, Tolerance) >= 0;
				Shared++;
			}
			for (int b = 0; b < B.length && B[b] + Shift <= RegionEnd + Tolerance * 1000 && Consistent; b++)
				Consistent = FindPeak(A, B[b] + Shift, Tolerance) >= 0;
			if (Consistent && Shared >= 4) {
				int[] Ret = {i, 0};
				if (B[B.length - 1] + Shift > AEnd + Tolerance * 1000) Ret[1] = 1;
				return Ret;
			}
		}
		return null;
	}

	private static int FindPeak(int[] PRMs, int Mass, double Tolerance)
	{
		for (int i = 0; i < PRMs.length; i++)
			if (AntibodyUtils.EquivalentScaled(PRMs[i], Mass, Tolerance)) return i;
		return -1;
	}

	public boolean HasSequenceOverlapWithNext(Template[] Templates, double Tolerance)
	{
		Seed Next = GetNextSeed(Templates);
		return Next != null && FindOverlap(this, Next, Tolerance) != null;
	}

	public boolean HasSequenceOverlapWithPrev(Template[] Templates, double Tolerance)
	{
		ArrayList Seeds = PathSeeds(Templates);
		if (Seeds == null) return false;
		int Index = Seeds.indexOf(this);
		if (Index == 0) return false;
		Seed Prev = (Seed)Seeds.get(Index - 1);
		return FindOverlap(Prev, this, Tolerance) != null;
	}

	/* Joins this seed with the next one over their overlap and unlinks the next one */
	public boolean MergeSequenceWithNext(Template[] Templates, double Tolerance)
	{
		Seed Next = GetNextSeed(Templates);
		if (Next == null) return false;
		int[] Overlap = FindOverlap(this, Next, Tolerance);
		if (Overlap == null) return false;
		int Shift = AntibodyUtils.GetSeqPRMScaled(SeedSequence)[Overlap[0]];

		// Sequence: this one's tokens before the overlap, then the next one's
		if (Overlap[1] == 1) {
			String[] Tokens = AntibodyUtils.SplitStringtoAA(SeedSequence);
			String Merged = "";
			for (int i = 0; i < Overlap[0]; i++)
				Merged += Tokens[i];
			SeedSequence = Merged + Next.SeedSequence;
		}

		// PRMs: union of both (the next one's shifted), scores summed and key lists joined where they meet
		ArrayList PRMs = new ArrayList();
		ArrayList Scores = new ArrayList();
		ArrayList Overlapping = new ArrayList();
		ArrayList Supporting = new ArrayList();
		for (int i = 0; i < SeedPRMs.length; i++) {
			PRMs.add(new Integer(SeedPRMs[i]));
			Scores.add(new Double(SeedPRMScores[i]));
			Overlapping.add(new ArrayList((ArrayList)PeakOverlapping[i]));
			Supporting.add(new ArrayList((ArrayList)PeakSupporting[i]));
		}
		for (int j = 0; j < Next.SeedPRMs.length; j++) {
			int Mass = Next.SeedPRMs[j] + Shift;
			int Index = FindPeak(SeedPRMs, Mass, Tolerance);
			if (Index < 0) {
				Index = 0;
				while (Index < PRMs.size() && ((Integer)PRMs.get(Index)).intValue() < Mass) Index++;
				PRMs.add(Index, new Integer(Mass));
				Scores.add(Index, new Double(0));
				Overlapping.add(Index, new ArrayList());
				Supporting.add(Index, new ArrayList());
			}
			else Index = PRMs.indexOf(new Integer(SeedPRMs[Index]));
			Scores.set(Index, new Double(((Double)Scores.get(Index)).doubleValue() + Next.SeedPRMScores[j]));
			ConsensusPRMSpectrum.AddAll((ArrayList)Overlapping.get(Index), (ArrayList)Next.PeakOverlapping[j]);
			ConsensusPRMSpectrum.AddAll((ArrayList)Supporting.get(Index), (ArrayList)Next.PeakSupporting[j]);
		}
		SeedPRMs = new int[PRMs.size()];
		SeedPRMScores = new double[PRMs.size()];
		for (int i = 0; i < SeedPRMs.length; i++) {
			SeedPRMs[i] = ((Integer)PRMs.get(i)).intValue();
			SeedPRMScores[i] = ((Double)Scores.get(i)).doubleValue();
		}
		UsedPRMs = SeedPRMs;
		PeakOverlapping = Overlapping.toArray();
		PeakSupporting = Supporting.toArray();

		// Anchored stretch: on one template the stretch covering both, else the two joined
		if (OnTemplate != null && OnTemplate == Next.OnTemplate) {
			int End = Math.max(TemplateStart + AnchoredSeedSequence.length(), Next.TemplateStart + Next.AnchoredSeedSequence.length());
			TemplateStart = Math.min(TemplateStart, Next.TemplateStart);
			AnchoredSeedSequence = OnTemplate.Sequence.substring(TemplateStart, End);
		}
		else AnchoredSeedSequence = AnchoredSeedSequence + Next.AnchoredSeedSequence;
		SupportingSpectra.addAll(Next.SupportingSpectra);

		// Unlink the next seed
		if (NextSeed == Next) NextSeed = Next.NextSeed;
		else {
			for (int i = 0; i < Templates.length; i++)
				for (Template Ptr = Templates[i]; Ptr != null; Ptr = Ptr.NextInList)
					if (Ptr.Anchors == Next) Ptr.Anchors = Next.NextSeed;
		}
		return true;
	}

	/* The next seed on this template, else the first seed of the next template on the path */
	public Seed GetNextSeed(Template[] Templates)
	{
		if (NextSeed != null) return NextSeed;
		ArrayList Seeds = PathSeeds(Templates);
		if (Seeds == null) return null;
		int Index = Seeds.indexOf(this);
		if (Index + 1 >= Seeds.size()) return null;
		return (Seed)Seeds.get(Index + 1);
	}

	public int[] GetSiteOverlap(double Tolerance)
	{
		int[] Ret = new int[PeakOverlapping.length];
		for (int i = 0; i < Ret.length; i++)
			Ret[i] = ((ArrayList)PeakOverlapping[i]).size();
		return Ret;
	}

	public int[] GetSiteSupport(double Tolerance)
	{
		int[] Ret = new int[PeakSupporting.length];
		for (int i = 0; i < Ret.length; i++)
			Ret[i] = ((ArrayList)PeakSupporting[i]).size();
		return Ret;
	}

	public void DebugPrint()
	{
		System.out.println("Seed: " + AnchoredSeedSequence + " -> " + SeedSequence);
		System.out.println("  PRMs: " + Utils.IntArrayToString(SeedPRMs));
		System.out.println("  Scores: " + Utils.DoubleArrayToString(SeedPRMScores));
		System.out.println("  Supporting annotations: " + SupportingSpectra.size());
	}
}
