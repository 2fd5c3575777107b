package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;

import cern.jet.random.Normal;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

public class AntibodyTester {
	public static boolean Debug = true;	
	
	private String OutputFileName;					
	private String OracleSpectrumFile = null;		
	private Hashtable OracleHash = null;			
	
	private boolean DivergenceTestFlag = false;		
	private boolean RunInspectFlag = false;			
	
	private SpectrumNode[] AllSpectra;				
	private String TemplateConstraintFile;	
	private Template[] SelectedTemplates;	
	private Template[] AllTemplates;							
	
	private double PRMTolerance = 0.5;				

	
	/* ExtendSeedLeft
	 * PURPOSE: Attempts to extend the given seed to the left
	 * INPUT: The seed to extend
	 * OUTPUT: The extended seed
	 */
	private Seed ExtendSeedLeft(String OutputFile, Seed Head, int NumRounds) {
		String FinalOutputFile = OutputFile;
		// A null OutputFile falls back to the tester's current OutputFileName.
		if(OutputFile == null) FinalOutputFile = OutputFileName;

		MSAlignmentType[] Candidates = (MSAlignmentType[])null;
		FileWriter Writer = null;
		
		if(Debug) System.out.println("Extending Seed "+Head.GetSeedSequence()+" left...");
		int Round = 0;
		// This repeats until no candidate spectra are found or NumRounds rounds have run. Every
		// exit returns the same Head.
		do {
			if(Debug) System.out.println("***Round: "+Round);
			
			System.out.println("CAN WE MERGE WITH PREVSEED?");
			// The merge check with the previous seed runs before each round, so a seed that
			// already overlaps it is returned without being extended.
			if(Head.HasSequenceOverlapWithPrev(SelectedTemplates, PRMTolerance)) {
				System.out.println("Yes!!!");
				return Head;
			}
			System.out.println("No!!!");
			
			
			try
			{
				Writer = new FileWriter(OutputFileName, true);
				Writer.write("\n(LEFT)Round: "+Round+" for seed: "+Head.GetSeedSequence()+"\n");
				Writer.close();
			}
			catch(Exception E)
			{
				System.err.println(E.getLocalizedMessage());
			}
			Round++;
			
			//we're dealing with the leftmost overlapping spectra
			Candidates = GatherSpectraLeft(Head, AllSpectra);
			
			//consensus + reconstruction
			int[] ScaledConsensusPeaks = (int[])null;
			double[] PeakScores = (double[])null;
			ConsensusPRMSpectrum Consensus = null;
			
 			if( Candidates != null) {
				try
				{
					Writer = new FileWriter(FinalOutputFile, true);
					for(int c=0; c<Candidates.length; c++) {
						Writer.write("["+c+"]:"+Candidates[c].toStringDebug(OracleHash)+"\n");	
					}
					
					Writer.close();
				}
				catch(Exception E)
				{
					E.printStackTrace();
					System.err.println(E);
				}
				
				MSAlignmentType[] ReducedCandidates = Candidates;
				
				Consensus = PerformAlignmentWithScoresLeft(ReducedCandidates, Head);
				ScaledConsensusPeaks = Consensus.ScaledPeaks;
				PeakScores = Consensus.PeakScores;
				
				//write out the peaks/scores
				try {
					// This writer is left open on purpose. The "De Novo" lines below reuse it and
					// close it, on either the not-mergeable path or the merged path.
					Writer = new FileWriter(FinalOutputFile, true);
					Writer.write("Consensus:");
					for(int k=0; k<ScaledConsensusPeaks.length; k++) {
						Writer.write(" "+ScaledConsensusPeaks[k]);
					}
					Writer.write("\n");
				}
				catch(Exception E) {
					E.printStackTrace();
					System.err.println(E.getLocalizedMessage());
				}
				
				
				if(Debug) System.out.println("Finished gathering ConsensusPeaks");

				//reconstruct
				String Peptide = DeNovo.Reconstruct(ScaledConsensusPeaks, PeakScores, PRMTolerance);
				DeNovo.ReconstructPRMs(ScaledConsensusPeaks, PeakScores, PRMTolerance);
				
				if(Debug) System.out.println("De Novo: "+Peptide);				
				
				//**now merge consensus/seed PRMs
				ConsensusPRMSpectrum MergedPRMs = ConsensusPRMSpectrum.MergePRMs(
						ScaledConsensusPeaks, PeakScores, Consensus.OverlappingSpectra, Consensus.SupportingSpectra,
						Head.GetSeedPRMs(), Head.GetSeedPRMScores(), Head.PeakOverlapping, Head.PeakSupporting, 
						PRMTolerance);
				
				String Merged = "";
				if(MergedPRMs != null) {
					Merged = DeNovo.Reconstruct(MergedPRMs.ScaledPeaks, MergedPRMs.PeakScores, PRMTolerance);
					if(Debug) System.out.println("MergedPRMs: "+Merged);					
				}
				// If MergedPRMs is null, Merged stays empty, so this early return also guarantees
				// MergedPRMs is non-null below.
				if(Merged.length() == 0) {
					//not legitimately mergeable...
					if(Debug) System.out.println("***Not mergeable by PRMs!!");
					try
					{
						Writer.write("De Novo: "+Peptide+", NOT MERGEABLE!!\n\n");
						Writer.close();
						
						return Head;
					}
					catch(Exception E) {
						E.printStackTrace();
						System.err.println(E.getLocalizedMessage());
						return Head;
					}
				}
					
				String MergedPRMStr = "";
				String MergedScoreStr = "";
				for(int r=0; r<MergedPRMs.ScaledPeaks.length; r++) {
					MergedPRMStr += MergedPRMs.ScaledPeaks[r]+" ";
					MergedScoreStr += MergedPRMs.PeakScores[r]+" ";
				}

				//write out the peaks - writes -->De Novo: Merged:
				try {
					Writer.write("De Novo: "+Peptide+", Merged: "+Merged+"\n");
					Writer.write(MergedPRMStr+"\n");
					Writer.write(MergedScoreStr+"\n");
					Writer.close();
				}
				catch(Exception E) {
					E.printStackTrace();
					System.err.println(E.getLocalizedMessage());
				}
				
				//quick estimation of a new sequence (all peaks), compare it to seed.
				if(AntibodyUtils.CompareToPRMs(Merged, Head.GetSeedSequence(), PRMTolerance) == 0) {
					if(Debug) System.out.println("Merged sequence is same as seed sequence, finishing seeds");
					return Head;
				}
				
				//reconstruct the PRMs and scores used from the merged spectrum
				double[][] UsedPRMs = DeNovo.ReconstructPRMsAndScores(MergedPRMs.ScaledPeaks,MergedPRMs.PeakScores, PRMTolerance);
				
				//each row holds a PRM (first value) and its score (second value)
				double[] Scores = new double[UsedPRMs.length];
				int[] PRMs = new int[UsedPRMs.length];
				
				//put em into two arrays so can set the seed PRMs
				for(int p=0; p<Scores.length; p++) {
					Scores[p] = UsedPRMs[p][1];
					// Each row is {PRM, score}. The PRM is truncated to int to match the scaled
					// integer peaks.
					PRMs[p] = (int)UsedPRMs[p][0];
				}
				
				//sanity check on the array lengths
				if(Scores.length != PRMs.length) {
					System.out.println("FUCK!!! " +Scores.length+" != "+PRMs.length);
					Utils.WaitForEnter();
				}
				
				Object[] Overlapping = MergedPRMs.GetOverlappingSpectra(PRMs);
				Object[] Supporting =  MergedPRMs.GetSupportingSpectra(PRMs);
				
				// The seed is updated in place, so callers see the extension through the same Head
				// they passed in.
				Head.SetSeedPRMs(PRMs, Scores, Overlapping, Supporting, PRMTolerance);	
			}
		}while(Candidates != null && Round < NumRounds);
		return Head;
	}

	
	/* ExtendSeedRight
	 * PURPOSE: Attempts to extend the given seed to the right
	 * INPUT: The seed to extend
	 * OUTPUT: The extended seed
	 */
	private Seed ExtendSeedRight(String OutputFile, Seed Head, int NumRounds) {
		String FinalOutputFile = OutputFile;
		if(OutputFile == null) FinalOutputFile = OutputFileName;
		
		FileWriter Writer;
		if(Debug) System.out.println("Extending Seed "+Head.GetSeedSequence()+" right...");
		int Round = 0;
		MSAlignmentType[] Candidates = (MSAlignmentType[])null;
		Writer = null;

		do {
			if(Debug) System.out.println("***Round: "+Round);
			try
			{
				Writer = new FileWriter(OutputFileName, true);
				Writer.write("(RIGHT)Round: "+Round+" for seed: "+Head.GetSeedSequence()+"\n");
				Writer.close();
			}
			catch(Exception E)
			{
				System.err.println(E.getLocalizedMessage());
			}
			Round++;
			
			//we're dealing with the rightmost overlapping spectra
			Candidates = GatherSpectraRight(Head, AllSpectra);
			
			//consensus + reconstruction
			int[] ScaledConsensusPeaks = (int[])null;
			double[] PeakScores = (double[])null;
			ConsensusPRMSpectrum Consensus = null;
			
			if(Candidates != null) {
				try
				{
					Writer = new FileWriter(FinalOutputFile, true);
					for(int c=0; c<Candidates.length; c++) {
						Writer.write("["+c+"]:"+Candidates[c].toStringDebug(OracleHash)+"\n");	
					}
					
					Writer.close();
				}
				catch(Exception E)
				{
					System.err.println(E);
				}
				
				MSAlignmentType[] ReducedCandidates = Candidates;
				
				Consensus = PerformAlignmentWithScoresRight(ReducedCandidates, Head);
				
				ScaledConsensusPeaks = Consensus.ScaledPeaks;
				PeakScores = Consensus.PeakScores;
	
				
				//write out the peaks/scores
				try {
					// This writer stays open and is closed by the "De Novo" writes below.
					Writer = new FileWriter(OutputFileName, true);
					Writer.write("Consensus:");
					for(int k=0; k<ScaledConsensusPeaks.length; k++) {
						Writer.write(" "+ScaledConsensusPeaks[k]);
					}
					Writer.write("\n");					
				}
				catch(Exception E) {
					System.err.println(E.getLocalizedMessage());
				}
				
				
				if(Debug) System.out.println("Finished gathering ConsensusPeaks");

				//reconstruct
				String Peptide = DeNovo.Reconstruct(ScaledConsensusPeaks, PeakScores, PRMTolerance);
				
				
				if(Debug) System.out.println("De Novo: "+Peptide);				
				
				
				System.out.println("SeedPRMs: "+Utils.IntArrayToString(Head.GetSeedPRMs()));
				System.out.println("SeedPRMScore: "+Utils.DoubleArrayToString(Head.GetSeedPRMScores()));
				
				System.out.println("NewPRMs: "+Utils.IntArrayToString(ScaledConsensusPeaks));
				System.out.println("NewPRMScore: "+Utils.DoubleArrayToString(PeakScores));
					
				
				//**now merge seed/consensus PRMs
				ConsensusPRMSpectrum MergedPRMs = ConsensusPRMSpectrum.MergePRMs(
						Head.GetSeedPRMs(), Head.GetSeedPRMScores(), 
						Head.PeakOverlapping, Head.PeakSupporting,
						ScaledConsensusPeaks, PeakScores, 
						Consensus.OverlappingSpectra, Consensus.SupportingSpectra,
						PRMTolerance);
				
				String Merged = "";
				if(MergedPRMs != null) {
					Merged = DeNovo.Reconstruct(MergedPRMs.ScaledPeaks, MergedPRMs.PeakScores, PRMTolerance);
					if(Debug) System.out.println("MergedPRMsSEq: "+Merged);
					System.out.println("MergedPRMs: "+Utils.IntArrayToString(MergedPRMs.ScaledPeaks));
					System.out.println("MergedPRMScore: "+Utils.DoubleArrayToString(MergedPRMs.PeakScores));
					
				}
				if(Merged.length() == 0) {
					//not legitimately mergeable...
					if(Debug) System.out.println("***Not mergeable by PRMs!!");
					try
					{
						Writer.write("De Novo: "+Peptide+", NOT MERGEABLE!!\n\n");
						Writer.close();
						return Head;
					}
					catch(Exception E) {
						System.err.println(E.getLocalizedMessage());
						return Head;
					}
				}
					
				String MergedPRMStr = "";
				String MergedScoreStr = "";
				for(int r=0; r<MergedPRMs.ScaledPeaks.length; r++) {
					MergedPRMStr += MergedPRMs.ScaledPeaks[r]+" ";
					MergedScoreStr += MergedPRMs.PeakScores[r]+" ";
				}
					

				//write out the peaks
				try {
					Writer.write("De Novo: "+Peptide+", Merged: "+Merged+"\n");
					Writer.write(MergedPRMStr+"\n");
					Writer.write(MergedScoreStr+"\n");
					Writer.close();
				}
				catch(Exception E) {
					System.err.println(E.getLocalizedMessage());
				}
				
				//quick estimation of a new sequence (all peaks), compare it to seed.
				if(AntibodyUtils.CompareToPRMs(Merged, Head.GetSeedSequence(), PRMTolerance) == 0) {
					if(Debug) System.out.println("Merged sequence is same as seed sequence, finishing seeds");
					return Head;
				}
				
				//reconstruct the PRMs and scores used from the merged spectrum
				double[][] UsedPRMs = DeNovo.ReconstructPRMsAndScores(MergedPRMs.ScaledPeaks,MergedPRMs.PeakScores, PRMTolerance);
				
				//each row holds a PRM (first value) and its score (second value)
				double[] Scores = new double[UsedPRMs.length];
				int[] PRMs = new int[UsedPRMs.length];
				
				//put em into two arrays so can set the seed PRMs
				for(int p=0; p<Scores.length; p++) {
					Scores[p] = UsedPRMs[p][1];
					PRMs[p] = (int)UsedPRMs[p][0];
				}
				
				//sanity check on the array lengths
				if(Scores.length != PRMs.length) {
					System.out.println("FUCK!!! " +Scores.length+" != "+PRMs.length);
					Utils.WaitForEnter();
				}
				
				Object[] Overlapping = MergedPRMs.GetOverlappingSpectra(PRMs);
				Object[] Supporting =  MergedPRMs.GetSupportingSpectra(PRMs);
				
				Head.SetSeedPRMs(PRMs, Scores, Overlapping, Supporting, PRMTolerance);	
				
				System.out.println("CAN WE MERGE WITH NextSEED?");
				// On the right side the overlap with the next seed is checked only after this
				// round's PRMs are stored, so the extension is kept even when the seeds now meet.
				if(Head.HasSequenceOverlapWithNext(SelectedTemplates, PRMTolerance)) {
					System.out.println("Yes!!!");
					return Head;
				}
				System.out.println("No!!!");
			}
		} while(Candidates != null && Round < NumRounds);
		
		return Head;
	}
	
