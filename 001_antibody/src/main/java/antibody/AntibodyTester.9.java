package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Tests extending fixed template seeds to the left from aligned PRM spectra and compares the
 * results with the known sequence.
 */
public class AntibodyTester {

	private String OutputFileName;	//Output file name
	private String OracleSpectrumFile = null;	//Inspect results file
	/**
	 * Stays null when no oracle file is set, and is passed as null to the candidate debug output.
	 */
	private Hashtable OracleHash = null;	

	private String[] PRMFileNames;		//Files containing all PRMs
	private SpectrumNode[] AllSpectra;	//Array of all the PRM spectra

	/**
	 * Tolerance used for every PRM comparison, de novo reconstruction and merge in this test.
	 */
	private double PRMTolerance = .5;

	/**
	 * Runs the left template test: writes the table and output files, gathers and aligns spectra
	 * for each template seed, reconstructs de novo peptides and merges them with the template.
	 */
	private void RunTemplateTestLeft() throws IOException{
		FileWriter Writer = null;	//Output writer
		
		// Positions start at 30 so the 30-residue oracle window before each seed end stays inside
		// the sequence.
		int[] SavedIndexes = new int[AntibodyUtils.NUM_TEST_SEEDS];	//Defined Seed Positions
		//Manually set the positions
		for (int i=0;i<SavedIndexes.length;i++)
			SavedIndexes[i] = i + 30;

		System.out.println("\n***Running Template Test***\n");		
		
		boolean LocalDebug = true;	//Set to true for debug code
		
		//Load up the OracleSpectrumFile
		if (OracleSpectrumFile != null){
			OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(this.OracleSpectrumFile);
			System.out.println("Loaded oracle with " +OracleHash.size()+" spectra");
		}
		System.out.println("\n***Running Template Test***\n");	
		
		BufferedWriter TableWriter = null;
		Seed[] Templates = new ProteinSeed[AntibodyUtils.NUM_TEST_SEEDS];	//Array of Seed sequences
		int[] TemplateEnds = new int[AntibodyUtils.NUM_TEST_SEEDS];	//Array of template end positions

			int Index=0;
			String Name = Utils.GetFileNameNoExtension(OutputFileName);
			TableWriter = new BufferedWriter(new FileWriter(Name+".table"));
			TableWriter.write("#NumPRMFiles: "+PRMFileNames.length+"\n");
			TableWriter.write("#*MSAlignment Options: \n");
			TableWriter.write("#  MaxAlignedSpectra: "+AntibodyUtils.MAX_ALIGNED_SPECTRA+"\n");
			TableWriter.write("#  Alignment Score Cutoff: "+AntibodyUtils.MSALIGN_SCORE_CUTOFF+"\n");
			TableWriter.write("#  Min Overlapping PRMs: "+AntibodyUtils.MIN_OVERLAPPING_PEAKS+"\n");
			TableWriter.write("#  Min Intra spectrum similarity: "+AntibodyUtils.MSALIGN_MIN_SIMILARITY+"\n");
			TableWriter.write("#*HMM Options: \n");
			TableWriter.write("#  Min Candidate Group Size: "+AntibodyUtils.MIN_PEAK_GROUP_SIZE+"\n");

			TableWriter.write("#  Score worsening multiplier: 1.2\n");
				if (AntibodyUtils.APPLY_MATCH_PENALTY)
					TableWriter.write("#  Missing peak penalty: "+AntibodyUtils.MISSING_PEAK_PENALTY+"\n");
			TableWriter.write("\n");
			TableWriter.write("#SeedSeq\t");
			TableWriter.write("SpecWithGoodAlign\t");
			TableWriter.write("SpecAfterPValue\t");
			TableWriter.write("OracleSequence\t");
			TableWriter.write("LongestPath\t");
			TableWriter.write("Length\t");
			TableWriter.write("StrongestPath\t");
			TableWriter.write("Score\t");
			TableWriter.write("TruePathLength\t");
			TableWriter.write("TruePathScore\t");
			TableWriter.write("MergedSeq\t");
			TableWriter.write("Extended\t");
			TableWriter.write("Correct\t");
			TableWriter.write("BitString\t");
			TableWriter.write("MergedPRMSeq\t");
			TableWriter.write("Extended\t");
			TableWriter.write("Correct\t");
			TableWriter.write("BitString\t");
			TableWriter.write("OraclePRMs\t");
			TableWriter.write("FinalPRMs\t");
			TableWriter.write("FullPRMSpectrum\t");
			TableWriter.write("PRMSpectrumScores\n");
			
			//Write the run options to the output file
			try {
				// Opening without append truncates any earlier output file; every later write
				// appends.
				Writer = new FileWriter(OutputFileName, false);
				Writer.write("NumPRMFiles: "+PRMFileNames.length+"\n");
				Writer.write("*MSAlignment Options: \n");
				Writer.write("MaxAlignedSpectra: "+AntibodyUtils.MAX_ALIGNED_SPECTRA+"\n");
				Writer.write("Alignment PValue Cutoff: 1.0\n");
				Writer.write("*HMM Options: \n");
				Writer.write("Score worsening multiplier: 1.2\n");

				Writer.close();
			} catch (Exception E)
				{System.err.println(E.getLocalizedMessage());}
			
			//Each template is the stretch of up to 10 residues ending at its saved position
			while (Index < AntibodyUtils.NUM_TEST_SEEDS){
				int NextEnd = SavedIndexes[Index];	
					TemplateEnds[Index] = NextEnd;
					Templates[Index] =(ProteinSeed)new ProteinSeed("QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK"
						.substring(NextEnd - 10, Math.min("QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length(),NextEnd)));
				Index++;
			}

			String OracleSeq;		//Original Sequence of the seed sequence
			
			//Run the template
			for (Index=0;Index<AntibodyUtils.NUM_TEST_SEEDS;Index++){
				MSAlignmentType[] Candidates = null;
				
				// OracleSeq is the 30 residues ending where the seed ends, so the seed is its last
				// 10 residues; the end position must be at least 30, which the i + 30 positions
				// keep (e.g. end 30 gives oracle 0..29 and seed 20..29).
				OracleSeq = "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK"
						.substring(TemplateEnds[Index]-30, TemplateEnds[Index]);
				System.out.println("Seed: "+Templates[Index].GetSeedSequence()+" - "+OracleSeq);
				// Clears alignments left by the previous seed so each seed starts from fresh
				// spectra.
				ClearAllMSAlignments(AllSpectra);
				String TableLine = "";	//Line in the table file
				int Round = 0;
					System.out.println("Round "+Round);
					try {	//Write out background info
						Writer = new FileWriter(OutputFileName, true);
						Writer.write("Round: "+Round+" for seed: "+Templates[Index].GetSeedSequence()+"\n");
						Writer.close();
					} catch (Exception E)
						{System.err.println(E.getLocalizedMessage());}
					Round++;
					
					TableLine = TableLine +Templates[Index].GetSeedSequence()+"\t";
					Candidates = GatherSpectraLeft(Templates[Index],AllSpectra);
					
					
					int[] ScaledConsensusPeaks = null;
					double[] PeakScores = null;
					ConsensusPRMSpectrum Consensus = null;
					// When no candidates are gathered, no table row is written for this seed.
					if (Candidates !=null) {
						TableLine = TableLine + Candidates.length+"\t";
						// The extra tab leaves the SpecAfterPValue column empty.
						TableLine = TableLine +"\t"+OracleSeq+"\t";

						Consensus = PerformAlignmentWithScoresLeft(Candidates,Templates[Index])	;	
						ScaledConsensusPeaks = Consensus.ScaledPeaks;
						PeakScores = Consensus.PeakScores;
						try {	//Write out background info
							Writer = new FileWriter(OutputFileName, true);
							for (int c=0;c<Candidates.length;c++)
								Writer.write("["+c+"]:"+Candidates[c].toStringDebug(OracleHash));
							Writer.write("Consensus:");
							for (int i=0;i<ScaledConsensusPeaks.length;i++)
								Writer.write(" "+ScaledConsensusPeaks[i]);
							Writer.write("\nScores:");
							for (int i=0;i<PeakScores.length;i++)
								Writer.write(" "+PeakScores[i]);
							Writer.write("\n");
						} catch (Exception E)
							{System.err.println(E.getLocalizedMessage());}
						String TempA = "Consensus:";
						for (int i=0;i<ScaledConsensusPeaks.length;i++)
							TempA += " "+ScaledConsensusPeaks[i];
						System.out.println(TempA);
						String TempB = "Scores:";
						for (int i=0;i<PeakScores.length;i++)
							TempB += " "+PeakScores[i];
						System.out.println(TempB);
						System.out.println("Finished gathering ConsensusPeaks");

						
							String PeptideA = DeNovo.Reconstruct(ScaledConsensusPeaks,PeakScores,PRMTolerance);
							System.out.println("De Novo(highestScoring): "+PeptideA);	
							String PeptideB = DeNovo.Reconstruct(ScaledConsensusPeaks,PRMTolerance);
							System.out.println("De Novo(longestPath): "+PeptideB);							
							
							int[] LengthPRMs = AntibodyUtils.GetSeqPRMScaled(PeptideB);
							int[] ScorePRMs = AntibodyUtils.GetSeqPRMScaled(PeptideA);
	
							double Score = 0;

							
							// Every consensus peak within tolerance of a PRM adds its score, so
							// one peak matched by several PRMs is counted more than once.
							for (int k=0;k<ScorePRMs.length;k++){
								for (int r=0;r<ScaledConsensusPeaks.length;r++){
									//Find Peaks that equal the existing peaks
									if (AntibodyUtils.EquivalentScaled(ScorePRMs[k], ScaledConsensusPeaks[r], PRMTolerance))
										//If you find it then add the sum of PeakScores
										Score += PeakScores[r];
								}//end r
							}//end k
							TableLine = TableLine +PeptideB+"\t";
							TableLine = TableLine +LengthPRMs.length+"\t";
							TableLine = TableLine +PeptideA+"\t";
							// The two extra tabs leave TruePathLength and TruePathScore empty.
							TableLine = TableLine +Score+"\t\t\t";

							String Merged = AntibodyUtils.MergeSequences(Templates[Index].GetSeedSequence(), PeptideA, PRMTolerance);	//Merge strongest path
// A merged string shorter than seed plus peptide means an overlap was found; an equal length is
// treated as no merge and written as "*".
if (Merged.length()<Templates[Index].GetSeedSequence().length()+PeptideA.length()){
	TableLine = TableLine +Merged+"\t";
}
else {
	TableLine = TableLine +"*\t";
}
						int[] TempPRMs = AntibodyUtils.GetSeqPRMScaled(Merged);
						int[] OrigPRMs = AntibodyUtils.GetSeqPRMScaled(Templates[Index].GetSeedSequence());
						int[] OraclePRMs  = AntibodyUtils.GetSeqPRMScaled(OracleSeq);

						String 	PRMs = "";	
					for (int k=0;k<OrigPRMs.length;k++)
						PRMs = PRMs +OrigPRMs[k]+" ";
					System.out.println("OrigPRMs: "+PRMs);
					// Mass of the residues before the seed, times 1000 and truncated, so the
					// oracle PRMs are shifted to start at the seed's N terminus like the seed
					// PRMs.
					int MassShift = (int)(1000.0 * 
							Utils.GetSeqMass(OracleSeq.substring(0,OracleSeq.indexOf(Templates[Index].GetSeedSequence()))));
					PRMs = "";	
					for (int k=0;k<OraclePRMs.length;k++){
						OraclePRMs[k]= OraclePRMs[k]-MassShift;
						PRMs = PRMs +OraclePRMs[k]+" ";
					}
					System.out.println("OraclePRMs: "+PRMs);
						//shift the output PRMs by the mass of the new N terminus
						MassShift = (int)(1000.0 * 
								Utils.GetSeqMass(Merged.substring(0,Merged.indexOf(Templates[Index].GetSeedSequence()))));
						PRMs = "";	
						for (int k=0;k<TempPRMs.length;k++){
							TempPRMs[k]= TempPRMs[k]-MassShift;
							PRMs = PRMs +TempPRMs[k]+" ";
						}
						System.out.println("MergedPRMs: "+PRMs);

						int NumExtended = AntibodyUtils.GetNumExtendedLeft(OrigPRMs, TempPRMs, PRMTolerance);
						// Counts only PRMs that match the oracle and are not already in the seed,
						// so the seed's own PRMs are not counted as gains.
						int NumCorrect = AntibodyUtils.GetNumCorrect(OraclePRMs, TempPRMs, PRMTolerance)
  											   -AntibodyUtils.GetNumCorrect(OrigPRMs, TempPRMs, PRMTolerance);					
						TableLine = TableLine +NumExtended+"\t";
						TableLine = TableLine +NumCorrect+"\t";
	//Merge the seed PRMs with the consensus PRMs
	ConsensusPRMSpectrum MergedPRMs = ConsensusPRMSpectrum.MergePRMs(Templates[Index].GetSeedPRMs(), Templates[Index].GetSeedPRMScores(),Templates[Index].PeakOverlapping,Templates[Index].PeakSupporting, 
		ScaledConsensusPeaks, PeakScores,Consensus.OverlappingSpectra,Consensus.SupportingSpectra, PRMTolerance);

	String MergedPeptide = "";
	if (MergedPRMs != null) {			
		// If MergedPRMs is null the peptide stays empty and only the seed comes out of the merge
		// below.
		MergedPeptide = DeNovo.Reconstruct(MergedPRMs.ScaledPeaks,MergedPRMs.PeakScores,PRMTolerance);
		System.out.println("MergedPRMs: "+Merged);
	}
	System.out.println("Merged: "+Merged);
			MergedPeptide = AntibodyUtils. MergeSequences(Templates[Index].GetSeedSequence(), MergedPeptide, PRMTolerance);
							//Keep at most the last 19 amino acids
							String[] AAs = AntibodyUtils.SplitStringtoAA(MergedPeptide);
							MergedPeptide = "";
							// Walks back from the end, e.g. 25 residues keep indices 6 to 24.
							for (int i=AAs.length-1;i>Math.max(-1,AAs.length-20);i--)
								MergedPeptide = AAs[i]+MergedPeptide;
							TableLine = TableLine +MergedPeptide+"\t";

							TempPRMs = AntibodyUtils.GetSeqPRMScaled(MergedPeptide);
							System.out.println("Looking for "+Templates[Index].GetSeedSequence()+" in "
										+MergedPeptide+":"+MergedPeptide.indexOf(Templates[Index].GetSeedSequence()));
									// Shifts by the prefix before the seed, as for the first
									// merge, so both extension counts use the same reference.
									MassShift = (int)(1000.0 * 
										Utils.GetSeqMass(MergedPeptide.substring(0,
											MergedPeptide.indexOf(Templates[Index].GetSeedSequence()))));
									
									for (int k=0;k<TempPRMs.length;k++)
										TempPRMs[k]= TempPRMs[k]-MassShift;
							
							NumExtended = AntibodyUtils.GetNumExtendedLeft(OrigPRMs, TempPRMs, PRMTolerance);
								NumCorrect = AntibodyUtils.GetNumCorrect(OraclePRMs, TempPRMs, PRMTolerance)
																 -AntibodyUtils.GetNumCorrect(OrigPRMs, TempPRMs, PRMTolerance);						

							TableLine += NumExtended+"\t";
							TableLine += NumCorrect+"\t";
							TableLine = TableLine +"\n";
							TableWriter.write(TableLine);
							TableWriter.flush();

							// Writer is still the append stream opened for the candidate dump and
							// is closed only after these lines.
							try {
								if (Merged.length() == Templates[Index].GetSeedSequence().length()+PeptideA.length())
									Writer.write("De Novo: "+PeptideA+", NOT MERGEABLE!!\n\n");	
								else 
									Writer.write("De Novo: "+PeptideA+", Merged: "+Merged+"\n\n");	

if (MergedPeptide == "")
	Writer.write("Not Mergeable by PRMS!!");
else 
	Writer.write("PRM Merged: "+MergedPeptide+"\n\n");	

								Writer.close();
							} catch (Exception E)
								{System.err.println(E.getLocalizedMessage());}
					}//End of candidate != null
		
	}
	// The table stays open for all seeds and is closed once, after the last one.
	TableWriter.close();//Close the table file
}//end function
}
