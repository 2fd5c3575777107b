package antibody;

import basicUtils.InspectAnnotation;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One spectrum aligned to a seed: spectrum PRM p sits at p+Shift in the seed's frame.
 */
public class MSAlignmentType
{
	private SpectrumNode Node;
	private PRMSpectrum Spectrum;
	private String AnchorSequence;
	private int Shift;
	private double Score;

	public MSAlignmentType(SpectrumNode Node, Seed AnchorSeed, int Shift, double Score)
	{
		this.Node = Node;
		this.Spectrum = Node.GetPRMSpectrum();
		this.AnchorSequence = AnchorSeed.GetSeedSequence();
		this.Shift = Shift;
		this.Score = Score;
	}

	public double GetScore()
	{
		return Score;
	}

	public PRMSpectrum GetSpectrum()
	{
		return Spectrum;
	}

	public int GetShift()
	{
		return Shift;
	}

	public void SetSpectrumNode(SpectrumNode Node)
	{
		this.Node = Node;
	}

	public String GetAnchorSequence()
	{
		return AnchorSequence;
	}

	/* Spectrum key, shift, score and the oracle peptide when the hash has one (no newline) */
	public String toStringDebug(Hashtable OracleHash)
	{
		String Key = Spectrum.GetKey();
		String Ret = Key + "\tShift: " + Shift + "\tScore: " + Score;
		if (OracleHash != null && OracleHash.containsKey(Key))
			Ret += "\tOracle: " + ((InspectAnnotation) OracleHash.get(Key)).Annotation;
		return Ret;
	}

	/* Alignments scoring at least Cutoff, best first, at most MaxAlignments of them */
	public static MSAlignmentType[] GetBestScoreCutOff(double Cutoff, MSAlignmentType[] Alignments, int MaxAlignments)
	{
		ArrayList Kept = new ArrayList();
		for (int i = 0; i < Alignments.length; i++)
			if (Alignments[i].GetScore() >= Cutoff)
				Kept.add(Alignments[i]);
		Kept.sort((A, B) -> Double.compare(((MSAlignmentType) B).GetScore(), ((MSAlignmentType) A).GetScore()));
		return (MSAlignmentType[]) Kept.subList(0, Math.min(MaxAlignments, Kept.size())).toArray(new MSAlignmentType[0]);
	}
}
