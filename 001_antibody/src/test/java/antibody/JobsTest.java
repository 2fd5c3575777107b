/*
 * Runs the command-line programs end to end, each as a separate java process, on copies of an
 * example folder, and checks their logs and output files. RunExample runs run.cfg once into Base.
 * Most tests then start their own runs in that folder under new output names, and a few make fresh
 * copies with Example. Run fails a test on an unexpected exit code or on any output that contains
 * "Exception".
 */
package antibody;

import static org.junit.Assert.*;

import basicUtils.InspectAnnotation;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job as a user does: the README's example copied to a fresh folder, the programs started
 * as their own processes, the stand-ins in stubs/ for Inspect, PepNovo and MSGF.
 */
public class JobsTest
{
	/**
	 * One temporary folder holds everything for the whole class: example copies, logs, and files
	 * the tests write.
	 */
	@ClassRule
	public static TemporaryFolder Folder = new TemporaryFolder();

	// The run of run.cfg that several jobs start from
	private static File Base;
	/**
	 * Console output of the base run. Later tests read its counts, such as the number of Inspect
	 * annotations.
	 */
	private static String BaseLog;
	/**
	 * Text of the Inspect input file that the base run used.
	 */
	private static String BaseInput;

	/**
	 * Runs once before any test. Every test that reads Base depends on the files this run leaves
	 * there.
	 */
	@BeforeClass
	public static void RunExample() throws Exception
	{
		Base = Example("base");
		BaseLog = Tester(Base, "run.cfg", "run_out.txt");
		BaseInput = Read(Base, "sample_tryp.in");
	}

	/* A copy of example/ with its configs pointing at it, and its Inspect input files */
	private static File Example(String Name) throws Exception
	{
		File Dir = Folder.newFolder(Name);
		File Stubs = new File("../stubs").getCanonicalFile();
		// Copies the example tree relative to the working directory and replaces the @DIR@ and
		// @STUBS@ placeholders in every file with absolute paths, so each copy's configs point
		// into itself.
		Files.walk(new File("../example").toPath()).forEach(P -> {
			try
			{
				File To = new File(Dir, new File("../example").toPath().relativize(P).toString());
				if (P.toFile().isDirectory())
					To.mkdirs();
				else
					Files.writeString(To.toPath(), Files.readString(P).replace("@DIR@", Dir.getPath()).replace("@STUBS@", Stubs.getPath()));
			}
			catch (Exception E)
			{
				// forEach's lambda cannot throw a checked exception, so it is wrapped and the test
				// fails.
				throw new RuntimeException(E);
			}
		});
		// Writes the Inspect .in files for the copied spectra into the copy before any job runs.
		Run(0, "antibody.CreateInspectInputFiles", "-r", Dir + "/spectra", "-w", Dir.getPath());
		return Dir;
	}

	/* Runs a main class in its own JVM with no standard input; returns what it printed */
	private static String Run(int ExitCode, String... Args) throws Exception
	{
		// The child JVM gets the test's own classpath so it loads the same program classes.
		ArrayList Command = new ArrayList(Arrays.asList("java", "-cp", System.getProperty("java.class.path")));
		Command.addAll(Arrays.asList(Args));
		File Log = Folder.newFile();
		// stderr is merged into stdout and both go to a temp file, so error messages end up in the
		// returned output.
		Process P = new ProcessBuilder(Command).redirectErrorStream(true).redirectOutput(Log).start();
		// Closing the child's stdin means any read gets end of stream instead of waiting.
		P.getOutputStream().close();
		assertEquals(ExitCode, P.waitFor());
		String Output = Files.readString(Log.toPath());
		// Any text containing "Exception" fails the test even when the exit code matches, and the
		// whole output is the failure message.
		assertFalse(Output, Output.contains("Exception"));
		return Output;
	}

	private static String Tester(File Dir, String Config, String Output, String... Options) throws Exception
	{
		// Paths are the folder plus a slash plus the config or output name; extra options are
		// appended after -r.
		ArrayList Args = new ArrayList(Arrays.asList("antibody.AntibodyTester", "-i", Dir + "/" + Config, "-o", Dir + "/" + Output, "-r", Dir + "/"));
		Args.addAll(Arrays.asList(Options));
		return Run(0, (String[]) Args.toArray(new String[0]));
	}

	private static String Read(File Dir, String Name) throws Exception
	{
		return Files.readString(new File(Dir, Name).toPath());
	}

