/*
 * Starts CreateInspectInputFiles as a separate process and checks its exit status, the Inspect
 * input files it writes for each spectrum file, and its error message for a bad tolerance.
 */
package antibody;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs this module's own CreateInspectInputFiles (v2011.01.06) as a user does, in its own JVM.
 */
public class CreateInspectInputFilesTest
{
	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	/**
	 * Reuses the test's own classpath and merges stderr into the log file. Closing stdin gives the
	 * program end-of-input if it ever reads from it. The return value is the process exit code.
	 */
	private int Run(File Log, String... Args) throws Exception
	{
		String[] Command = new String[Args.length + 4];
		Command[0] = "java";
		Command[1] = "-cp";
		Command[2] = System.getProperty("java.class.path");
		Command[3] = "antibody.CreateInspectInputFiles";
		System.arraycopy(Args, 0, Command, 4, Args.length);
		Process P = new ProcessBuilder(Command).redirectErrorStream(true).redirectOutput(Log).start();
		P.getOutputStream().close();
		return P.waitFor();
	}

	@Test
	public void WritesOneFilePerSpectrumFileWithItsOwnDefaults() throws Exception
	{
		File Spectra = Folder.newFolder("spectra");
		Files.writeString(new File(Spectra, "run_tryp.mgf").toPath(), "BEGIN IONS\nEND IONS\n");
		Files.writeString(new File(Spectra, "run_chymo.mgf").toPath(), "BEGIN IONS\nEND IONS\n");
		File Out = Folder.newFolder("out");
		// Two spectrum files give two .in files. Even with "-p Pepsin", the trypsin run's file is
		// expected to say protease None, followed by the default tolerances and the fixed cysteine
		// mod.
		assertEquals(0, Run(Folder.newFile(), "-r", Spectra.getPath(), "-w", Out.getPath(), "-p", "Pepsin"));
		assertEquals(2, Out.list().length);
		assertEquals("spectra," + Spectra + "/run_tryp.mgf\nprotease,None\nPMTolerance,3.0\nIonTolerance,0.5\nmod,57.0,C,fix\n",
			Files.readString(new File(Out, "run_tryp.in").toPath()));
		File Log = Folder.newFile();
		// A non-numeric fragment tolerance makes the program exit with status 255 and write the
		// error text to the log.
		assertEquals(255, Run(Log, "-r", Spectra.getPath(), "-w", Out.getPath(), "-f", "x"));
		assertTrue(Files.readString(Log.toPath()).contains("ERROR: Ill-formated fragment mass tolerance 'x'"));
	}
}
