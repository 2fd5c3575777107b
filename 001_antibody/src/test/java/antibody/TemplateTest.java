/*
 * Tests how Template objects are built, saved and combined, along with the p-value cutoff. The
 * Ann, Make and Write helpers give each test annotations, templates and files in a fresh temporary
 * folder. Make turns each peptide into an annotation with scan number ID * 10 + i, so templates
 * never share a scan, then hands the list to CreateAnchors. The tests check several things:
 * constraint files read back the same, templates come from trie and index files, anchor seeds
 * merge, the best template set is picked, and decoy-based filtering works.
 */
package antibody;

import static org.junit.Assert.*;

import basicUtils.InspectAnnotation;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateTest
{
	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so files written by one
	 * test are not seen by another.
	 */
	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	static InspectAnnotation Ann(String Peptide, int Scan)
	{
		InspectAnnotation A = new InspectAnnotation();
		A.Annotation = Peptide;
		A.SpectrumFile = "/data/run.mgf";
		A.ScanNumber = Scan;
		return A;
	}

	static Template Make(int ID, String Path, int ClassNum, String Sequence, String[] Peptides)
	{
		Template T = new Template();
		T.ProteinID = ID;
		T.TemplateName = Path + ID;
		T.Path = Path;
		T.ClassNum = ClassNum;
		T.Sequence = Sequence;
		ArrayList Anns = new ArrayList();
		for (int i = 0; i < Peptides.length; i++)
			Anns.add(Ann(Peptides[i], ID * 10 + i));
		T.CreateAnchors(Anns, null, false);
		return T;
	}

	String Write(String Name, String Text) throws Exception
	{
		File F = Folder.newFile(Name);
		FileWriter W = new FileWriter(F);
		W.write(Text);
		W.close();
		return F.getPath();
	}

	@Test
	public void ConstraintFileRoundTrips() throws Exception
	{
		// Both templates have no peptides, so the round trip only carries ID, path, class, name
		// and sequence.
		Template[] Ts = {Make(0, "mouse_heavy", 1, "QVQLK", new String[0]), Make(3, "mouse_heavy", 2, "AKTTPPSVY", new String[0])};
		String File = Folder.getRoot() + "/c.txt";
		assertTrue(Template.WriteConstraintsToFile(Ts, File));
		Template[] Back = Template.LoadAllTemplateConstraints(File);
		assertEquals(2, Back.length);
		for (int i = 0; i < 2; i++) {
			assertEquals(Ts[i].ProteinID, Back[i].ProteinID);
			assertEquals(Ts[i].Path, Back[i].Path);
			assertEquals(Ts[i].ClassNum, Back[i].ClassNum);
			assertEquals(Ts[i].TemplateName, Back[i].TemplateName);
			assertEquals(Ts[i].Sequence, Back[i].Sequence);
		}
		// A file that does not exist gives null rather than an empty array.
		assertNull(Template.LoadAllTemplateConstraints(Folder.getRoot() + "/missing.txt"));
	}

	@Test
	public void CombinedTrieGivesPathAndClassFromNames() throws Exception
	{
		String Trie = Write("db.trie", "QVQLK*AKTTP*MDYW*");
		// Each index line is an offset into the trie and a name. The offsets 0, 6 and 12 are where
		// the '*'-separated sequences start.
		Write("db.index", "0\t1.mouse_heavy.IGHV-a\n6\t2.mouse_heavy.IGHG.x\n12\t1.aBTLA\n");
		Template[] Ts = Template.CreateTemplatesFromDB(Trie);
		assertEquals(3, Ts.length);
		assertEquals("AKTTP", Ts[1].Sequence);
		assertEquals(1, Ts[1].ProteinID);
		assertEquals("2.mouse_heavy.IGHG.x", Ts[1].TemplateName);
		assertEquals("mouse_heavy", Ts[1].Path);
		assertEquals(2, Ts[1].ClassNum);
		assertEquals("mouse_heavy", Ts[0].Path);
		assertEquals(1, Ts[0].ClassNum);
		// "1.aBTLA" has no third dot field, so the whole name becomes the Path while ClassNum
		// still comes from the leading "1".
		assertEquals("1.aBTLA", Ts[2].Path);
		assertEquals(1, Ts[2].ClassNum);
		Template[] G = GenomicTemplate.CreateGenomicConstraintFile(Trie);
		// Genomic templates take their Path from the trie's base name ("db") instead of from the
		// index names.
		assertEquals("db", G[2].Path);
		assertEquals("MDYW", G[2].Sequence);
		assertNull(Template.CreateTemplatesFromDB(Folder.getRoot() + "/none.trie"));
	}

	@Test
	public void AnchorsAreRunsOfOverlappingPeptidesInOrder()
	{
		// AYIAK [3,8) and IAKQR [5,10) overlap; SHFSR [16,21) stands alone; WWW is not on the template
		Template T = Make(0, "p", 1, "MKTAYIAKQRQISFVKSHFSRQLEE", new String[] {"SHFSR", "IAKQR", "WWW", "AYIAK"});
		Seed First = T.Anchors;
		assertEquals("AYIAKQR", First.AnchoredSeedSequence);
		assertEquals(2, First.SupportingSpectra.size());
		// The arrays have one entry per boundary, so 8 for the 7-residue seed. AYIAK spans
		// boundaries 0–5 and IAKQR spans 2–7, which gives overlap 2 on 2–5. Support marks where a
		// peptide ends: 0, 5, 2 and 7.
		assertArrayEquals(new int[] {1, 1, 2, 2, 2, 2, 1, 1}, First.GetSiteOverlap(0.5));
		assertArrayEquals(new int[] {1, 0, 1, 0, 0, 1, 0, 1}, First.GetSiteSupport(0.5));
		// Boundary 3 lies inside both peptides, and the test expects twice the minimum peak group
		// score there.
		assertEquals(2 * AntibodyUtils.MIN_PEAK_GROUP_SCORE, First.SeedPRMScores[3], 1e-9);
		// Seeds are linked in template order, even though SHFSR came first in the input.
		assertEquals("SHFSR", First.NextSeed.SeedSequence);
		assertNull(First.NextSeed.NextSeed);
	}

	@Test
	public void AddedPeptideBridgingTwoSeedsJoinsThem()
	{
		Template T = Make(0, "p", 1, "MKTAYIAKQRQISFVKSHFSRQLEE", new String[] {"AYIAK", "SHFSR"});
		// KQRQISFVKS covers [7,17). It overlaps K7 of AYIAK and S16 of SHFSR, so the two seeds
		// merge into [3,21), which is 18 residues.
		T.AddAnchor(Ann("KQRQISFVKS", 99));
		assertEquals("AYIAKQRQISFVKSHFSR", T.Anchors.SeedSequence);
		assertEquals(3, T.Anchors.SupportingSpectra.size());
		assertNull(T.Anchors.NextSeed);
	}

	@Test
	public void ChoosesBestSupportedPerSlotAndDropsThinPaths()
	{
		String S = "AAAKCCCKDDDKEEEK";
		Template Heavy1 = Make(0, "heavy", 1, S, new String[] {"AAAK", "CCCK", "DDDK"});
		Template Light1 = Make(1, "light", 1, S, new String[] {"AAAK", "CCCK"});
		Template Heavy2 = Make(2, "heavy", 2, S, new String[] {"EEEK"});
		Template Heavy1b = Make(3, "heavy", 1, S, new String[] {"EEEK"});
		Template Other = Make(4, "other", 1, S, new String[] {"DDDK"});
		Template Empty = Make(5, "empty", 1, S, new String[0]);
		Light1.AddForbiddenEdge(Heavy1);
		// The input array is shuffled, so the result must not depend on array order. The test
		// expects one head: Heavy1 (three peptides) rather than Heavy1b (one) for class 1,
		// followed by Heavy2 for class 2. Light1 and Other are left out.
		Template[] Heads = Template.ChooseBestTemplateSetMultiPath(new Template[] {Other, Empty, Heavy2, Light1, Heavy1b, Heavy1}, 2);
		assertEquals(1, Heads.length);
		assertSame(Heavy1, Heads[0]);
		assertSame(Heavy2, Heavy1.NextInList);
		assertNull(Heavy2.NextInList);
	}

	@Test
	public void PValueKeepsTargetsAboveDecoyCutoff() throws Exception
	{
		String Rows = "#SpectrumFile\tScan#\n";
		String[][] Spec = {{"1", "P1", "1e-10"}, {"1", "XXX.P1", "3e-10"}, {"2", "P2", "1e-9"}, {"3", "XXX.P3", "1e-8"},
			{"4", "P4", "1e-7"}, {"5", "XXX.P5", "1e-6"}, {"6", "P6", "1e-5"}};
		for (int i = 0; i < Spec.length; i++) {
			String Line = "run.mgf\t" + Spec[i][0] + "\tK.PEP.R\t" + Spec[i][1];
			// Columns 4–21 are zero filler, which puts the p-value at index 22 with the protein
			// name at index 3. Decoys are marked by the "XXX." prefix.
			for (int c = 4; c < 22; c++) Line += "\t0";
			Rows += Line + "\t" + Spec[i][2] + "\n";
		}
		String Out = Folder.getRoot() + "/out.txt";
		PValue.PerformPValueCutoffWithDecoys(Write("raw.txt", Rows), Out, 0.5, 0);
		List Lines = Files.readAllLines(new File(Out).toPath());
		// Only the header and targets P1, P2 and P4 remain. The decoy that shares scan 1 and every
		// row from scan 5 on are gone.
		assertEquals(4, Lines.size());
		assertEquals("#SpectrumFile\tScan#", Lines.get(0));
		assertTrue(((String)Lines.get(1)).startsWith("run.mgf\t1\tK.PEP.R\tP1\t"));
		assertTrue(((String)Lines.get(2)).startsWith("run.mgf\t2\t"));
		assertTrue(((String)Lines.get(3)).startsWith("run.mgf\t4\t"));
	}
}