	private static int Annotations(String Log)
	{
		// Returns the count just before the first " Inspect annotations"; (?s) and the greedy .*
		// remove everything up to the last "Loaded " before it, so "...Loaded 103
		// PRMSpectra\nLoaded 17 Inspect annotations" gives 17.
		return Integer.parseInt(Log.split(" Inspect annotations")[0].replaceAll("(?s).*Loaded ", ""));
	}

	/* The final sequence of the output's first path, checked against the hard-coded aBTLA chain */
	private static void AssertFinalSequence(String Output)
	{
		assertTrue(Output.contains("# ----SEED INFO----"));
		assertTrue(Output.contains("### Path 0 ###"));
		// Only the first "# Final Seq: " line is checked, which is the first path's.
		String Final = Output.split("# Final Seq: ")[1].split("\n")[0];
		// Dashes separate pieces and are not residues, so they are not counted in the length.
		int Length = Final.replace("-", "").length();
		assertTrue(Final, Length >= 60);
		// At least 80% of residues must be correct, e.g. 48 of 60.
		assertTrue(Final, AntibodyUtils.GetFullSequenceCorrectness(Final, 0.5) >= 0.8 * Length);
	}

	@Test
	public void DatabasePiecesRunBuildsItsDatabasesAndSequencesEachPath() throws Exception
	{
		// The base run leaves its built database and a constraint file naming a template in the
		// folder.
		assertTrue(new File(Base, "mouse_heavy_mouse_light_combined_RS.trie").exists());
		assertTrue(Read(Base, "mouse_heavy_mouse_light_combined_Constraints.txt").contains("2.mouse_heavy.IGHG-a"));
		assertTrue(BaseLog.contains("Selected 1 paths"));
		AssertFinalSequence(Read(Base, "run_out.txt"));
	}

	@Test
	public void ContaminantsAreSearchedBesideTheDatabase() throws Exception
	{
		// The Inspect input must list both the antibody database and the contaminant database,
		// each on a line of its own.
		assertTrue(BaseInput.contains("DB," + Base + "//mouse_heavy_mouse_light_combined_RS.trie\n"));
		assertTrue(BaseInput.contains("DB," + Base + "/contaminants_RS.trie\n"));
	}

	@Test
	public void PepNovoMakesThePRMSpectra() throws Exception
	{
		// The tryp PRM file holds 52 spectra, and the last one, at index 51, has scan 51.
		PRMSpectrum[] Spectra = PRMSpectrum.LoadAllPRMSpectrum(Base + "/spectra/sample_tryp.prm");
		assertEquals(52, Spectra.length);
		assertEquals(51, Spectra[51].ScanNumber);
		assertTrue(BaseLog.contains("Loaded 103 PRMSpectra"));
	}

	@Test
	public void CombinedDatabaseRunUsesItsConstraintFileAndGivenPRMs() throws Exception
	{
		// The log must show that combined.cfg's constraint file was used.
		String Log = Tester(Base, "combined.cfg", "combined_out.txt");
		assertTrue(Log.contains("Template Constraint File: " + Base + "/mouse_heavy_mouse_light_combined_Constraints.txt"));
		AssertFinalSequence(Read(Base, "combined_out.txt"));
	}

	@Test
	public void ScoreCutoffsAreLearnedFromAnyGivenPRMs() throws Exception
	{
		// PRMs of spectra that no annotation names, so none is scored; then PRM scores 30 times larger
		for (String Name : new String[] {"renamed", "loud"})
		{
			// Each pass starts again from the unchanged combined.cfg and points it at the
			// rewritten PRM files.
			String Config = Read(Base, "combined.cfg");
			for (String Enzyme : new String[] {"tryp", "chymo"})
			{
				String PRMs = Read(Base, "spectra/sample_" + Enzyme + ".prm");
				// "renamed" changes the spectrum file names in the headers. "loud" multiplies the
				// second number on each line of exactly two whitespace-free fields, which are the
				// peak lines; headers have more fields and are left as they are.
				PRMs = Name.equals("renamed") ? PRMs.replace(".mgf", "_renamed.mgf")
					: Pattern.compile("(?m)^(\\S+) (\\S+)$").matcher(PRMs).replaceAll(M -> M.group(1) + " " + 30 * Double.parseDouble(M.group(2)));
				Files.writeString(new File(Base, Name + "_" + Enzyme + ".prm").toPath(), PRMs);
				Config = Config.replace("spectra/sample_" + Enzyme + ".prm", Name + "_" + Enzyme + ".prm");
			}
			Files.writeString(new File(Base, Name + ".cfg").toPath(), Config);
			Tester(Base, Name + ".cfg", Name + "_out.txt");
			// Only checks that a final sequence is still produced with the changed scores.
			assertTrue(Read(Base, Name + "_out.txt").contains("# Final Seq: "));
		}
	}

