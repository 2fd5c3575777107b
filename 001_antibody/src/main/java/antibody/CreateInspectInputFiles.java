package antibody;

import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Writes one InsPecT input file per spectrum file. Each file is a list of "key,value" lines:
 * spectra, protease, PMTolerance, IonTolerance and then the mod lines.
 */
public class CreateInspectInputFiles {

	public static final String UsageInfo = 
		"antibody.CreateInspectInputFiles.java version 2012.01.10\n" +
		"Usage: java -jar CreateInspectInputFiles.jar\n" +
		"[REQUIRED]:\n" +
		" -r [DIR] Directory containing spectra to search\n" +
		" -w [DIR] Directory to write input files to\n\n" +
		"[OPTIONAL]:\n" +
		" -m [NUM] Parent mass tolerance in Daltons (default: 2.0 Da)\n" +
		" -f [NUM] Fragment mass tolerance in Daltons (default: 0.5 Da)\n" +
		" -c [NUM] Specifies mass of protecting group on Cysteines (default is 57.0 Da)\n" +
		" -p [PROTEASE] Specify the protease, (Trypsin,Chymotrypsin,or None).  Default is to guess from the file names (contain 'chymo' or 'try')\n" +
		" -v Run in verbose mode\n";

	
	public static final double defaultCysMass = 57.0;

	/*
	 * Expects the following command line options:
	 * 		-r Directory/File containing spectra to search
	 * 		-w Directory to write input files to
	 * 		-c Cysteine mass (OPTIONAL)
	 * 		-v Verbose (OPTIONAL)
	 * 		-m Parent mass tolerance (OPTIONAL)
	 * 		-f Fragment mass tolerance (OPTIONAL)
	 * 		-p Protease (OPTIONAL)
	 */
	public static void main(String[] args)
	{
		String[] Commands = {"-r","-w","-c","-v","-m","-f","-p"};
		// Each flag pairs with the option at the same index in Commands. True means the option
		// takes a value, so -v is the only bare switch.
		boolean[] Params = new boolean[] {true,true,true,false,true,true,true};
		Hashtable Options = Utils.ParseCommandLine(args,Commands,Params);
		
		/* Check parameters */
		if(!Options.containsKey("-r") || !Options.containsKey("-w"))
		{
			System.err.println("ERROR: Must specify an input file or directory and an output file or directory");
			System.out.println(UsageInfo);
			return;
		}
		String inputDir = (String) Options.get("-r");
		String outputDir = (String) Options.get("-w");
		
		/* Set Cys Mod */
		double cysMass = defaultCysMass;
		// An unparsable -c prints the usage text and reports error code 4. Without -c the mass
		// stays at defaultCysMass.
		if(Options.containsKey("-c"))
		{
			try {
				cysMass = Double.parseDouble((String)Options.get("-c"));
			}catch(Exception E){
				System.out.println(UsageInfo);
				ErrorThrower.ThrowError(4,"Ill-formated cysteine protecting group mass '" + Options.get("-c") + "'");
			}
		}
		
		/* Determine if should be verbose */
		boolean verbose = false;
		if(Options.containsKey("-v"))
			verbose = true;
		
		/* Set Parent Mass Tol */
		double parentMassTol = 2;
		if(Options.containsKey("-m"))
		{
			try {
				parentMassTol = Double.parseDouble((String)Options.get("-m"));
			}catch(Exception E){
				System.out.println(UsageInfo);
				ErrorThrower.ThrowError(4,"Ill-formated parent mass tolerance '" + Options.get("-m") + "'");
			}
		}
		
		/* Set Ion Frag Tol */
		double ionFragTol = 0.5;
		if(Options.containsKey("-f"))
		{
			try {
				ionFragTol = Double.parseDouble((String)Options.get("-f"));
			}catch(Exception E){
				System.out.println(UsageInfo);
				ErrorThrower.ThrowError(4,"Ill-formated fragment mass tolerance '" + Options.get("-f") + "'");
			}
		}
		
		/* Get the user specified Protease */
		String protease = null;
		if(Options.containsKey("-p"))
			protease = (String)Options.get("-p");
		
		/* Create file(s) */
		createFiles(inputDir,outputDir,cysMass,parentMassTol, ionFragTol, protease ,verbose);

	}
	
