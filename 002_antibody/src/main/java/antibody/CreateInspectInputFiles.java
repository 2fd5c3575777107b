package antibody;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Writes one search parameter file (.in) for each spectrum file in a directory.
 */
public class CreateInspectInputFiles {

	public static final double defaultCysMass = 57.00;
	
	public static final String UsageInfo = 
		"antibody.CreateInspectInputFiles.java version 2011.01.06\n" +
		"Usage: java -jar CreateInspectInputFiles.jar\n" +
		"[REQUIRED]:\n" +
		" -r [DIR] Directory containing spectra to search\n" +
		" -w [DIR] Directory to write input files to\n" +
		"\n[OPTIONAL]:\n" +
		" -m [NUM] Parent mass tolerance in Daltons (default: 3.0 Da)\n" +
		" -f [NUM] Fragment mass tolerance in Daltons (default: 0.5 Da)\n" +
		" -c [NUM] Specifies mass of protecting group on Cysteines (default is " + defaultCysMass + " Da)\n" +
		" -p [PROTEASE] Specify the protease, (Trypsin,Chymotrypsin,or None).  Default is to guess from the file names (contain 'chymo' or 'try')\n" +
		" -v Run in verbose mode\n";
	
	public static void main(String[] args) {
		String[] Commands = { "-r", "-w", "-c", "-v", "-m", "-f", "-p" };
		// Values is parallel to Commands: true means the flag takes an argument. Only -v is a bare
		// switch.
		boolean[] Values = { true, true, true, false, true, true, true  };
		
		Hashtable Options = basicUtils.Utils.ParseCommandLine(args, Commands, Values);
		
		// Make sure an input file/dir and an output file/dir were given
		if( !Options.containsKey("-r") || !Options.containsKey("-w") ) {
			System.err.println("ERROR: Must specify an input file or directory and an output file or directory");
			System.out.println(UsageInfo);
			// A missing required flag returns normally, while malformed numbers below exit with
			// status -1.
			return;
		}
		
		String inputDir = (String) Options.get("-r");
		String outputDir = (String) Options.get("-w");
				
		double cysMass = defaultCysMass;
		if( Options.containsKey("-c") ) {
			try {
				cysMass = Double.parseDouble((String)Options.get("-c"));
			} catch(Exception E) {
				System.err.println("ERROR: Ill-formated cysteine protecting group mass '" + Options.get("-c") + "'");
				System.out.println(UsageInfo);
				System.exit(-1);
			}
		}
		
		boolean debugFlag = false;		
		
		if( Options.containsKey("-v") ) {
			debugFlag = true;
		}
		
		double pmTol = 3.0;
		double fragTol = 0.5;
		
		if( Options.containsKey("-m") ) {
			try {
				pmTol = Double.parseDouble((String)Options.get("-m"));
			} catch(Exception E) {
				System.err.println("ERROR: Ill-formated parent mass tolerance '" + Options.get("-m") + "'");
				System.out.println(UsageInfo);
				System.exit(-1);
			}
		}
		
		if( Options.containsKey("-f") ) {
			try {
				fragTol = Double.parseDouble((String)Options.get("-f"));
			} catch(Exception E) {
				System.err.println("ERROR: Ill-formated fragment mass tolerance '" + Options.get("-f") + "'");
				System.out.println(UsageInfo);
				System.exit(-1);
			}
		}
				
		String protease = null;
		if( Options.containsKey("-p") ) {
			protease = (String)Options.get("-p");
		}
		
		createFiles(inputDir, outputDir, cysMass, pmTol, fragTol, protease, debugFlag);
	}
	
	public static void createFiles(String inputDir, String outputDir, double cysMass, double pmTol, double fragTol, String protease, boolean debugFlag) {
		// A negative mass only warns and is still written to every file.
		if( cysMass < 0 )
			System.err.println("WARNING: Cysteine mass modification is negative: '" + cysMass + "'");
		
		// Protease names are matched case-insensitively. Any other non-null value is replaced by
		// "None", but null is kept so that each file's protease is still guessed from its own
		// name.
		if( protease != null && protease.toLowerCase().compareTo("trypsin") != 0 && protease.toLowerCase().compareTo("chymotrypsin") != 0 && protease.toLowerCase().compareTo("none") != 0 ) {
			System.err.println("WARNING: Invalid protease specified: '" + protease + "'.  Changing to 'None'");
			protease = "None";
		}
		
		String[] spectrumFiles = basicUtils.Utils.ListDir(inputDir);
		
		// The returned path is ignored, so a file that fails to write is skipped and the loop goes
		// on.
		for(int i = 0; i < spectrumFiles.length; i++) {
			createFile(spectrumFiles[i], outputDir, cysMass, pmTol, fragTol, protease, debugFlag);
		}
	}
		