	@Test
	public void GenomicRunSequencesFromTheSixFrameTranslation() throws Exception
	{
		// Uses a fresh copy so the genomic build does not mix with Base's files.
		File Dir = Example("genomic");
		Tester(Dir, "genomic.cfg", "genomic_out.txt", "-x");
		// Constraint names come from the six-frame records, which are named
		// chromosome_strandframe_start.
		assertTrue(Read(Dir, "genome_Constraints.txt").contains("chr1_+1_"));
		String Output = Read(Dir, "genomic_out.txt");
		assertTrue(Output.contains("# GenomicSeq: " + Dir + "/genome.fa"));
		AssertFinalSequence(Output);
		// An oracle that names none of the spectra leaves the peak group score as it was
		Files.writeString(new File(Dir, "renamed.txt").toPath(), Read(Dir, "oracle.txt").replace("sample_", "renamed_"));
		Tester(Dir, "genomic.cfg", "oracle_out.txt", "-q", Dir + "/renamed.txt");
		// The min HMM match state score stays at 10.0 when the oracle matches no spectra.
		assertTrue(Read(Dir, "oracle_out.txt").contains("# Min HMM Match State Score: 10.0\n"));
	}

	@Test
	public void TemplateTestWritesOneRowPerSeed() throws Exception
	{
		Tester(Base, "run.cfg", "test_out.txt", "-t");
		// After the "#SeedSeq" header, split gives the rest of the header line and then one row
		// per seed; split drops the trailing empty string, hence NUM_TEST_SEEDS + 1.
		String[] Rows = Read(Base, "test_out.table").split("#SeedSeq")[1].split("\n");
		assertEquals(AntibodyUtils.NUM_TEST_SEEDS + 1, Rows.length);
		// A seed that spectra cover gains correct residues: columns Extended and Correct
		String Row = Arrays.stream(Rows).filter(R -> R.startsWith("LTSYGVSWVR\t")).findFirst().get();
		// Field 4 of the row must be above zero.
		assertTrue(Row, Integer.parseInt(Row.split("\t")[4]) > 0);
	}

	@Test
	public void TemplateTestDrawsTheRecruitmentHistogram() throws Exception
	{
		String Log = Tester(Base, "run.cfg", "hist_out.txt", "-t", "-h", Base + "/hist.png", "-q", Base + "/oracle.txt");
		// The image path is taken from the log line that announces it.
		String Image = Log.split("Creating HistogramFile: ")[1].split("\n")[0];
		// ImageIO.read returns null for data it cannot decode, so a non-null result means a
		// readable image was written.
		assertNotNull(ImageIO.read(new File(Image)));
		// No histogram line may report a true count of zero.
		assertFalse(Log.contains(", True: 0,"));
	}

	@Test
	public void DivergenceTestSummarisesEachReducedDatabase() throws Exception
	{
		Tester(Base, "run.cfg", "div_out.txt", "-d");
		String[] Lines = Read(Base, "div_out_Summary.txt").split("\n");
		// One line a path for each of 20 rounds over 7 coverages, the first path's starting [0]
		assertEquals(140, Arrays.stream(Lines).filter(L -> L.startsWith("[0]:")).count());
		// The first line is path 0 at coverage 95.
		assertTrue(Lines[0], Lines[0].startsWith("[0]:95\t"));
		// A row and a path's seed info count that path alone: its seeds, one a piece of its final
		// sequence, and their residues
		int Round = -1;
		for (String Line : Lines)
		{
			// Round goes up at each path-0 line, so Round / 7 is the repeat number used in the
			// output file names.
			if (Line.startsWith("[0]:"))
				Round++;
			String[] Row = Line.split(":", 2)[1].split("\t");
			// Row[0] is the coverage, and the "[k]" index picks the text after "### Path k"; the +
			// 1 skips the text before "### Path 0".
			String Path = Read(Base, "div_out_Cov" + Row[0] + "_" + Round / 7 + ".txt").split("### Path ")[Integer.parseInt(Line.substring(1, Line.indexOf(']'))) + 1];
			int Residues = 0;
			// Adds up the lengths of the seed sequences, the text between ": " and " -> " on each
			// "# Seed[" line.
			for (String Seed : Path.split("\n"))
				if (Seed.startsWith("# Seed["))
					Residues += Seed.split(": ")[1].split(" -> ")[0].length();
			assertTrue(Path, Path.contains("# Seed Coverage: " + (double) Residues + " - "));
			// Row[2] must equal the number of dash-separated pieces in that path's final sequence.
			assertEquals(Line, Path.split("# Final Seq: ")[1].split("\n")[0].split("-").length, Integer.parseInt(Row[2]));
		}
	}

