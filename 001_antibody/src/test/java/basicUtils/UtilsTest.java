/*
 * Tests the config-file and command-line parsers, the file-name helpers and the Inspect results
 * loader against small files in a temporary folder.
 */
package basicUtils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest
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
	public void ParseInputFileMatchesNamesIgnoringCaseAndSkipsCommentsAndBadLines() throws Exception
	{
		// The input mixes case ("SPECTRA", "spectra"), padded values, a comment, a blank line, an
		// unknown key ("bogus") and "fixedmod" with one value where two are required.
		String File = Write("cfg.txt", "# comment\n\nSPECTRA, a.mgf , a.in\nspectra,b.mgf,b.in\n"
				+ "fixedmod,C\nbogus,1\nPMTolerance,2.5\n");
		Hashtable Params = Utils.ParseInputFile(File, new String[] {"spectra", "fixedmod", "pmtolerance"}, new int[] {2, 2, 1});
		// Only spectra and pmtolerance survive. Fixedmod is dropped for its wrong value count, and
		// bogus for being unknown.
		assertEquals(2, Params.size());
		ArrayList Spectra = (ArrayList)Params.get("spectra");
		assertEquals(2, Spectra.size());
		// Values are trimmed, and repeated keys collect into one list in file order.
		assertArrayEquals(new String[] {"a.mgf", "a.in"}, (String[])Spectra.get(0));
		assertArrayEquals(new String[] {"b.mgf", "b.in"}, (String[])Spectra.get(1));
		assertArrayEquals(new String[] {"2.5"}, (String[])((ArrayList)Params.get("pmtolerance")).get(0));
	}

	@Test
	public void ParseInputFileOfMissingFileIsEmpty()
	{
		assertTrue(Utils.ParseInputFile(Tmp.getRoot() + "/none.txt", new String[] {"spectra"}, new int[] {2}).isEmpty());
	}

	@Test
	public void ParseCommandLineReadsValuesAndBareSwitches()
	{
		// "-x" is not a known option and is skipped. "-v" takes no value.
		Hashtable Opts = Utils.ParseCommandLine(new String[] {"-r", "in", "-v", "-x", "-w", "out"},
				new String[] {"-r", "-w", "-v"}, new boolean[] {true, true, false});
		assertEquals(3, Opts.size());
		assertEquals("in", Opts.get("-r"));
		assertEquals("out", Opts.get("-w"));
		// A bare switch is stored with an empty string, so a lookup finds it but it carries no
		// value.
		assertEquals("", Opts.get("-v"));
	}

	@Test
	public void FileNameParts()
	{
		// Only the dot in the final name counts as the extension dot, so the "b.c" directory stays
		// whole.
		assertEquals("/a/b.c/d", Utils.GetFileNameNoExtension("/a/b.c/d.trie"));
		assertEquals("d", Utils.GetBaseNameNoExtension("/a/b.c/d.trie"));
		assertEquals("trie", Utils.GetFileExtension("/a/b.c/d.trie"));
		assertEquals("", Utils.GetFileExtension("/a/b.c/d"));
		assertEquals("/a/b.c", Utils.GetFilePath("/a/b.c/d.trie"));
	}

	private static String Row(String File, int Scan, String Peptide)
	{
		// The row has 22 tab fields. The test reads index 13 (0.01) as FDR and index 19 (42) as
		// SpecFileOffset.
		return File + "\t" + Scan + "\t" + Peptide + "\tprot\t2\t5.5\t9\t0\t0\t0\t0\t0\t2\t0.01\t3.0\t1.0\t1.0\t0\t0\t42\t0\t0\n";
	}

	@Test
	public void LoadInspectResultsStripsFlanksAndModsAndKeysBySpectrum() throws Exception
	{
		// The "bad\tline" row is too short and is skipped. Flanks, including "-", are stripped,
		// and signed mod masses are removed.
		String File = Write("res.txt", "#SpectrumFile\tScan#\n" + Row("/d/run_tryp.mgf", 7, "K.PEPM+16K.R")
				+ "bad\tline\n" + Row("/d/run_tryp.mgf", 7, "-.OTHERK.A") + Row("/d/run_tryp.mgf", 8, "R.C-17.03AK.-"));
		InspectAnnotation[] Anns = InspectAnnotation.LoadInspectResultsFile(File);
		assertEquals(3, Anns.length);
		assertEquals("PEPMK", Anns[0].Annotation);
		assertEquals("CAK", Anns[2].Annotation);
		assertEquals(42, Anns[0].SpecFileOffset);
		assertEquals(0.01, Anns[0].FDR, 1e-9);
		Hashtable Hash = InspectAnnotation.LoadInspectResultsFileToHash(File);
		// Keys are base name, underscore and scan, so both scan-7 rows share "run_tryp_7". The
		// test expects the first row's annotation to be the one kept.
		assertEquals(2, Hash.size());
		assertEquals("PEPMK", ((InspectAnnotation)Hash.get("run_tryp_7")).Annotation);
	}
}
