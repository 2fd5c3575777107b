/*
 * Builds a seed straight from a sequence: its scaled PRMs, a score of 1.0 on each, and empty
 * spectrum key lists.
 */
package antibody;

import java.util.ArrayList;

/**
 * A seed given directly by a protein sequence (no supporting identifications).
 */
public class ProteinSeed extends Seed
{
	public ProteinSeed(String Sequence)
	{
		AnchoredSeedSequence = Sequence;
		SeedSequence = Sequence;
		SeedPRMs = AntibodyUtils.GetSeqPRMScaled(Sequence);
		UsedPRMs = SeedPRMs;
		// The per-peak arrays have one entry per PRM, so one more than the residue tokens.
		SeedPRMScores = new double[SeedPRMs.length];
		PeakOverlapping = new Object[SeedPRMs.length];
		PeakSupporting = new Object[SeedPRMs.length];
		for (int i = 0; i < SeedPRMs.length; i++) {
			SeedPRMScores[i] = 1.0;
			PeakOverlapping[i] = new ArrayList();
			PeakSupporting[i] = new ArrayList();
		}
	}
}
