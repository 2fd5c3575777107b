/*
 * Checks several AntibodyUtils and Utils helpers on small hand-built inputs: splitting a modified
 * sequence into tokens and its scaled PRMs, merging overlapping sequences, and scoring a spectrum
 * against a peptide. Integer masses are Daltons times 1000.
 */
package antibody;

import static org.junit.Assert.*;

import org.junit.Test;

import basicUtils.Utils;

public class AntibodyUtilsTest
{
	@Test
	public void PRMsOfSequenceWithModAndGapToken()
	{
		assertArrayEquals(new String[] {"G", "M+16", "[184.121]", "C-17.03"}, AntibodyUtils.SplitStringtoAA("GM+16[184.121]C-17.03"));
		// Each step adds one token's mass, e.g. 204061 - 57021 = 147040 for M+16, then 184121 for
		// the bracketed gap and 85979 for C-17.03.
		assertArrayEquals(new int[] {0, 57021, 204061, 388182, 474161}, AntibodyUtils.GetSeqPRMScaled("GM+16[184.121]C-17.03"));
		assertEquals(474.162, Utils.GetSeqMass("GM+16[184.121]C-17.03"), 0.001);
		assertEquals("GMC", Utils.GetUnModded("GM+16[184.121]C-17.03"));
	}

	@Test
	public void MergeSequencesJoinsOverMassConsistentOverlap()
	{
		// I and L have the same mass, so LDEK overlaps IDEK
		assertEquals("PEPTIDEKWMN", AntibodyUtils.MergeSequences("PEPTIDEK", "LDEKWMN", 0.5));
	}

	@Test
	public void MergeSequencesWithoutOverlapConcatenates()
	{
		assertEquals("GGGWWW", AntibodyUtils.MergeSequences("GGG", "WWW", 0.5));
	}

	@Test
	public void AlignmentScoreSumsPeaksMatchedAtBestShift()
	{
		PRMSpectrum Spec = new PRMSpectrum();
		// GAS PRMs 0, 57021, 128058, 215090 shifted by 1000000, plus one unrelated peak
		Spec.PRMs = new int[] {1000000, 1057300, 1128058, 1180000, 1215090};
		Spec.PRMScores = new double[] {10, 4, 12, 2, 8};
		assertEquals(34.0, AntibodyUtils.AlignmentScoreSpecAlign("GAS", Spec, 0.5), 1e-9);
	}
}