	/*
	 * Create InsPecT Input files for everything in given directory
	 * 
	 * Assumes that the cysteineDelta amount and the tolerance are ok
	 */
	public static void createFiles(String specDir, String outputDir, double cysteineDelta, double parentMassTol, double ionTol,String protease, boolean verbose)
	{
		/* Warn user about negative numbers */
		if(cysteineDelta < 0)
			System.err.println("WARNING: Cysteine mass modification is negative: '" + cysteineDelta + "'");
		// Protease names match without regard to case. Any other name is replaced by "None" so the
		// run goes on. A null protease stays null so each file gets its own guess.
		if (protease != null)
			if ( 
					(protease.toLowerCase().compareTo("trypsin")!=0) && 
					(protease.toLowerCase().compareTo("chymotrypsin")!=0) &&
					(protease.toLowerCase().compareTo("none")!=0)
				)
			{
				System.err.println("WARNING: Invalid protease specified: '" + protease +"'.  Changing to 'None'");
				protease = "None";
			}
		
		/* Create file for everything in the directory */
		String [] spectraFiles = Utils.ListDir(specDir);
		// Writes one input file per directory entry. An empty directory writes nothing, and the
		// returned file names are not collected.
		for(int i=0; i<spectraFiles.length; i++)
		{
			createFile(spectraFiles[i],outputDir,cysteineDelta,parentMassTol,ionTol,protease,verbose);
		}
	}
	
	
	/*
	 * Creates an InsPecT input file for a given spectrum file.
	 * Returns the name of the inspect input file created
	 */
	public static String createFile(String specFile, String outputDir, double cysteineMod, double parentMassTol, double ionTol, String protease, boolean verbose)
	{
		if(verbose)
			System.out.println("Creating file for " + specFile);
		
		// The output name is the spectrum base name plus ".in", for example "run1.mzXML" with
		// "out" gives "out/run1.in". Spectra sharing a base name but differing in extension write
		// to the same file, and the last one wins.
		String inspectInFile = outputDir + File.separator + basicUtils.Utils.GetBaseNameNoExtension(specFile) + ".in";
		if(verbose)
			System.out.println("Output file: " + inspectInFile);
		FileWriter f = null;
		try {
			f = new FileWriter(inspectInFile);
			

			/* Add spectrum file */
			f.write("spectra,"+specFile+"\n");
			if(verbose)	System.out.println("spectra,"+specFile);
			
			/* Add Protease */
			if (protease == null)
			{
				// With no protease given, the digest type is guessed from the spectrum file name,
				// once for the file and again for the verbose echo.
				f.write("protease,"+AntibodyUtils.DetermineDigestTypeInspect(specFile)+"\n");
				if(verbose)	System.out.println("protease,"+AntibodyUtils.DetermineDigestTypeInspect(specFile));			
			}
			else
			{
				f.write("protease,"+protease+"\n");
				if(verbose)	System.out.println("protease,"+protease);
				
			}
			
			/* Add Parent Tolerance */
			f.write("PMTolerance,"+parentMassTol+"\n");
			if(verbose) System.out.println("PMTolerance,"+parentMassTol);
			
			/* Add Ion Tolerance */
			f.write("IonTolerance,"+ionTol+"\n");
			if(verbose) System.out.println("IonTolerance,"+ionTol);
			
			/* Add cysteine mod */
			f.write("mod,"+cysteineMod+",C,fix\n");
			if(verbose) System.out.println("mod,"+cysteineMod+",C,fix");
			
			/* Close the file */
			f.close();
		}catch(IOException E){
			// On a write failure the caller gets null instead of a path.
			E.printStackTrace();
			return null;
		}finally{
			try { if (f != null) f.close(); } catch(IOException E) {}
		}
		
		return inspectInFile;
	}
	
	/*
	 * Creates an InsPecT input file for a given spectrum file.
	 * Returns the name of the inspect input file created.
	 * Accepts fixed modifications, each given as a residue letter followed by its mass
	 */
	public static String createFile(String specFile,String outputDir,String []FixedMods,double parentMassTol,double ionTol,String protease,boolean verbose)
	{
		if(verbose)
			System.out.println("Creating file for " + specFile);
		
		String inspectInFile = outputDir + File.separator + basicUtils.Utils.GetBaseNameNoExtension(specFile) + ".in";
		if(verbose)
			System.out.println("Output file: " + inspectInFile);
		FileWriter f = null;
		try {
			f = new FileWriter(inspectInFile);
			

			/* Add spectrum file */
			f.write("spectra,"+specFile+"\n");
			if(verbose)	System.out.println("spectra,"+specFile);
			
			/* Add Protease */
			if (protease == null)
			{
				f.write("protease,"+AntibodyUtils.DetermineDigestTypeInspect(specFile)+"\n");
				if(verbose)	System.out.println("protease,"+AntibodyUtils.DetermineDigestTypeInspect(specFile));			
			}
			else
			{
				f.write("protease,"+protease+"\n");
				if(verbose)	System.out.println("protease,"+protease);
				
			}
			
			/* Add Parent Tolerance */
			f.write("PMTolerance,"+parentMassTol+"\n");
			if(verbose) System.out.println("PMTolerance,"+parentMassTol);
			
			/* Add Ion Tolerance */
			f.write("IonTolerance,"+ionTol+"\n");
			if(verbose) System.out.println("IonTolerance,"+ionTol);
			
			/* Add Options */
			for(int i=0; FixedMods != null && i < FixedMods.length; i++)
			{
				// The first character is the residue and the rest is the mass, so "M16.0" writes
				// "mod,16.0,M,fix". The mass text is copied unparsed.
				String AA = FixedMods[i].substring(0,1);
				String Mass = FixedMods[i].substring(1);
				f.write("mod,"+Mass+","+AA+",fix\n");
				if(verbose) System.out.println("mod,"+Mass+","+AA+",fix");
			}
			
			/* Close the file */
			f.close();
		}catch(IOException E){
			E.printStackTrace();
			return null;
		}finally{
			try { if (f != null) f.close(); } catch(IOException E) {}
		}
		
		return inspectInFile;
	}
}