	@Test
	public void BlindAndMutationSearchesAddTheirResultsToTheSeeds() throws Exception
	{
		// With -x and -k, the blind search output must include an M+16 result, and the log after
		// the seed step must not report zero blind results.
		String Log = Tester(Base, "run.cfg", "blind_out.txt", "-x", "-k", Base + "/oracle.txt");
		assertTrue(Read(Base, "blind_out_CombinedInspectOutput_Blind.out").contains("M+16"));
		assertFalse(Log.split("results to seeds----")[1].contains("Loaded 0 blind results"));
		// With -f every search allows a mutation, so more spectra are identified than without
		Log = Tester(Base, "run.cfg", "free_out.txt", "-f");
		// -f output contains K+14 results, and the log reports more Inspect annotations than the
		// base run.
		assertTrue(Read(Base, "free_out_CombinedInspectOutput_FreeMod.out").contains("K+14"));
		assertTrue(Annotations(Log) > Annotations(BaseLog));
		assertTrue(Read(Base, "free_out.txt").contains("# Final Seq: "));
	}

	@Test
	public void MSGFRescoresTheResultsBeforeTheDecoyCut() throws Exception
	{
		// A fresh copy set up for MSGF.
		File Dir = Example("msgf");
		Tester(Dir, "msgf.cfg", "msgf_out.txt");
		assertTrue(Read(Dir, "sample_tryp_MSGF.txt").startsWith("#"));
		// MSGF output has a header line starting with "#" that ends with a SpecProb column.
		assertTrue(Read(Dir, "sample_tryp_MSGF.txt").split("\n")[0].endsWith("\tSpecProb"));
		String Kept = Read(Dir, "msgf_out_CombinedInspectOutput_P01.txt");
		// No kept result has a field beginning with "XXX.".
		assertFalse(Kept.contains("\tXXX."));
		AssertFinalSequence(Read(Dir, "msgf_out.txt"));
	}

	@Test
	public void ScoringOptionsReachTheRun() throws Exception
	{
		// Starts the run with every scoring option and checks that each one appears in the log or
		// the output header.
		String Log = Tester(Base, "run.cfg", "opt_out.txt", "-q", Base + "/oracle.txt", "-p", "-s", "-a", "-w", "0.05");
		// The log must contain " -p 0.05 " once -w 0.05 is given.
		assertTrue(Log.contains(" -p 0.05 "));
		String Output = Read(Base, "opt_out.txt");
		assertTrue(Output.contains("# All2All Spectra Similarity in HMM: "));
		assertTrue(Output.contains("# HMM Match Miss Penalty: "));
		assertTrue(Output.contains("# Oracle File: " + Base + "/oracle.txt"));
		AssertFinalSequence(Output);
	}

	@Test
	public void MissingArgumentsOrSettingsStopTheRun() throws Exception
	{
		// Without -o, the program prints usage and exits 0.
		assertTrue(Run(0, "antibody.AntibodyTester", "-i", "x.cfg").contains("-o [FILE] The output file"));
		File Config = Folder.newFile("bad.cfg");
		// Each config adds the setting the one before it lacked, so each check has to report its
		// own error and exit with 1.
		Files.writeString(Config.toPath(), "dbrootname,mouse_heavy\n");
		assertTrue(Run(1, "antibody.AntibodyTester", "-i", Config.getPath(), "-o", "x").contains("ERROR: Must specify Spectra in Config file"));
		Files.writeString(Config.toPath(), "spectra,a.mgf,a.in\n");
		assertTrue(Run(1, "antibody.AntibodyTester", "-i", Config.getPath(), "-o", "x").contains("ERROR: Must specify either DBCombined"));
		Files.writeString(Config.toPath(), "spectra,a.mgf,a.in\ndbrootname,mouse_heavy\nprms,a.prm\n");
		assertTrue(Run(1, "antibody.AntibodyTester", "-i", Config.getPath(), "-o", "x").contains("ERROR: Must specify InspectPath"));
	}

