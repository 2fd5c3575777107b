package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class AntibodyTester 
{
	private String OracleSpectrumFile = null;
	private boolean MSAlignHistogramFlag = false;
	private boolean DivergenceTestFlag = false;
	private boolean AddMatchStatesAtEndFlag = false;
	private double InspectPValueCutoff  = 0.01;
	private boolean RunMSAlignmentFlag = false;
	private String HistogramFileName;
	private boolean RunInspectFlag = false;
	private boolean ClusterFlag = false;
	private InspectAnnotation[] AllInspectAnnotations;
	private Template[] SelectedTemplates;
	private String PathtoMSGF = null;
	private boolean FreeModsFlag = false;
	private double PRMTolerance = .5; 
	
	
	/**
	 * Builds one tab-separated row per selected path: unique peptides, seed count, seed residue
	 * fraction, final length and fraction correct.
	 */
	private String[] GetDivergenceSummaryLines()
	{
		double SeedCoverage = 0;
		double ExtendedCoverage = 0;
		ArrayList RetList = new ArrayList();
		Hashtable DivergencePeptides = new Hashtable();
		int SeedCount = 0;
		for (int i = 0; i < SelectedTemplates.length; i++)
		{
			String Ret = "";
			
			Template Ptr = SelectedTemplates[i];
			while (Ptr != null)
			{
				
				Seed CurrSeed = Ptr.Anchors;
				while (CurrSeed != null)
				{
					if (DivergenceTestFlag)
					{
						//We count extended and overlap coverages for diversity test
						SeedCoverage += CurrSeed.AnchoredSeedSequence.length();
						ExtendedCoverage += CurrSeed.SeedSequence.length();

						
						//Collect the unique unmodded peptides of the supporting spectra
						ArrayList Temp = CurrSeed.SupportingSpectra;
						for (int p = 0; p < Temp.size(); p++)
						{
							InspectAnnotation CurrAnn = (InspectAnnotation)Temp.get(p);
							String CurrUnModdedAnn;
							// MSAlignment annotations are keyed by their unmodified peptide, so
							// modified forms of one peptide count once.
							if (CurrAnn instanceof MSAlignmentAnnotation)
							{
								CurrUnModdedAnn = ((MSAlignmentAnnotation)CurrAnn).UnModdedAnn;
							}
							else CurrUnModdedAnn = CurrAnn.Annotation;
							// Hashtable keeps one entry per key, so repeated peptides collapse,
							// and it throws on a null key.
							DivergencePeptides.put(CurrUnModdedAnn, new Integer(1));
						}
						
					}
					
					
					CurrSeed = CurrSeed.NextSeed;
					SeedCount++;
				}

				Ptr = Ptr.NextInList;
			}
			
			// The seed residue total is divided by the length of this fixed sequence, so the row
			// holds a fraction rather than a residue count. For example, 120 seed residues over a
			// 400-residue literal gives 0.3.
			SeedCoverage /= "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length();
			Hashtable Peptides = new Hashtable();
			// This loop counts every annotation in the run, not only those supporting this path,
			// so this column is the same on every row.
			for (int j = 0; j < AllInspectAnnotations.length; j++)
			{
				String CurrUnModdedAnn;
				if (AllInspectAnnotations[j] instanceof MSAlignmentAnnotation)
				{
					CurrUnModdedAnn = ((MSAlignmentAnnotation)AllInspectAnnotations[j]).UnModdedAnn;
				}
				else CurrUnModdedAnn = AllInspectAnnotations[j].Annotation;
				Peptides.put(CurrUnModdedAnn, new Integer(1));
			}
			
			//Peptides uniques
			Ret += Peptides.size() + "\t";
			
			//SeedCount
			Ret += SeedCount + "\t";
			
			//NumSeedResidues
			Ret += SeedCoverage + "\t";
			
			// Element 0 is the reconstructed sequence, 1 the sitewise support and 2 the sitewise
			// overlap, as written by WriteSeedInfoToFile.
			String[] Final = ReconstructPath(i);
			
			double NumCorrect = 0;
			if (DivergenceTestFlag || !DivergenceTestFlag)
			{
				NumCorrect = AntibodyUtils.GetFullSequenceCorrectness(Final[0], PRMTolerance);
			}
			// Correctness is scored on the sequence with its '-' characters still in it. They are
			// stripped only afterwards, so FinalLen counts residues and not gap characters.
			Final[0] = Final[0].replace("-", "");
			String[] AAs = AntibodyUtils.SplitStringtoAA(Final[0]);
			int FinalLen = AAs.length;
			
			Ret += AAs.length + "\t";
			// This is double division, so an empty reconstructed sequence yields NaN or Infinity
			// rather than an exception.
			Ret += NumCorrect/FinalLen;
			
			RetList.add(Ret);
			
		}
		
		return (String[])Utils.ConvertArraylistToStringArray(RetList);
	}
	
	
	/**
	 * Appends to the file rather than overwriting it. Any exception prints a stack trace and ends
	 * the process with status 0.
	 */
	private void WriteSeedInfoToFile(String FileName) throws IOException
	{
		
		FileWriter Writer;
		try
		{
			Writer = new FileWriter(FileName, true);
			Writer.write("# ----SEED INFO----\n");
			double SeedCoverage = 0;
			double ExtendedCoverage = 0;
			Hashtable DivergencePeptides = new Hashtable();
			
			for (int i = 0; i < SelectedTemplates.length; i++)
			{
				int TemplateCount = 0;
				Template Ptr = SelectedTemplates[i];
				Writer.write("\n### Path " + i + " ###\n");
				while (Ptr != null)
				{
					
					Seed CurrSeed = Ptr.Anchors;
					int SeedCount = 0;
					// The template header is written only for templates that have seeds, but
					// TemplateCount still counts seedless ones.
					if (CurrSeed != null)
					{
						// Write template information
						Writer.write("# Templates " + TemplateCount + ":" + Ptr.TemplateName + " seeds: \n");
						Writer.write("# Template: " + Ptr.Sequence + "\n");
					}
					while (CurrSeed != null)
					{
						if (DivergenceTestFlag)
						{
							//We count extended and overlap coverages for diversity test
							SeedCoverage += CurrSeed.AnchoredSeedSequence.length();
							ExtendedCoverage += AntibodyUtils.SplitStringtoAA(CurrSeed.SeedSequence).length;

							
							//Collect the unique unmodded peptides of the supporting spectra
							ArrayList Temp = CurrSeed.SupportingSpectra;
							for (int p = 0; p < Temp.size(); p++)
							{
								InspectAnnotation CurrAnn = (InspectAnnotation)Temp.get(p);
								String CurrUnModdedAnn;
								if (CurrAnn instanceof MSAlignmentAnnotation)
								{
									CurrUnModdedAnn = ((MSAlignmentAnnotation)CurrAnn).UnModdedAnn;
								}
								else CurrUnModdedAnn = CurrAnn.Annotation;
								DivergencePeptides.put(CurrUnModdedAnn, new Integer(1));
							}
							
						}
						
						Writer.write("# Seed[" + TemplateCount + "][" + SeedCount + "]: " + CurrSeed.AnchoredSeedSequence + " -> " + CurrSeed.SeedSequence + "\n");
						Hashtable Peps = new Hashtable();
						for (int k = 0; k < CurrSeed.SupportingSpectra.size(); k++)
						{
							Writer.write("  [" + k + "]: " + ((InspectAnnotation)CurrSeed.SupportingSpectra.get(k)).Annotation + "\n");
							InspectAnnotation CurrAnnotation= ((InspectAnnotation)CurrSeed.SupportingSpectra.get(k));
						
							String CurrUnModdedAnn;
							if (CurrAnnotation instanceof MSAlignmentAnnotation)
							{
								CurrUnModdedAnn = ((MSAlignmentAnnotation)CurrAnnotation).UnModdedAnn;
							}
							else CurrUnModdedAnn = CurrAnnotation.Annotation;
							Peps.put(CurrUnModdedAnn, new Integer(1));
							
						}
						Writer.write("  Peptides: " + AntibodyUtils.GetHashtableStringKeys(Peps, ",") + "\n");
						Writer.write("  Total Peptides: " + Peps.size() + "\n");
						CurrSeed = CurrSeed.NextSeed;
						SeedCount++;
					}

					Ptr = Ptr.NextInList;
					TemplateCount++;
				}
				
				
				Writer.write("# Num Classes: " + TemplateCount + "\n");
				if (DivergenceTestFlag)
				{
					Writer.write("# Seed Coverage: " + SeedCoverage + " - " + SeedCoverage/"QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length() + "\n");
					Writer.write("# Oracle Unique Peptides: " + DivergencePeptides.size() + "\n");
				}
				
				Hashtable Peptides = new Hashtable();
				for (int j = 0; j < AllInspectAnnotations.length; j++)
				{
					String CurrUnModdedAnn;
					if (AllInspectAnnotations[j] instanceof MSAlignmentAnnotation)
					{
						CurrUnModdedAnn = ((MSAlignmentAnnotation)AllInspectAnnotations[j]).UnModdedAnn;
					}
					else CurrUnModdedAnn = AllInspectAnnotations[j].Annotation;
					Peptides.put(CurrUnModdedAnn, new Integer(1));
				}
				Writer.write("# Unique Peptides: " + Peptides.size() + "\n");
			
				String[] Final = ReconstructPath(i);
				Writer.write("# Final Seq: " + Final[0] + "\n");
				Writer.write("# Sitewise Support: " + Final[1] + "\n");
				Writer.write("# Sitewise Overlap: " + Final[2]+ "\n");
				
				double NumCorrect = 0;
				if (DivergenceTestFlag || !DivergenceTestFlag)
				{
					NumCorrect = AntibodyUtils.GetFullSequenceCorrectness(Final[0], PRMTolerance);
				}
				Final[0] = Final[0].replace("-", "");
				String[] AAs = AntibodyUtils.SplitStringtoAA(Final[0]);
				int FinalLen = AAs.length;
				Writer.write("# FinalLen: " + AAs.length + "\n");
				if (DivergenceTestFlag || !DivergenceTestFlag)
					Writer.write("# % Correct: " + NumCorrect/FinalLen + "\n");

			}
				
				Writer.close();
				return;
			
			
		
		}
		catch (Exception E)
		{
			E.printStackTrace();
			System.exit(0);
		}
		return;
	}
	
	
	public static void main(String[] args) throws IOException 
	{
		Date Start = new Date();
		long StartTime = Start.getTime();
		
		// Commands and Values are parallel arrays, so an option added to one needs an entry at the
		// same index in the other.
		String[] Commands = {"-i", "-o", "-r", "-t", "-h", "-x", "-c", "-p", "-q", "-d", "-s", "-a", "-w", "-m", "-k", "-f"};
		boolean[] Values = {true, true, true, false, true, false, true, false, true, false, false, false, true, false, true, false};
		
		Hashtable Options = Utils.ParseCommandLine(args, Commands, Values);
		
		if (!Options.containsKey("-i") || !Options.containsKey("-o"))
		{
			System.err.println("ERROR: Must specify both an input and an output file");
			System.err.println("AntibodyTester\n" +
					"Required Parameters:\n" +
					"-i [FILE] The input configuration file\n" +
					"-o [FILE] The output file\n" +
					"Optional Parameters:\n" +
					"-r [DIR] The resource directory to look for things like DBs\n" +
					"-x Rerun Inspect searches\n" +
					"-p Use a missing peak penalty when scoring HMM Match states\n" +
					"-q Oracle Inspect file\n" +
					"-h Create a histogram of Spectral Recruitment scores\n" +
					"-d Perform divergence test\n" +
					"-s Require all2all similarity for Multiple Spectrum Alignment\n" +
					"-a Continue to add eligible match states, even after all spectra are added to HMM\n" +
					"-w [NUM] PValue cutoff for Inspect results\n" +
					"-m Run MSAlignment, allowing 1 modification instead of Inspect.  Note, you still need to specify -x if you want to run Inspect or MSAlignment\n" +
					"-k [FILE] Known Chemistry file for MSAlignment\n" +
					"-f Search database allowing mutations\n"
					);
			
			System.exit(0);
		}
		
		if (Options.containsKey("-p"))
		{
			// This is a static setting, so it applies to all scoring in the process and is set
			// before the driver is built.
			AntibodyUtils.APPLY_MATCH_PENALTY = true;
		}
    	
		
		AntibodyTester Driver = new AntibodyTester();

		
		Driver.SetConfigFileName((String)Options.get("-i"));
		Driver.SetOutputFileName((String)Options.get("-o"));
		
		if (Options.containsKey("-s"))
		{
			Driver.ClusterFlag = true;
		}
		
		if (Options.containsKey("-q"))
		{
			Driver.OracleSpectrumFile = (String)Options.get("-q");
		}
		
		if (Options.containsKey("-r"))
		{
			Driver.SetResourceDir((String)Options.get("-r"));
		}
		else
		{
			///The default location for the antibody data folder
			Driver.SetResourceDir(System.getProperty("user.dir") + "/AntibodyData/");
		}
		if (Options.containsKey("-t"))
		{
			Driver.SetTemplateTestFlag(true);
		}
		
		Driver.MSAlignHistogramFlag = false; 
		if (Options.containsKey("-h"))
		{
			// Histograms need -t as well. Without it only a message is printed and histogram
			// output stays off.
			if (!Options.containsKey("-t"))
			{
				System.err.println("Cannot create histograms except in Template Test mode (-t)");
			}
			else
			{
				Driver.MSAlignHistogramFlag = true; 
				Driver.HistogramFileName = (String)Options.get("-h");
			}
		}
		
		if (Options.containsKey("-x"))
		{
			Driver.RunInspectFlag = true;
		}
		
		if (Options.containsKey("-a"))
		{
			Driver.AddMatchStatesAtEndFlag = true;
		}
		
		if (Options.containsKey("-w"))
		{
			double D = Double.parseDouble((String)Options.get("-w"));
			// Only cutoffs in (0, 1] are accepted; otherwise the default 0.01 is kept. A
			// non-numeric value makes parseDouble throw.
			if (D <= 0 || D > 1)
			{
				System.err.println("WARNING: PValue cutoff " + D + " is invalid, using default " + Driver.InspectPValueCutoff);
			}
			else Driver.InspectPValueCutoff = D;
		}
		
		
		if (Options.containsKey("-f"))
		{
			Driver.FreeModsFlag = true;
		}
		
		// -k alone turns MSAlignment on, while -m without -k only warns and leaves it off.
		if (Options.containsKey("-m") && !Options.containsKey("-k"))
		{
			System.err.println("WARNING: Cannot run MSAlignment without  Known Modifications File!!\n");
		}
		else if (Options.containsKey("-k"))
		{
			Driver.RunMSAlignmentFlag = true;
		}
		
		System.out.println("v2009.01.22");
		System.out.println("Config File Name: " + Driver.GetConfigFileName());
		System.out.println("Output FileName: " + Driver.GetOutputFileName());
		System.out.println("Resource Dir: " +Driver.GetResourceDir());
		
		// This check runs after the settings are printed and returns without running either mode.
		if (Driver.RunMSAlignmentFlag && (Driver.FreeModsFlag || Driver.PathtoMSGF != null))
		{
			System.err.println("ERROR: Running MSAlignment is mutually exclusive with searching for mutations and using MSGF");
			return;
		}
		
		if (Options.containsKey("-d"))
		{
			Driver.RunDivergenceTest();
		}
		else
		{
			Driver.RunDriver();
		}
		
		Date End = new Date();
		long EndTime = End.getTime();
		
		// Integer division truncates the seconds, so 1999 ms prints as 1 s.
		System.out.println("Elapsed Time: " + (EndTime-StartTime) + " ms, aka " + (EndTime-StartTime)/1000 + " s");
	}

}
