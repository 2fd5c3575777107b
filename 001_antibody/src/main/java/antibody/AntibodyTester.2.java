package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import sixFrameUtils.SixFrameBuilder;

import trieUtils.TrieDB;

public class AntibodyTester {
	public static boolean Debug = true;

	private String ResourceDir;
	/**
	 * A value of 1.0 or above means results are kept without coverage reduction.
	 */
	private double aBTLACoverage = 1.00;

	//Genomic database
	private String[] DatabaseRootName;  //Names of the FASTA files
	private String GenomicDBName = null;
	private String SixFrameFASTA = null;
	private String SixFrameTrie = null;
	private String SixFrameShuffledTrie = null;
	//Contaminant Database
	private String ContaminantDBName = null;
	//Combined database
	private String CombinedDBName = null;
	private String CombinedShuffledDBName = null;

	private boolean RunInspectFlag = false;
	private String InspectPath;
	private TrieDB TrieDatabase = null;

	private InspectAnnotation[] AllInspectAnnotations;

	private double[] FixedMods = null;  //Fixed mods, indexed by residue
	private double[] OptMods = null;  //Optional mods, indexed by residue

	/**
	 * This is the residue budget for the reduced-coverage database.
	 */
	private int MaxDBSize = 100000;
	private String TemplateConstraintFile;
	private Template[] AllTemplates;

	private boolean FreeModsFlag = false;

	/**
	 * Masks each peptide in PeptidesToRemove within OracleDB and writes the result to a FASTA
	 * named after every root database and the Coverage. With ReWrite false nothing is read or
	 * written, and only the path is returned. Returns null on any I/O error.
	 */
	private String WriteDBReducedCoverage(int Coverage, ArrayList PeptidesToRemove, String OracleDB, boolean ReWrite) {
		int WrittenAAs = 0;

		if(!ReWrite) {
			System.out.println("Not ReWriting DB for " + Coverage + " Coverage from " + OracleDB);
		}

		if(Debug) {
			System.out.println("Creating the combined DB with reduced coverage: " + Coverage);
			System.out.println("Starting from DB: " + OracleDB);
		}

		if(Debug) {
			System.out.println("Creating the combined Oracle DB");
		}

		String CurrLine, Line, CurrFile;
		BufferedReader Reader = null;
		BufferedWriter Writer;

		String CombinedDBFasta;
		CombinedDBFasta = ResourceDir + File.separator;

		for(int i = 0; i < DatabaseRootName.length; i++) {
			// This rewrites DatabaseRootName in place, so later calls see the prefixed path and
			// are not prefixed again. ResourceDir is joined with no separator, so it must end with
			// one.
			if(DatabaseRootName[i].charAt(0) != '/')
				DatabaseRootName[i] = ResourceDir + DatabaseRootName[i];

			CombinedDBFasta += Utils.GetBaseNameNoExtension(DatabaseRootName[i]) + "_";
		}

		CombinedDBFasta += "combined_ORACLE_Cov" + Coverage + ".fasta";

		Writer = null;

		if(ReWrite) {
			try {
				Writer = new BufferedWriter(new FileWriter(CombinedDBFasta));
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return null;
			}
		}

		CurrFile = OracleDB;

		if(ReWrite) {
			try {
				Reader = new BufferedReader(new FileReader(CurrFile));
			} catch(IOException E) {
				System.err.println(E);
				return null;
			}
		}

		if(Debug) {
			System.out.println("Loading DB " + CurrFile);
		}

		if(ReWrite) {
			try {
				Line = Reader.readLine();
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return null;
			}

			CurrLine = "";

			//Stop reading once the size limit is exceeded
			while(Line != null && WrittenAAs <= MaxDBSize) {
				// Sequence lines are joined so that each entry is written as one header line
				// followed by one sequence line.
				if(Line.length() > 0 && Line.charAt(0) == '>') {
					if(CurrLine.length() > 0) {
						//Annotate the current sequence as needed; Print it
						for(int k = 0; k < PeptidesToRemove.size(); k++) {
							if(CurrLine.indexOf((String) PeptidesToRemove.get(k)) >= 0) {
								// Every occurrence is replaced with exactly four X's whatever the
								// peptide's length, so sequence lengths change. Later peptides are
								// matched against the already-masked text. Example: "ACDEFGH" with
								// "CDE" becomes "AXXXXFGH".
								CurrLine = CurrLine.replace((String) PeptidesToRemove.get(k), "XXXX");
							}
						}

						try {
							Writer.write(CurrLine);
							WrittenAAs += CurrLine.length();
							Writer.newLine();
						} catch(IOException E) {
							System.err.println(E.getMessage());
							return null;
						}
					}

					try {
						if(WrittenAAs <= MaxDBSize) {
							Writer.write(Line);
							Writer.newLine();
						}
					} catch(IOException E) {
						System.err.println(E.getMessage());
						return null;
					}

					CurrLine = "";
				}//if
				else if(Line.length() > 0) {
					CurrLine += Line;
				}

				try {
					Line = Reader.readLine();
				} catch(IOException E) {
					System.err.println(E.getMessage());
					return null;
				}
			}//while

			//Handle last sequence
			if(Line == null && CurrLine.length() > 0) {
				//Annotate the current sequence as needed; Print it
				for(int k = 0; k < PeptidesToRemove.size(); k++) {
					CurrLine = CurrLine.replace((String) PeptidesToRemove.get(k), "XXXX");
				}

				try {
					Writer.write(CurrLine);
					Writer.newLine();
				} catch(IOException E) {
					System.err.println(E.getMessage());
					return null;
				}
			}//if

			try {
				Reader.close();
				Writer.close();
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return null;
			}

		}//if

		if(ReWrite)
			System.out.println("Wrote " + WrittenAAs + " to " + CombinedDBFasta);

		return CombinedDBFasta;

	}//WriteDBReducedCoverage

