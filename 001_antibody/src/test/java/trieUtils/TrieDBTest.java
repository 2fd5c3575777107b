/*
 * Tests TrieDB peptide lookup over a '*'-separated trie with its index, and six-frame translation
 * of a FASTA genome into ORF records.
 */
package trieUtils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sixFrameUtils.SixFrameBuilder;

public class TrieDBTest
{
	@Rule
	public TemporaryFolder Tmp = new TemporaryFolder();

	private String Write(String Name, String Text) throws Exception
	{
		File F = Tmp.newFile(Name);
		Files.write(F.toPath(), Text.getBytes());
		return F.getPath();
	}

	@Test
	public void GetAllLocationsFindsEveryOccurrenceInEveryProtein() throws Exception
	{
		String Trie = Write("db.trie", "PEPKPEP*AKPEPK*");
		Write("db.index", "0\tprotA\n8\tprotB\n");
		TrieDB DB = new TrieDB(Trie);
		ArrayList Locs = DB.GetAllLocations("PEP");
		assertEquals(3, Locs.size());
		// Each location is global offset, protein index, offset within that protein, and protein
		// name. protB starts at 8, so global 10 is local 2.
		assertArrayEquals(new Object[] {0, 0, 0, "protA"}, (Object[])Locs.get(0));
		assertArrayEquals(new Object[] {4, 0, 4, "protA"}, (Object[])Locs.get(1));
		assertArrayEquals(new Object[] {10, 1, 2, "protB"}, (Object[])Locs.get(2));
		assertEquals(0, DB.GetAllLocations("PKA").size());
		assertEquals("protB", DB.getProteinName(1));
	}

	@Test
	public void SixFrameTranslationFindsReverseStrandGene() throws Exception
	{
		// MKWVTFHDELGR between two stops, written on the reverse strand, lower case
		String Gene = "TGAATGAAATGGGTTACCTTTCATGATGAACTGGGCCGTTAA";
		String Reverse = "";
		// Builds the reverse complement by mapping each base through ACGT to TGCA while walking
		// backwards.
		for (int i = Gene.length() - 1; i >= 0; i--)
			Reverse += "TGCA".charAt("ACGT".indexOf(Gene.charAt(i)));
		// Lower case, a two-base prefix and a sequence split across lines all have to be handled
		// for the ORF to be found.
		String Genome = Write("g.fa", ">chr9 test\ncc" + Reverse.toLowerCase() + "\ng\n");
		String Out = Tmp.getRoot() + "/orfs.fasta";
		assertTrue(SixFrameBuilder.BuildSixFrameChromosome(Genome, Out, 100000));
		String Text = new String(Files.readAllBytes(new File(Out).toPath()));
		assertTrue(Text, Text.contains(">chr9_-2_41\nMKWVTFHDELGR\n"));
		// With a maximum length of 5 the ORF is cut into pieces. The second header's number is 15
		// lower, which is five codons of three bases.
		assertTrue(SixFrameBuilder.BuildSixFrameChromosome(Genome, Out, 5) && new String(Files.readAllBytes(new File(Out).toPath())).contains(">chr9_-2_41\nMKWVT\n>chr9_-2_26\nFHDEL\n"));
		assertFalse(SixFrameBuilder.BuildSixFrameChromosome(Tmp.getRoot() + "/missing.fa", Out, 100000));
	}
}