	@Test
	public void CreateInspectInputFilesWritesOneFilePerSpectrumFile() throws Exception
	{
		File Dir = Folder.newFolder("in");
		// Given a single spectrum file, the program writes one .in file named after it.
		Run(0, "antibody.CreateInspectInputFiles", "-r", Base + "/spectra/sample_chymo.mgf", "-w", Dir.getPath(), "-c", "58.5");
		assertEquals(Arrays.asList("sample_chymo.in"), Arrays.asList(Dir.list()));
		// The expected file holds the spectrum path, Chymotrypsin as the protease, tolerances 2.0
		// and 0.5, and a fixed C mod of 58.5 from -c.
		assertEquals("spectra," + Base + "/spectra/sample_chymo.mgf\nprotease,Chymotrypsin\nPMTolerance,2.0\nIonTolerance,0.5\nmod,58.5,C,fix\n",
			Read(Dir, "sample_chymo.in"));
		// A parent mass tolerance that is not a number ends the run with exit code 4.
		assertTrue(Run(4, "antibody.CreateInspectInputFiles", "-r", Dir.getPath(), "-w", Dir.getPath(), "-m", "x").contains("Ill-formated parent mass tolerance 'x'"));
	}

	@Test
	public void MSAlignmentResultLinesLoadWithoutTheirModifications() throws Exception
	{
		// Every column is "1" except the ones set below, so numeric parsing works in each column.
		String[] Columns = new String[48];
		Arrays.fill(Columns, "1");
		Columns[MSAlignmentAnnotation.InspectColumns.BestSpectrumPath] = "/d/run_tryp.mgf:12:3456";
		Columns[MSAlignmentAnnotation.InspectColumns.Peptide] = "K.PEPM+16TIDE.R";
		Columns[MSAlignmentAnnotation.InspectColumns.ProteinName] = "aBTLA";
		Columns[MSAlignmentAnnotation.InspectColumns.ModelPValue] = "0.002";
		Columns[MSAlignmentAnnotation.InspectColumns.KnownModAnnotation] = "K.PEPTM+32IDE.R";
		Columns[MSAlignmentAnnotation.InspectColumns.KnownModScore] = "7.5";
		// 45 columns, then the known-mod columns up to the annotation and up to its score
		String Lines = "#header\n";
		// Writes four lines with 45, 46, 47 and 48 columns.
		for (int Count = 45; Count <= 48; Count++)
			Lines += String.join("\t", Arrays.copyOf(Columns, Count)) + "\n";
		File Results = Folder.newFile();
		// The short last line does not load; four results load.
		Files.writeString(Results.toPath(), Lines + "short\tline\n");
		// Loading waits for no Enter
		InputStream Console = System.in;
		// One newline is queued on stdin; since it is still there afterwards, the loader did not
		// read standard input.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		InspectAnnotation[] Loaded = MSAlignmentAnnotation.LoadInspectResultsFile(Results.getPath());
		assertEquals(1, System.in.available());
		// Restores the real stdin for later tests.
		System.setIn(Console);
		assertEquals(4, Loaded.length);
		MSAlignmentAnnotation Ann = (MSAlignmentAnnotation) Loaded[0];
		// The flanking residues "K." and ".R" are removed, and the modification is kept in
		// Annotation but not in UnModdedAnn.
		assertEquals("PEPM+16TIDE", Ann.Annotation);
		assertEquals("PEPMTIDE", Ann.UnModdedAnn);
		// The scan number is the middle field of "file:scan:offset".
		assertEquals(12, Ann.ScanNumber);
		// FDR is read from the ModelPValue column.
		assertEquals(0.002, Ann.FDR, 1e-12);
		// A line too short to reach the known-mod annotation keeps the Peptide column's
		// annotation.
		assertEquals("PEPM+16TIDE", Loaded[1].Annotation);
		// Once the known-mod annotation is present it replaces the annotation; its FScore of 1
		// equals the fill value.
		assertEquals("PEPTM+32IDE", Loaded[2].Annotation);
		assertEquals(1, Loaded[2].FScore, 0);
		// With the score column present, FScore is 7.5.
		assertEquals(7.5, Loaded[3].FScore, 0);
	}
}
