/*
 * Tests PRM loading, seed-to-spectrum alignment, and consensus building. Tests build spectra from
 * peptide PRMs with every peak scored 10. SetUp and RestoreDefaults set AntibodyUtils' static
 * thresholds before and after each test, since tests change those shared values.
 */
package antibody;

import static org.junit.Assert.*;

import basicUtils.InspectAnnotation;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpecAlignTest
{
	/**
	 * A new temporary folder for each test.
	 */
	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	@Before
	public void SetUp()
	{
		// These are static fields shared by all tests, so each test starts from these values.
		AntibodyUtils.MIN_OVERLAPPING_PEAKS = 5;
		AntibodyUtils.MIN_PEAK_GROUP_SIZE = 2;
		AntibodyUtils.MIN_PEAK_GROUP_SCORE = 5;
		AntibodyUtils.MSALIGN_MIN_SIMILARITY = 0.5;
		AntibodyUtils.APPLY_MATCH_PENALTY = false;
	}

	@After
	public void RestoreDefaults()
	{
		AntibodyUtils.MIN_PEAK_GROUP_SCORE = 10;
		// Tests raise the missing-peak penalty, so it is set back to 0, and then SetUp's values
		// are applied again.
		AntibodyUtils.MISSING_PEAK_PENALTY = 0;
		SetUp();
	}

	/* A spectrum whose PRMs are those of Peaks, every score 10 */
	private static SpectrumNode Node(int Scan, int[] Peaks)
	{
		PRMSpectrum Spec = new PRMSpectrum();
		// The file name and scan give the spectrum keys "run_0", "run_1" seen in the consensus
		// test.
		Spec.FileName = "/d/run.mgf";
		Spec.ScanNumber = Scan;
		Spec.PRMs = Peaks;
		Spec.PRMScores = new double[Peaks.length];
		Arrays.fill(Spec.PRMScores, 10);
		return new SpectrumNode(Spec);
	}

	private static SpectrumNode Node(int Scan, String Peptide)
	{
		return Node(Scan, AntibodyUtils.GetSeqPRMScaled(Peptide));
	}

	@Test
	public void LoadsRecordsOfAPRMFile() throws Exception
	{
		File F = Folder.newFile("a.prm");
		FileWriter W = new FileWriter(F);
		// Lines starting with "#" and blank lines are skipped; ">>" lines start a record and give
		// the file and scan; other lines are mass and score. The last line has no newline and is
		// still read.
		W.write("# comment\n>> 0 3 /x/run_tryp.mgf\n0.0 4.0\n# skipped\n57.0215 8.0\n\n>> 0 7 /x/run_tryp.mgf\n0 2\n128.0949 6");
		W.close();
		PRMSpectrum[] All = PRMSpectrum.LoadAllPRMSpectrum(F.getPath());
		assertEquals(2, All.length);
		assertEquals("/x/run_tryp.mgf", All[0].FileName);
		assertEquals(3, All[0].ScanNumber);
		assertArrayEquals(new int[] {0, 57021}, All[0].PRMs);
		assertArrayEquals(new double[] {4, 8}, All[0].PRMScores, 1e-9);
		// MeanScore is (4 + 8) / 2 = 6.
		assertEquals(6.0, All[0].MeanScore, 1e-9);
		assertEquals(7, All[1].ScanNumber);
		// 128.0949 becomes 128094, so the mass times 1000 is cut off, not rounded.
		assertArrayEquals(new int[] {0, 128094}, All[1].PRMs);
	}

	@Test
	public void RecruitsOnlySpectraReachingPastTheSeedEnd()
	{
		Seed S = new ProteinSeed("ACDEFGHK");
		SpectrumNode Right = Node(0, "EFGHKMNPQ"); // 6 seed peaks, reaches past the C end
		SpectrumNode Inside = Node(1, "CDEFGH");
		SpectrumNode Left = Node(2, "WYACDE"); // 5 seed peaks, reaches past the N end
		SpectrumNode Other = Node(3, "MMMMMMMM");
		SpectrumNode[] All = {Right, Inside, Left, Other};
		// Only Right shares peaks with the seed and goes past its C end; Inside stays within the
		// seed and Other shares nothing.
		MSAlignmentType[] R = new SpecAlign(S, All, false, null).RunAlignmentRight(0.5);
		assertEquals(1, R.length);
		assertSame(Right.GetPRMSpectrum(), R[0].GetSpectrum());
		// The alignment is also stored on the spectrum node.
		assertSame(R[0], Right.GetMSAnnotation());
		// The shift is the seed mass before E, where Right's first residue lines up.
		assertEquals(AntibodyUtils.GetSeqPRMScaled("ACD")[3], R[0].GetShift(), 1);
		// Six shared peaks at score 10 each give 60.
		assertEquals(60.0, R[0].GetScore(), 1e-9);
		assertNull(Inside.GetMSAnnotation());
		MSAlignmentType[] L = new SpecAlign(S, All, false, null).RunAlignmentLeft(null, null, 0.5);
		assertEquals(1, L.length);
		assertSame(Left.GetPRMSpectrum(), L[0].GetSpectrum());
		// Left starts with WY before the seed's A, so the shift is negative by WY's mass.
		assertEquals(-AntibodyUtils.GetSeqPRMScaled("WY")[2], L[0].GetShift(), 1);
		// Fewer than MIN_OVERLAPPING_PEAKS shared peaks: not aligned
		AntibodyUtils.MIN_OVERLAPPING_PEAKS = 7;
		// Right shares only 6 peaks, fewer than 7.
		assertEquals(0, new SpecAlign(S, All, false, null).RunAlignmentRight(0.5).length);
	}

	@Test
	public void SkipsSpectraOnAnotherTemplateOrBetterOnACompetitor()
	{
		Seed S = new ProteinSeed("ACDEFGHK");
		SpectrumNode Right = Node(0, "EFGHKMNPQ");
		InspectAnnotation Ann = new InspectAnnotation();
		Ann.Annotation = "EFGHKM+16NPQ";
		// The annotation's unmodified form, EFGHKMNPQ, is what the template sequences are compared
		// with.
		Right.SetInspectAnnotation(Ann);
		Template Own = new Template();
		Own.Sequence = "ACDEFGHKW";
		Template Other = new Template();
		Other.Sequence = "WEFGHKMNPQW";
		Own.NextInList = Other;
		SpectrumNode[] All = {Right};
		// Only the next template holds the spectrum's peptide, so the spectrum is not aligned.
		assertEquals(0, new SpecAlign(S, All, false, null).RunAlignmentRight(new Template[] {Own}, 0.5).length);
		Own.Sequence = "ACDEFGHKMNPQ";
		// Once the seed's own template holds the peptide, it aligns again.
		assertEquals(1, new SpecAlign(S, All, false, null).RunAlignmentRight(new Template[] {Own}, 0.5).length);
		String[] Competitors = {"EFGHKMNP"};
		// A competitor sequence that holds the peptide's start also excludes the spectrum.
		assertEquals(0, new SpecAlign(S, All, false, null).RunAlignmentRight(null, Competitors, 0.5).length);
	}

	@Test
	public void BestScoreCutOffKeepsTheBestAboveTheCutoff()
	{
		Seed S = new ProteinSeed("ACDEFGHK");
		double[] Scores = {60, 90, 75, 80};
		MSAlignmentType[] A = new MSAlignmentType[4];
		for (int i = 0; i < 4; i++)
			A[i] = new MSAlignmentType(Node(i, "ACD"), S, 0, Scores[i]);
		// Keeps scores above 70, best first, at most 2: 90 and 80. 75 is over the count and 60 is
		// under the cutoff.
		MSAlignmentType[] Best = MSAlignmentType.GetBestScoreCutOff(70, A, 2);
		assertEquals(2, Best.length);
		assertSame(A[1], Best[0]);
		assertSame(A[3], Best[1]);
	}

	@Test
	public void ConsensusKeepsSharedPeaksAndTheEndOnlyOnRequest()
	{
		Seed S = new ProteinSeed("ACDEFGHK");
		// The shifted peaks are {1000, 101000, 201000, 301000}, {1000, 101200, 151000, 301000} and
		// {101000, 301000, 501000}.
		MSAlignmentType[] A = {
			new MSAlignmentType(Node(0, new int[] {0, 100000, 200000, 300000}), S, 1000, 40),
			new MSAlignmentType(Node(1, new int[] {0, 100200, 150000, 300000}), S, 1000, 40),
			new MSAlignmentType(Node(2, new int[] {0, 200000, 400000}), S, 101000, 30)};
		GatherConsensus G = new GatherConsensus();
		ConsensusPRMSpectrum C = G.RunGatherAlignWithScoresRight(A, "m", S, null, false, false, 0.5);
		// 101067 is the mean of 101000, 101200 and 101000, rounded. Peaks under only one spectrum
		// (201000, 151000, 501000) fail MIN_PEAK_GROUP_SIZE 2.
		assertArrayEquals(new int[] {1000, 101067, 301000}, C.ScaledPeaks);
		// Each peak's score is the sum of its spectra's scores: two × 10, then three × 10.
		assertArrayEquals(new double[] {20, 30, 30}, C.PeakScores, 1e-9);
		assertEquals(Arrays.asList("run_0", "run_1"), C.SupportingSpectra[0]);
		assertEquals(3, ((ArrayList) C.OverlappingSpectra[1]).size());
		assertTrue(G.GetModelMatchString().endsWith("\n"));
		// The lone peak at 501000 has only spectrum 2 over it
		C = G.RunGatherAlignWithScoresRight(A, "m", S, null, false, true, 0.5);
		assertEquals(501000, C.ScaledPeaks[C.ScaledPeaks.length - 1]);
		// Clustering at 0.8 drops spectrum 1 (3 of its 4 peaks on spectrum 0); 1000 is then an end
		AntibodyUtils.MSALIGN_MIN_SIMILARITY = 0.8;
		C = G.RunGatherAlignWithScoresRight(A, "m", S, null, true, false, 0.5);
		assertArrayEquals(new int[] {101000, 301000}, C.ScaledPeaks);
		// A lone peak under 3 spectra: 10 - 2 * 5 misses falls below the group score
		AntibodyUtils.MIN_PEAK_GROUP_SIZE = 1;
		AntibodyUtils.APPLY_MATCH_PENALTY = true;
		AntibodyUtils.MISSING_PEAK_PENALTY = 5;
		C = G.RunGatherAlignWithScoresRight(A, "m", S, null, false, false, 0.5);
		// 501000 stays because only spectrum 2 covers it: 10 with no misses passes the score of 5.
		assertArrayEquals(new int[] {1000, 101067, 301000, 501000}, C.ScaledPeaks);
		AntibodyUtils.MIN_PEAK_GROUP_SCORE = 100;
		// A group score of 100 is above any peak here, so nothing is kept even with the end
		// requested.
		assertEquals(0, G.RunGatherAlignWithScoresLeft(A, "m", S, null, false, true, 0.5).ScaledPeaks.length);
	}

	@Test
	public void MergeJoinsOverlappingPeaksAndRefusesDisjointSets()
	{
		Object[] LeftKeys = {new ArrayList(Arrays.asList("a")), null, new ArrayList(Arrays.asList("a"))};
		Object[] RightKeys = {new ArrayList(Arrays.asList("b")), new ArrayList(Arrays.asList("b"))};
		// The right set's 100300 lies 0.3 Da from the left's 100000, inside 0.5, so the two sets
		// are merged.
		ConsensusPRMSpectrum M = ConsensusPRMSpectrum.MergePRMs(new int[] {-100000, 0, 100000}, new double[] {1, 1, 1}, LeftKeys, null,
			new int[] {100300, 200000}, new double[] {5, 5}, RightKeys, RightKeys, 0.5);
		// Everything moves by +100000 so the first left peak is 0; the merged pair lands at
		// 200000.
		assertArrayEquals(new int[] {0, 100000, 200000, 300000}, M.ScaledPeaks);
		// The merged peak's score is 1 + 5.
		assertArrayEquals(new double[] {1, 1, 6, 5}, M.PeakScores, 1e-9);
		assertEquals(Arrays.asList("a", "b"), M.OverlappingSpectra[2]);
		// The left supporting list is null, so only b is returned.
		assertEquals(Arrays.asList("b"), M.GetSupportingSpectra(new int[] {199000})[0]);
		// 150000 is 50 Da from both left peaks, so no peak lines up and the merge returns null.
		assertNull(ConsensusPRMSpectrum.MergePRMs(new int[] {0, 100000}, new double[] {1, 1}, null, null,
			new int[] {150000}, new double[] {1}, null, null, 0.5));
	}
}