	private boolean CreateGenomicDatabase() {
		//Create 6 frame translation of Genome
		System.out.println("GenomicDB: " + GenomicDBName);

		// The ORF FASTA sits beside the genome file and is reused if it already exists. The tries
		// are built only when RunInspectFlag is set and the file is missing.
		SixFrameFASTA = Utils.GetFileNameNoExtension(GenomicDBName) + "_ORFs.fasta";
		File Temp = new File(SixFrameFASTA);

		if(Temp.exists()) {
			System.out.println("ORF Database exists, not recreating");
		} else if(!SixFrameBuilder.BuildSixFrameChromosome(GenomicDBName, SixFrameFASTA, 100000)) {
			System.out.println("Six Frame build FAILED!!");
			return false;
		}

		// Create Trie from 6FrameFASTA
		String IndexFile = Utils.GetFileNameNoExtension(SixFrameFASTA) + ".index";
		SixFrameTrie = Utils.GetFileNameNoExtension(SixFrameFASTA) + ".trie";
		SixFrameShuffledTrie = Utils.GetFileNameNoExtension(SixFrameFASTA) + "_RS.trie";

		Temp = new File(SixFrameTrie);

		if(RunInspectFlag && !Temp.exists()) {
			String Command = "python " + InspectPath + "PrepDB.py FASTA " + SixFrameFASTA + " " + SixFrameTrie + " " + IndexFile;

			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return false;
			}
		}
		
		// This must follow the trie build, because generated constraints are read from
		// SixFrameTrie.
		if(!CreateConstraintsFile()) return false;

		// Create 6Frame Reversed Shuffled Database from SixFrameTrie
		Temp = new File(SixFrameShuffledTrie);