	/* BuildAndExtendSeeds
	 * PURPOSE: Runs the main components of the antibody tester (consensus->seeds->extend)
	 * INPUT:
	 * OUTPUT: None
	 */
	private void BuildAndExtendSeeds(String OutputFile, int NumRounds)  throws IOException {
		AddInspectResultsToSpectrumNodes();
		MSAlignmentType[] Candidates = (MSAlignmentType[])null;
		
		for(int i=0; i<SelectedTemplates.length; i++) {
			Template Ptr = SelectedTemplates[i];
			// Each selected template heads a list linked by NextInList. Templates without anchor
			// seeds are skipped.
			while(Ptr != null) {
				if(Ptr.Anchors == null) {
					Ptr = Ptr.NextInList;
					continue;
				}
				System.out.println("**Performing extensions for template: "+Ptr.ProteinID);
				
				Seed Head = Ptr.Anchors;
				while(Head != null) {
					// The right extension starts from the seed as already grown by the left
					// extension, because Head is modified in place.
					ExtendSeedLeft(OutputFile, Head, NumRounds);
					ExtendSeedRight(OutputFile, Head, NumRounds);
					if(Debug) Head.DebugPrint();
					
					Head = Head.NextSeed;
				}
				
				Ptr = Ptr.NextInList;
			}
		}
	}
	
