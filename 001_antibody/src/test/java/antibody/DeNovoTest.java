/*
 * Checks DeNovo's path search over PRM peaks. Without scores it returns the path with the most
 * residue steps; with scores it returns the path with the highest total peak score. Ties go to the
 * earlier peak, and a gap that no single residue fits becomes a bracketed mass token.
 */
package antibody;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeNovoTest
{
	@Test
	public void ReadsAPeptideBackFromItsPRMs()
	{
		int[] PRMs = AntibodyUtils.GetSeqPRMScaled("GASPVTINDKW");
		// Unsorted, with a noise peak that fits no residue
		int[] Peaks = new int[PRMs.length + 1];
		// Peaks are written in reverse order, so Reconstruct has to sort them itself.
		for (int i = 0; i < PRMs.length; i++)
			Peaks[PRMs.length - 1 - i] = PRMs[i];
		Peaks[PRMs.length] = 333333;
		assertEquals("GASPVTLNDKW", DeNovo.Reconstruct(Peaks, 0.5));
		double[] Scores = new double[Peaks.length];
		java.util.Arrays.fill(Scores, 5);
		// With every score equal, the scored search picks the same path.
		assertEquals("GASPVTLNDKW", DeNovo.Reconstruct(Peaks, Scores, 0.5));
	}

	@Test
	public void LongestAndStrongestPathsDiffer()
	{
		// 0 -G- 57021 -G- 114042 -G- 171063, weak; 500000 -A- 571037, strong
		int[] Peaks = {0, 57021, 114042, 171063, 500000, 571037};
		double[] Scores = {1, 1, 1, 1, 50, 50};
		// GGG has three steps and A has one, so the unscored search picks GGG; by score A wins,
		// 100 against 4.
		assertEquals("GGG", DeNovo.Reconstruct(Peaks, 0.5));
		assertEquals("A", DeNovo.Reconstruct(Peaks, Scores, 0.5));
		assertArrayEquals(new int[] {500000, 571037}, DeNovo.ReconstructPRMs(Peaks, Scores, 0.5));
		double[][] Rows = DeNovo.ReconstructPRMsAndScores(Peaks, Scores, 0.5);
		// Each row holds a PRM and its score; row 1 is the A path's second peak.
		assertArrayEquals(new double[] {571037, 50}, Rows[1], 1e-9);
	}

	@Test
	public void TiesGoToTheEarlierPath()
	{
		// 0 -A- 71037 -S- 158069 and 0 -S- 87032 -A- 158069
		int[] Peaks = {0, 71037, 87032, 158069};
		// Both paths have two steps; AS runs through the earlier peak, 71037.
		assertEquals("AS", DeNovo.Reconstruct(Peaks, 0.5));
		// Giving 87032 a score of 2 makes the SA path total 4 against 3.
		assertEquals("SA", DeNovo.Reconstruct(Peaks, new double[] {1, 1, 2, 1}, 0.5));
		// Two disjoint one-edge paths: the earlier one
		assertEquals("G", DeNovo.Reconstruct(new int[] {0, 57021, 500000, 571037}, 0.5));
	}

	@Test
	public void ATwoResidueGapBecomesAMassToken()
	{
		// A, then W+Y with no peak between them
		int[] Peaks = {0, 71037, 71037 + 349142};
		// 349142 matches no residue, so it is written as a bracketed mass token in Daltons.
		assertEquals("A[349.142]", DeNovo.Reconstruct(Peaks, 0.5));
		// Parsing the token gives back exactly the input peaks.
		assertArrayEquals(AntibodyUtils.GetSeqPRMScaled("A[349.142]"), Peaks);
	}

	@Test
	public void EmptyPeaksGiveEmptyResults()
	{
		assertEquals("", DeNovo.Reconstruct(new int[0], 0.5));
		// An empty peak list gives an empty string and empty arrays.
		assertEquals(0, DeNovo.ReconstructPRMs(new int[0], new double[0], 0.5).length);
		assertEquals(0, DeNovo.ReconstructPRMsAndScores(new int[0], new double[0], 0.5).length);
	}
}