		if(RunInspectFlag && !Temp.exists()) {
			String Command = "python " + InspectPath + "ShuffleDB.py -r " + SixFrameTrie + " -w " + SixFrameShuffledTrie;

			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return false;
			}
		}

		TrieDatabase = new TrieDB(SixFrameShuffledTrie);
        return true;
	}

	private boolean CreateConstraintsFile() {
		if(TemplateConstraintFile != null) {
			AllTemplates = Template.LoadAllTemplateConstraints(TemplateConstraintFile);
		} else if(TemplateConstraintFile == null && SixFrameTrie == null){ 
			System.err.println("ERROR: Cannot create constraint file without this.TemplateConstraintFile and SixFrameDB specified");
			return false;
		} else {	
			AllTemplates = GenomicTemplate.CreateGenomicConstraintFile(SixFrameTrie);
			if(AllTemplates == null) return false;
			// Generated constraints are written beside the genome file so that later runs can
			// supply them directly.
			TemplateConstraintFile = Utils.GetFileNameNoExtension(GenomicDBName) + "_Constraints.txt";
			Template.WriteConstraintsToFile(AllTemplates, TemplateConstraintFile);
		}

		if(AllTemplates != null) return true;
		else return false;
	}

	private boolean PrepAndShuffleDB(String FastaFile) {
		return PrepAndShuffleDB(FastaFile, true);
	}

	private boolean PrepAndShuffleDB(String FastaFile, boolean ReWrite) {
		//Prepare CombinedFASTA
		String IndexFile = Utils.GetFileNameNoExtension(FastaFile) + ".index";
		// These fields are set even when nothing is rebuilt. CreateConstraintsFromDB depends on
		// CombinedDBName being set first.
		CombinedDBName = Utils.GetFileNameNoExtension(FastaFile) + ".trie";
		CombinedShuffledDBName = Utils.GetFileNameNoExtension(FastaFile) + "_RS.trie";
		String Command = "python " + InspectPath + "PrepDB.py FASTA " + FastaFile + " " + CombinedDBName + " " + IndexFile;

		if(RunInspectFlag || ReWrite) {
			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return false;
			}

			Command = "python " + InspectPath + "ShuffleDB.py -r " + CombinedDBName + " -w " + CombinedShuffledDBName;

			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return false;
			}
		}

		System.out.println("Template Constraint File: " + TemplateConstraintFile);

		for(int i = 0; i < DatabaseRootName.length; i++) {
			System.out.println("DatabaseRootName: " + DatabaseRootName[i]);
		}

		//Create Constraints file from the combined DB, if necessary
		if(TemplateConstraintFile == null && DatabaseRootName != null) {
			TemplateConstraintFile = Utils.GetFileNameNoExtension(FastaFile) + "_Constraints.txt";
			if(!CreateConstraintsFromDB()) return false;
		}

		System.out.println("Template Constraint File: " + TemplateConstraintFile);

		TrieDatabase = new TrieDB(CombinedShuffledDBName);
		if(Debug)
			System.out.println("this.TrieDB = " + TrieDatabase.GetDBFileName());

		return true;
	}

	/**
	 * Unlike PrepAndShuffleDB, this leaves the instance fields alone. It rebuilds whenever the
	 * shuffled trie is missing, and returns null on failure.
	 */
	private String PrepAndShuffleDBPlain(String FastaFile) {
		String IndexFile = Utils.GetFileNameNoExtension(FastaFile) + ".index";
		String TrieFile = Utils.GetFileNameNoExtension(FastaFile) + ".trie";
		String ShuffledTrie = Utils.GetFileNameNoExtension(FastaFile) + "_RS.trie";
		File Temp = new File(ShuffledTrie);

		String Command = "python " + InspectPath + "PrepDB.py FASTA " + FastaFile + " " + TrieFile + " " + IndexFile;

		if(RunInspectFlag || !Temp.exists()) {
			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return null;
			}

			Command = "python " + InspectPath + "ShuffleDB.py -r " + TrieFile + " -w " + ShuffledTrie;

			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return null;
			}
		}

		return ShuffledTrie;
	}
	
	private boolean CreateConstraintsFromDB() {
		System.out.println("Template Constraint File: " + TemplateConstraintFile);
		System.out.println("CombinedDBName = " + CombinedDBName);
		
		if(TemplateConstraintFile != null && CombinedDBName != null) {
			AllTemplates = Template.CreateTemplatesFromDB(CombinedDBName);
		} else return false;
		
		if(AllTemplates == null) return false;
		Template.WriteConstraintsToFile(AllTemplates, TemplateConstraintFile);
		
		return true;
	}

	private boolean CreateInspectInputFile(String FileName, boolean MSAlignmentMode) {
		String DB = "";

		// The six-frame shuffled trie takes precedence over the combined one whenever it has been
		// built.
		if(SixFrameShuffledTrie != null)
			DB = SixFrameShuffledTrie;
		else
			DB = CombinedShuffledDBName;

		return CreateInspectInputFile(FileName, MSAlignmentMode, DB);
	}

	private boolean CreateInspectInputFile(String FileName, boolean MSAlignmentMode, String DB) {
		String CurrFile = "", Line;
		BufferedReader Reader = null;
		BufferedWriter Writer = null;

		try {
			Reader = new BufferedReader(new FileReader(FileName));
			Line = Reader.readLine();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return false;
		}

		//Copy over all parameters except the databases and mods
		while(Line != null) {
			StringTokenizer sTok = new StringTokenizer(Line, ",");

			if(sTok.countTokens() > 0) {
				String CurrToken = sTok.nextToken();

				if(CurrToken.toLowerCase().compareTo("db") != 0 && CurrToken.toLowerCase().compareTo("sequencefile") != 0) {
					// Any key containing "mod" covers "mods" and "freemods" too. Together with
					// "blind", "db" and "sequencefile", these lines are dropped and regenerated
					// below. Blank lines yield no tokens and are dropped as well.
					if(CurrToken.toLowerCase().indexOf("blind") < 0 && CurrToken.toLowerCase().indexOf("freemods") < 0 && CurrToken.toLowerCase().indexOf("mods") < 0 && CurrToken.toLowerCase().indexOf("mod") < 0)
						CurrFile += Line + '\n';
				}
			}

			try {
				Line = Reader.readLine();
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return false;
			}
		}

		try {
			Reader.close();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return false;
		}

		if(MSAlignmentMode) {
			CurrFile += "blind,1\n";
			CurrFile += "mods,1\n";
		} else {
			if(FreeModsFlag == true)
				CurrFile += "freemods,1\n";
		}

		if(FixedMods != null) {
			for(int i = 0; i < FixedMods.length; i++) {
				if(FixedMods[i] != 0.0) {
					// Index i maps to residue letter i + 65, so index 0 is 'A'. Zero means no
					// modification. Example: FixedMods[2] = 57.021 writes "mod,57.021,C,fix".
					CurrFile += "mod," + FixedMods[i] + "," + (char) (i + 65) + ",fix" + "\n";
				}
			}
		}

		if(OptMods != null) {
			for(int i = 0; i < OptMods.length; i++) {
				if(OptMods[i] != 0.0) {
					CurrFile += "mod," + OptMods[i] + "," + (char) (i + 65) + ",opt" + "\n";
				}
			}
		}

		try {
			// The parameter file is overwritten in place with the filtered lines followed by the
			// generated ones.
			Writer = new BufferedWriter(new FileWriter(FileName));
			Writer.write(CurrFile);

			Writer.write("DB," + DB + "\n");

			if(ContaminantDBName != null)
				Writer.write("DB," + ContaminantDBName + "\n");

			Writer.newLine();
			Writer.close();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return false;
		}

		return true;
	}

	private boolean ParseInspectResults(String FileName) {
		AllInspectAnnotations = InspectAnnotation.LoadInspectResultsFile(FileName);

		if(AllInspectAnnotations == null || AllInspectAnnotations.length == 0)
			return false;

		// Below full coverage, the result is whatever ReduceInspectCoverage returns.
		if(this.aBTLACoverage < 1.0) {
			return this.ReduceInspectCoverage();
		}

		return true;
	}

	/**
	 * AllInspectAnnotations must already be loaded, for example by ParseInspectResults.
	 */
	private boolean AddBlindResults(String FileName) {
		InspectAnnotation[] BlindAnnotations = InspectAnnotation.LoadInspectResultsFile(FileName);
		ArrayList Temp = new ArrayList();

		for(int i = 0; i < AllInspectAnnotations.length; i++) {
			Temp.add(AllInspectAnnotations[i]);
		}

		for(int i = 0; i < BlindAnnotations.length; i++) {
			boolean Found = false;

			for(int j = 0; j < AllInspectAnnotations.length; j++) {
				// Results are matched on scan number plus spectrum file, and the existing
				// annotation wins. Duplicates within the blind file itself are all kept, since
				// they are compared only against the earlier results.
				if((BlindAnnotations[i].ScanNumber == AllInspectAnnotations[j].ScanNumber) && (BlindAnnotations[i].SpectrumFile.compareTo(AllInspectAnnotations[j].SpectrumFile) == 0)) {
					Found = true;

					break;
				}
			}

			if(!Found) {
				Temp.add(BlindAnnotations[i]);
			}
		}

		System.out.println("Loaded " + (Temp.size() - AllInspectAnnotations.length) + " blind results");
		AllInspectAnnotations = new InspectAnnotation[Temp.size()];

		for(int i = 0; i < Temp.size(); i++) {
			AllInspectAnnotations[i] = (InspectAnnotation) Temp.get(i);
		}

		if(AllInspectAnnotations == null || AllInspectAnnotations.length == 0)
			return false;

		if(this.aBTLACoverage < 1.0) {
			return this.ReduceInspectCoverage();
		}

		return true;
	}

}