	/* RunDivergenceTest
	 * PURPOSE: Runs a divergence test on the seed/consensus algorithm. Creates a coverage map of the
	 * Oracle sequence, randomly selects subsequences (peptides) to remove from the coverage map.
	 * Creates a database testfile with these randomly removed peptides and attempts
	 * to reconstruct seeds from this incomplete coverage database.
	 */
	private void RunDivergenceTest() throws IOException {
		boolean LocalDebug = true;
		DivergenceTestFlag = true;
		if(LocalDebug) System.out.println("****RUNNING DIVERGENCE TEST***");
		
		// A bad config ends the process, while a PRM load failure just returns without running the
		// test.
		if(ParseConfigFile() == false) {
			System.exit(1);
		}
		if(!LoadPRMs()) return;

		//load Oracle Spectra File
		if(OracleSpectrumFile != null) {
			OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
			System.out.println("Loaded oracle with "+OracleHash.size()+" spectra");
		}
		
		RunInspectFlag = true;

		//Create Database with Oracle peptides
		String OracleDB = CreateDatabaseWithOracle(100);
		
		String OrigOutputFileName = OutputFileName;
		
		//set up randomness
		Random Rand = new Random();
		
		//iterate over multiple iterations to smooth out the random process
		
		//new summary file for the divergence summary lines
		String SummaryFileName = Utils.GetFileNameNoExtension(OrigOutputFileName)+"_Summary.txt"; 
		// The summary file is opened without append, so an earlier summary under the same name is
		// overwritten.
		FileWriter SummaryFile = new FileWriter(SummaryFileName);
		System.out.println("SummaryFile: "+SummaryFileName);
		
		// There are 20 iterations of 7 coverage levels (95, 90 ... 65), so 140 full pipeline runs.
		// Each run uses a fresh random removal.
		for(int Iteration=0; Iteration<20; Iteration++) {
		for(int Cov = 95; Cov >= 65; Cov-=5) {
		
			//resetters
			ClearPRMs();
			SelectedTemplates = null;
			AllTemplates = null;
			TemplateConstraintFile = null;
			
			
			if(LocalDebug) System.out.println("DIVERGENCE: "+Cov +"% Similar");

			//new output name w/ header info
			OutputFileName = Utils.GetFileNameNoExtension(OrigOutputFileName)+"_Cov"+Cov+"_"+Iteration+".txt";

			
			
			//set up coverage map for Oracle DB
			int TotalOracleAAsinDB = "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length();
			boolean[] Coverage = new boolean[TotalOracleAAsinDB];
			
			
			//pick a random index, then a random length, and use these two values to remove a peptide,
			//keeping track of coverage
			double NumRemoved = 0;

			//holds all the peptides the we've removed from the DB
			ArrayList PeptidesToRemove = new ArrayList();
			// NumRemoved is a double so this ratio is floating point. The loop stops as soon as
			// the remaining fraction is no longer above Cov/100, so the last peptide can
			// overshoot. With 400 residues and Cov 95, it stops once 20 or more are removed.
			while((TotalOracleAAsinDB-NumRemoved)/TotalOracleAAsinDB > Cov/100.0) {
				if(LocalDebug)	System.out.println("Current Coverage: "+ (TotalOracleAAsinDB-NumRemoved)/TotalOracleAAsinDB);
				int NextIndex = Rand.nextInt(TotalOracleAAsinDB);
				
				// Lengths are drawn from a normal with mean 7 and SD 2, truncated toward zero, and
				// redrawn until at least 4. Near the end of the sequence the substring is clipped,
				// so the peptide may be shorter.
				int PeptideLength = (int)Normal.staticNextDouble(7, 2);
				while(PeptideLength < 4)
					PeptideLength = (int)Normal.staticNextDouble(7, 2);
				
				
				//remove the peptide from coverage db
				boolean Add = false;
				String Pept = "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".substring(NextIndex, Math.min(PeptideLength+NextIndex,TotalOracleAAsinDB));
				if(LocalDebug) System.out.println("Removing Peptide: "+Pept);
				for(int i=NextIndex; i<Math.min(PeptideLength+NextIndex,TotalOracleAAsinDB); i++) {
					// A true entry marks a residue already removed. Only newly removed residues
					// are counted, so overlapping picks never count a residue twice.
					if(Coverage[i] == false) {
						NumRemoved++;
						Coverage[i] = true;
						Add = true;
					}
				}
				// A peptide is listed only if it removed at least one new residue. A pick lying
				// wholly inside removed residues is dropped, while a partly overlapping one is
				// listed whole.
				if(Add)
					PeptidesToRemove.add(Pept);
			}

			if(LocalDebug)	System.out.println("Current Coverage: "+ (TotalOracleAAsinDB-NumRemoved)/TotalOracleAAsinDB);

			boolean Rewrite = true;
			String DBName = WriteDBReducedCoverage(Cov, PeptidesToRemove, OracleDB, Rewrite);
			
			//run Inspect
			PrepAndShuffleDB(DBName, Rewrite);

			RunInspect(Rewrite);

			//begin Sequence seed creation
			CreateSequenceSeeds();			//spectra now have inspect results loaded

			//begin consensus process to build seeds
			WriteOutputHeaderInfo(OutputFileName);
			
			//Try to build and extend using the Seeds, with max N extensions both left and right
			BuildAndExtendSeeds(null, 50);
			
			
			//PRM stats per Seed
			WriteSeedInfoToFile(OutputFileName);
			
			String[] SummaryLines = GetDivergenceSummaryLines();
			for(int k=0; k<SummaryLines.length; k++) {
				// Each summary line is prefixed with the coverage level and a tab, and written
				// with its index.
				String SummaryFileLine = Cov+"\t"+SummaryLines[k]+"\n";
				System.out.println("SummaryLine ["+k+"]: "+SummaryFileLine);
				SummaryFile.write("["+k+"]:"+SummaryFileLine);
			}
		}
		}
		
		SummaryFile.close();
		
	}
	
	
	
}