	/**
	 * 
	 * @param spectrumFile Input spectrum file
	 * @param outputDir Directory to output input files to.  Filename will be outputDir + base name of spectrumFile without extension + ".in"
	 * @param cysMass Mass shift of the fixed modification on cysteines
	 * @param pmTol Parent mass tolerance in Daltons
	 * @param fragTol Fragment mass tolerance in Daltons
	 * @param protease Type of protease to use for digestion in search.  If type is NULL, it will guess the type by looking at the input file name: if file name contains "chymo" then chymotrypsin, or if file name contains "try" then trypsin
	 * @param debugFlag Print the written lines to standard output
	 * @return Path of the written file, or null if writing failed
	 */
	public static String createFile(String spectrumFile, String outputDir, double cysMass, double pmTol, double fragTol, String protease, boolean debugFlag) {
		if( debugFlag )
			System.out.println("Creating file for " + spectrumFile);
			
		// The output name drops the directory and extension, so spectra that differ only in
		// extension map to the same .in file, and the later one overwrites it.
		String outputFile = outputDir + File.separator + basicUtils.Utils.GetBaseNameNoExtension(spectrumFile) + ".in";			
				
		if( debugFlag )
			System.out.println("Output file: " + outputFile);
		
		FileWriter f = null;
		
		try {
			f = new FileWriter(outputFile);
			
			f.write("spectra,");
			f.write(spectrumFile);
			f.write("\n");
			
			if( debugFlag ) {
				System.out.println("spectra," + spectrumFile);
			}
			
			if( protease == null ) {
				// The protease is guessed from this spectrum file's name only.
				f.write("protease," + AntibodyUtils.DetermineDigestTypeInspect(spectrumFile) + "\n");
				
				if( debugFlag ) {
					System.out.println("protease," + AntibodyUtils.DetermineDigestTypeInspect(spectrumFile));
				}
			} else {
				f.write("protease," + protease + "\n");
				
				if( debugFlag ) {
					System.out.println("protease," + protease);
				}
			}
			
			// Tolerances are written in Daltons as given, e.g. the default 3.0 gives
			// "PMTolerance,3.0".
			f.write("PMTolerance," + pmTol + "\n");
			if( debugFlag ) {
				System.out.println("PMTolerance," + pmTol);
			}
				
			f.write("IonTolerance," + fragTol + "\n");
			if( debugFlag ) {
				System.out.println("IonTolerance," + fragTol);
			}
			
			// The mass is written with Java's double formatting, e.g. 57.0 becomes
			// "mod,57.0,C,fix".
			f.write("mod," + cysMass + ",C," + "fix" + "\n");
			if( debugFlag ) {
				System.out.println("mod," + cysMass + ",C," + "fix");
			}
					
			f.close();
			
			return outputFile;
		} catch(IOException E) {
			E.printStackTrace();
			
			return null;
		} finally {
			try { if( f != null ) f.close(); } catch(IOException E) {}
		}
	}
	
	
	/**
	 * 
	 * @param spectrumFile Input spectrum file
	 * @param outputDir Directory to output input files to.  Filename will be outputDir + base name of spectrumFile without extension + ".in"
	 * @param FixedMods Fixed modifications, each given as the amino acid letter followed by its mass shift
	 * @param pmTol Parent mass tolerance in Daltons
	 * @param fragTol Fragment mass tolerance in Daltons
	 * @param protease Type of protease to use for digestion in search.  If type is NULL, it will guess the type by looking at the input file name: if file name contains "chymo" then chymotrypsin, or if file name contains "try" then trypsin
	 * @param debugFlag Print the written lines to standard output
	 * @return Path of the written file, or null if writing failed
	 */
	public static String createFile(String spectrumFile, String outputDir, String[] FixedMods, double pmTol, double fragTol, String protease, boolean debugFlag) {
		if( debugFlag )
			System.out.println("Creating file for " + spectrumFile);
			
		String outputFile = outputDir + File.separator + basicUtils.Utils.GetBaseNameNoExtension(spectrumFile) + ".in";			
				
		if( debugFlag )
			System.out.println("Output file: " + outputFile);
		
		FileWriter f = null;
		
		try {
			f = new FileWriter(outputFile);
			
			f.write("spectra,");
			f.write(spectrumFile);
			f.write("\n");
			
			if( debugFlag ) {
				System.out.println("spectra," + spectrumFile);
			}
			
			if( protease == null ) {
				f.write("protease," + AntibodyUtils.DetermineDigestTypeInspect(spectrumFile) + "\n");
				
				if( debugFlag ) {
					System.out.println("protease," + AntibodyUtils.DetermineDigestTypeInspect(spectrumFile));
				}
			} else {
				f.write("protease," + protease + "\n");
				
				if( debugFlag ) {
					System.out.println("protease," + protease);
				}
			}
			
			f.write("PMTolerance," + pmTol + "\n");
			if( debugFlag ) {
				System.out.println("PMTolerance," + pmTol);
			}
				
			f.write("IonTolerance," + fragTol + "\n");
			if( debugFlag ) {
				System.out.println("IonTolerance," + fragTol);
			}
			
			// A null FixedMods writes no mod lines at all.
			for(int i = 0; FixedMods != null && i < FixedMods.length; i++) {
				// Each entry is one amino-acid letter followed by its mass text, e.g. "C57.02"
				// gives AA "C" and Mass "57.02". An empty entry throws
				// StringIndexOutOfBoundsException, which the IOException handler does not catch.
				String AA = FixedMods[i].substring(0, 1);
				String Mass = FixedMods[i].substring(1);
				
				f.write("mod,"+Mass+","+AA+","+"fix"+"\n");
				if( debugFlag ) {
					System.out.println("mod,"+Mass+","+AA+","+"fix");
				}	
			}
			
			f.close();
			
			return outputFile;
		} catch(IOException E) {
			E.printStackTrace();
			
			return null;
		} finally {
			try { if( f != null ) f.close(); } catch(IOException E) {}
		}
	}
}
