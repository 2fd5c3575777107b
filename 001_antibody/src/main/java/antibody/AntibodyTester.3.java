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

public class AntibodyTester {
	private String InspectPath;
	private String PathtoMSGF = null;

	// inspect options
	private String OutputFileName;

	// rerun inspect even when its outputs already exist
	private boolean RunInspectFlag = false;

	// valid inspect annotations
	private InspectAnnotation[] AllInspectAnnotations;

	// output for all inspect files
	private String[] InspectOutputFiles;

	// config files
	private String[] InspectConfigFiles;

	// templates used to build the alignment database
	private Template[] SelectedTemplates;

	// coverage cutoff for alpha beta T-LC info
	private double aBTLACoverage = 1.0;

	// p-value cutoff for inspect
	private double InspectPValueCutoff = 0.01;

	// fixed mods
	private double[] FixedMods = null;

	private boolean ReduceInspectCoverage()
	{
		ArrayList TempAnns=new ArrayList();
		// Holds one flag per residue of the hard-coded sequence, so a residue hit by several
		// annotations is counted only once.
		boolean[] Coverage=new boolean["QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length()];
		double TotalCoverage=0;
		
		String CurrUnModdedAnn;
		InspectAnnotation[] Ret=null;
		
		for(int i=0;i<AllInspectAnnotations.length;i++)
		{
			if(AllInspectAnnotations[i] instanceof MSAlignmentAnnotation)
			{
				CurrUnModdedAnn=((MSAlignmentAnnotation)AllInspectAnnotations[i]).UnModdedAnn;
			}
			else
				CurrUnModdedAnn=AllInspectAnnotations[i].Annotation;
			
			// Only the first occurrence is used, so a peptide that occurs twice covers only its
			// first site. An annotation that does not occur returns -1 and is skipped with a
			// message.
			int Pos="QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".indexOf(CurrUnModdedAnn);
			if(Pos>=0)
			{
				// Only residues not yet covered add to the total. For example, a 10-residue
				// peptide that overlaps 4 covered residues adds 6.
				for(int j=Pos;j<Pos+CurrUnModdedAnn.length();j++)
				{
					if(Coverage[j]==false)
						TotalCoverage++;
					Coverage[j]=true;
				}		
				
				
				TempAnns.add(AllInspectAnnotations[i]);
			
				// The check runs after each kept annotation, so the list stops at the first one
				// that reaches the cutoff. With the default cutoff of 1.0, every residue of the
				// sequence must be covered.
				if(TotalCoverage/"QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length()>=aBTLACoverage)
				{
					Ret=new InspectAnnotation[TempAnns.size()];
					for(int k=0;k<Ret.length;k++)
						Ret[k]=(InspectAnnotation) TempAnns.get(k);
					System.out.println("Total coverage reaches "+TotalCoverage/"QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length());
					
					// The annotation set is replaced only here. If the cutoff is never reached,
					// AllInspectAnnotations is left unchanged and only the warning below is
					// printed.
					AllInspectAnnotations=Ret;
					
					return true;
					
				}
			}
		else
			System.out.println("ReduceInspectCoverage: Skipping "+CurrUnModdedAnn+" from "+AllInspectAnnotations[i].ProteinName);
		}
		
		System.out.println("WARNING:Total coverage only reaches "+TotalCoverage/"QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length());
		return true;
	}

	/**
	 * Writes a copy of the file with each line trimmed of leading and trailing whitespace, tabs
	 * included, and returns the new "_tabFixed" file name. The input file is left as it is.
	 */
	private String CleanUpInspectTabs(String InspectOutputFile)
	{
		BufferedReader Reader = null;
		String Line = null;
		FileWriter Output = null;
		String OutputFile = Utils.GetFileNameNoExtension(InspectOutputFile) +
		"_tabFixed." + Utils.GetFileExtension(InspectOutputFile);

		try {
			Reader = new BufferedReader(new FileReader(InspectOutputFile));
			Output = new FileWriter(OutputFile);

			Line = Reader.readLine();
		} catch(IOException E) {
			E.printStackTrace();
			// Any I/O failure ends the whole process instead of returning.
			System.exit(0);
		}

		while(Line != null) {
			Line = Line.trim();
			try {
				Output.write(Line + "\n");
				Line = Reader.readLine();
			} catch(IOException E) {
				E.printStackTrace();
				System.exit(0);
			}
		}

		try {
			Reader.close();
			Output.close();
		} catch(IOException E) {
			E.printStackTrace();
			System.exit(0);
		}

		return OutputFile;
	}

	// runs the full set of inspect runs in normal mode
	// and loads the significant annotations
	private boolean RunInspect(boolean RunInspectFlag) {
		int i;
		String Command;
		File Test;
		
		// These combined file names come from OutputFileName, so their presence on disk decides
		// whether the steps below run again.
		String CombinedPValuedFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_P01.txt";
		String CombinedOutputFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput.out";;
		Test=new File(CombinedOutputFile);
		
		boolean OldVal=this.RunInspectFlag;

		System.out.println("***Running Inspect in normal mode....");
		InspectOutputFiles=new String[InspectConfigFiles.length];
		
		// call inspect as a system command
		for(i = 0;i < InspectConfigFiles.length;i++) {
			// The per-config output name is set even when inspect is skipped, so the concatenation
			// below still lists every expected file.
			InspectOutputFiles[i] = Utils.GetFileNameNoExtension(InspectConfigFiles[i]) + ".out";

			// Existence is checked on the combined file, not on each per-config output. Once the
			// combined file exists, no config is rerun unless the flag is set.
			Test=new File(CombinedOutputFile);
			///Rerun Inspect only if the combined output file does not exist
			if(RunInspectFlag||!Test.exists())
			{
				CreateInspectInputFile(InspectConfigFiles[i], false);
				RunInspectCommand(InspectConfigFiles[i], InspectOutputFiles[i]);
				// With MSGF, the entry is replaced by the MSGF result file, which is then
				// concatenated instead of the raw inspect output.
				if (PathtoMSGF != null)
					InspectOutputFiles[i] = RunMSGF(InspectConfigFiles[i], InspectOutputFiles[i]);
			}
		}

		
		Test=new File(CombinedOutputFile);
		///Rerun Inspect only if the combined output file does not exist
		if(RunInspectFlag||!Test.exists())
			Utils.Cat(InspectOutputFiles,CombinedOutputFile);
		
		///Rerun this only if we need to
		Test=new File(CombinedPValuedFile);
		// Without MSGF, filtering uses PValue.py with InspectPValueCutoff. With MSGF,
		// DeterminePValue filters with ScoreMode 0.
		if (PathtoMSGF == null)
		{	
			if(this.RunInspectFlag||!Test.exists())
			{	
				Command = "python " + InspectPath + "PValue.py -r "
				+ CombinedOutputFile + " -w "
				+ CombinedPValuedFile + " -p "
				+ InspectPValueCutoff + " -S " + 0.5 + " -1";

				Test=new File(CombinedPValuedFile);
				if(RunInspectFlag||!Test.exists())
				{
					try {
						System.out.println(Command);
						Utils.RunCommand(Command, null, InspectPath);
					} catch(Exception E) {
						System.out.println(E.getMessage());
						return false;
					}
				}
			}
		}
		else {
			if(this.RunInspectFlag||!Test.exists())
			{
				DeterminePValue(CombinedOutputFile,CombinedPValuedFile,InspectPValueCutoff,0);
			}
		}
		// Annotations are loaded only from the filtered file, never from the raw combined output.
		if(!ParseInspectResults(CombinedPValuedFile))
			return false;

		System.out.println("Loaded "+AllInspectAnnotations.length+" Inspect annotations");
	
		RunInspectFlag=OldVal;
		return true;
	}
	
	///Runs MSGF to produce p-values for the inspect output, using the inspect input file to extract the spectrum file 
	public String RunMSGF(String InspectInput, String InspectOutput)
	{
		BufferedReader Reader = null;
		String Line = null;
		String SpectrumDir=null;
		
		try {
			Reader = new BufferedReader(new FileReader(InspectInput));

			Line = Reader.readLine();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return null;
		}

		while(Line != null) {
			// Only lines whose first comma-separated token is "spectra", in any case, are used.
			// Just the directory of the second token is kept.
			StringTokenizer sTok = new StringTokenizer(Line, ",");

			if(sTok.countTokens() > 0) {
				String CurrToken = sTok.nextToken();

				if(CurrToken.toLowerCase().compareTo("spectra") == 0) {
					SpectrumDir = Utils.GetFilePath(sTok.nextToken());
					break;
				}
			}

			try {
				Line = Reader.readLine();
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return null;
			}
		}

		// A config with no spectra line ends the process.
		if(SpectrumDir == null) {
			System.err.println("No Spectrum file specified in the InputFile: " + InspectInput);
			System.exit(0);
		}
		
		try {
			Reader.close();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return null;
		}

		String OutputFile = Utils.GetFileNameNoExtension(InspectOutput) + "_MSGF.txt";
		// FixedMods[2] picks the aaSet file: 57 or 99 select the matching set, and anything else,
		// or null mods, gets the standard set.
		String Command ="java -Xmx2000M -jar "+PathtoMSGF+File.separator+"MSGF.jar -inspect "+InspectOutput+" -d "+SpectrumDir;
		
		///Add the aaSet flag
		
		if(FixedMods!=null&&FixedMods[2]==57)
			Command+=" -aaSet "+PathtoMSGF+File.separator+"AASetC57.txt -o "+OutputFile;
		else if(FixedMods!=null&&FixedMods[2]==99)
			Command+=" -aaSet "+PathtoMSGF+File.separator+"AASetC99.txt -o "+OutputFile;
		else
			Command+=" -aaSet "+PathtoMSGF+File.separator+"AASetStandard.txt -o "+OutputFile;

		// "chymo" is tested first, so a name containing both words gets 2. A name with neither
		// gets 0.
		int ProteaseNum=0;
		if(InspectOutput.toLowerCase().indexOf("chymo")>=0)
			ProteaseNum=2;
		else if(InspectOutput.toLowerCase().indexOf("tryp")>=0)
			ProteaseNum=1;
		Command+=" -e "+ProteaseNum;
		
		try{
			Utils.RunCommand(Command,null,InspectPath);
			// The command is printed only after it has run without an exception.
			System.out.println(Command);
			return OutputFile;
		}
		catch(Exception E)
		{
			System.out.println(E.getMessage());
			return null;
		}
		
	}
	
	///Finds significant annotations and writes them to the final output file
	public void DeterminePValue(String RawOutputFile, String FinalOutputFile, double PValueCutoff,int ScoreMode)
	{
		PValue.PerformPValueCutoffWithDecoys(RawOutputFile,FinalOutputFile, PValueCutoff,ScoreMode);
	}
	
	
	/**
	 * Writes every template with a sequence as a FASTA record, then returns the path produced by
	 * PrepAndShuffleDBPlain, or null if writing fails.
	 */
	private String CreateDatabaseFromTemplates() {
		String OutputFile = Utils.GetFileNameNoExtension(OutputFileName) + "_" + "MSAlignmentDB.fasta";
		BufferedWriter Writer = null;

		try {
			Writer = new BufferedWriter(new FileWriter(OutputFile));
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return null;
		}

		for(int i = 0;i < SelectedTemplates.length;i++) {
			Template Ptr = SelectedTemplates[i];

			// Each entry of SelectedTemplates is the head of a list joined by NextInList, and
			// templates with no sequence are skipped.
			while(Ptr != null) {
				if(Ptr.Sequence == null) {
					Ptr = Ptr.NextInList;
					continue;
				}

				String Line = ">" + Ptr.TemplateName + "\n";
				Line += Ptr.Sequence;

				try {
					Writer.write(Line);
					Writer.newLine();
				} catch(IOException E) {
					System.err.println(E.getMessage());
					return null;
				}

				Ptr = Ptr.NextInList;
			}
		}

		try {
			Writer.close();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return null;
		}

		return PrepAndShuffleDBPlain(OutputFile);
	}

	private boolean RunMSAlignment(boolean RunInspectFlag) {
		String MSAlignmentDB = CreateDatabaseFromTemplates();

		for(int i = 0;i < InspectConfigFiles.length;i++) {
			InspectOutputFiles[i] = Utils.GetFileNameNoExtension(InspectConfigFiles[i]) + ".out";

			// Here inspect reruns only when the flag is set. A missing output file does not
			// trigger a run.
			if(RunInspectFlag) {
				CreateInspectInputFile(InspectConfigFiles[i], true, MSAlignmentDB);
				RunInspectCommand(InspectConfigFiles[i], InspectOutputFiles[i]);
			}
		}
		String CombinedOutputFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_Blind.out";
		String CombinedPValuedFile=Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_Blind_P01.txt";
		File Test;
		Test=new File(CombinedOutputFile);
		///Rerun this only if we need to
		if(RunInspectFlag||!Test.exists())
			Utils.Cat(InspectOutputFiles,CombinedOutputFile);

			// This blind search uses a fixed cutoff of 0.05 and the -b option, not
			// InspectPValueCutoff.
			String Command = "python " + InspectPath + "PValue.py -r "
			+ CombinedOutputFile + " -w "
			+ CombinedPValuedFile + " -p 0.05" + " -S " + 0.5 + " -1 -b";
			
			///Rerun this only if we need to
			Test=new File(CombinedPValuedFile);
			if(RunInspectFlag||!Test.exists())
			{
				try {
					Utils.RunCommand(Command, null, InspectPath);
				} catch(Exception E) {
					System.out.println(E.getMessage());
					return false;
				}
			}
			
			AddResultsToSeeds(CombinedPValuedFile);
		
		return true;
	}

	private boolean RunFreeMods(boolean RunInspectFlag) {
		System.out.println("***Running inspect in Free mod mode");

		String MSAlignmentDB = CreateDatabaseFromTemplates();
		
		String CombinedOutputFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_FreeMod.out";
		String CombinedPValuedFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_FreeMod_P01.txt";
		
		File Test;
		
		// Tested once before the loop, so either every config runs or none does.
		Test=new File(CombinedOutputFile);
		///Rerun Inspect only if the combined output file does not exist or caller demands
		for(int i = 0;i < InspectConfigFiles.length;i++) {
			// The "_freemod" suffix keeps these outputs apart from the normal-mode ".out" files of
			// the same configs.
			InspectOutputFiles[i] = Utils.GetFileNameNoExtension(InspectConfigFiles[i]) +"_freemod.out";
			if(RunInspectFlag||!Test.exists()) {
				CreateInspectInputFile(InspectConfigFiles[i], false, MSAlignmentDB);
				RunInspectCommand(InspectConfigFiles[i], InspectOutputFiles[i]);
				if (PathtoMSGF != null)
					InspectOutputFiles[i] = RunMSGF(InspectConfigFiles[i], InspectOutputFiles[i]);
			}
		}

		Test=new File(CombinedOutputFile);
		///Rerun Inspect only if the combined output file does not exist
		if(RunInspectFlag||!Test.exists())
			Utils.Cat(InspectOutputFiles,CombinedOutputFile);
		
		///Rerun this only if we need to
		Test=new File(CombinedPValuedFile);
		if (PathtoMSGF == null)
		{	
			if(this.RunInspectFlag||!Test.exists())
			{	
				String Command = "python " + InspectPath + "PValue.py -r "
				+ CombinedOutputFile + " -w "
				+ CombinedPValuedFile + " -p "
				+ InspectPValueCutoff + " -S " + 0.5 + " -1";

				Test=new File(CombinedPValuedFile);
				if(RunInspectFlag||!Test.exists())
				{
					try {
						Utils.RunCommand(Command, null, InspectPath);
					} catch(Exception E) {
						System.out.println(E.getMessage());
						return false;
					}
				}
			}
		}
		else {
			if(this.RunInspectFlag||!Test.exists())
			{
				DeterminePValue(CombinedOutputFile,CombinedPValuedFile,InspectPValueCutoff,0);
			}
		}
		
		AddResultsToSeeds(CombinedPValuedFile);
		
		return true;
	}
}
