package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Runs one-round seed extension tests on a fixed template protein and writes one tab-separated
 * table row per seed.
 */
public class AntibodyTester {
	
	private String OutputFileName;
	private String OracleSpectrumFile = null;
	private Hashtable OracleHash = null;
	
	private SpectrumNode[] AllSpectra;
	
	private double PRMTolerance = 0.5; // Tolerance at which masses are "same"
	
	private void RunTemplateTestRightSimple() throws IOException {
		// Seed Test where all seeds are extended right. Outputs as a table.
				
		// Read in oracle spectra
		int NumTestSeeds = AntibodyUtils.NUM_TEST_SEEDS;
		
		// Protein sequence that the test seeds and oracle sequences are taken from
		String TemplateProtein = "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK";
						
		// The oracle is loaded once and then reused by later test runs on this object.
		if ((this.OracleSpectrumFile != null) && (this.OracleHash == null)) {
			this.OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(this.OracleSpectrumFile);
			System.out.println("Loaded oracle with "+this.OracleHash.size()+" spectra");
		}
		
		System.out.println("\n***Running Template Test***\n");
		boolean LocalDebug = true;

		String TableFileName = Utils.GetFileNameNoExtension(this.OutputFileName)+".table";
		
		
		// Set up seeds
		Seed Templates[] = new ProteinSeed[NumTestSeeds];
		int TemplateStarts[] = new int[NumTestSeeds];
		for (int i = 0; i < AntibodyUtils.NUM_TEST_SEEDS; i++) {
			// Right-test seeds start at i, and their oracle is the seed plus the next 10 residues.
			TemplateStarts[i] = i;
			// Seeds are 10 residues long; Math.min shortens any seed that would run past the
			// protein's end.
			Templates[i] = new ProteinSeed(TemplateProtein.substring(i,Math.min(TemplateProtein.length(), i+10)));
		}
		
		
		
		// The header is written before the writer below is opened in append mode, so it comes
		// ahead of the rows.
		this.WriteOutputHeaderInfo(null);
		this.WriteOutputHeaderInfo(TableFileName);

		FileWriter TableWriter = null;
		// Append mode adds to an existing table rather than replacing it.
		TableWriter = new FileWriter(TableFileName, true);
		TableWriter.write("\n#SeedSeq\tOracleSequence\tMergedPRMSeq\tExtended\tCorrect\tOraclePRMs\tFinalPRMs\tFullPRMSpectrum\tPRMSpectrumScores\n");
		
		for (int i = 0; i < NumTestSeeds; i++) {

			String OracleSeq = Templates[i].GetSeedSequence()+TemplateProtein.substring(TemplateStarts[i]+10,Math.min(TemplateStarts[i]+20,TemplateProtein.length()));

			System.out.println("Seed: "+Templates[i].GetSeedSequence()+" - "+TemplateProtein.substring(TemplateStarts[i]+10,Math.min(TemplateStarts[i]+20,TemplateProtein.length())));
			
			
			String TableLine = Templates[i].GetSeedSequence()+"\t"+OracleSeq+"\t";

			
			// Alignments are cleared so one seed's extension does not see alignments left from the
			// previous seed.
			ClearAllMSAlignments(this.AllSpectra);
			Seed NewSeed = ExtendSeedRight(null, Templates[i], 1); // Only one round
			String[] AAs = AntibodyUtils.SplitStringtoAA(NewSeed.GetSeedSequence());
			String Peptide = "";
			int Parts = 0;
			// Keeps about the first 20 parts of the extended sequence. A token containing "["
			// counts as two parts, and once 18 parts are reached the loop stops before any
			// bracketed token.
			for (int j = 0; (j < AAs.length) && (Parts < 20); j++) {
				Peptide += AAs[j];
				if (AAs[j].indexOf("[") >= 0) {
					Parts++;
				}
				Parts++;
				if (Parts >= 18) {
					if ((j < AAs.length-1) && (AAs[j+1].indexOf("[") >= 0)) {
						break;
					}
				}
			}
			TableLine += Peptide+"\t";
			
			// Caps the PRMs at 21 entries, in step with the roughly 20-part trimmed peptide above.
			int[] PeptidePRMs = new int[Math.min(21, NewSeed.UsedPRMs.length)];
			for (int j = 0; j < PeptidePRMs.length; j++) {
				PeptidePRMs[j] = NewSeed.UsedPRMs[j];
			}
			
			
			int[] OrigPRMs = AntibodyUtils.GetSeqPRMScaled(Templates[i].AnchoredSeedSequence);
			int[] OraclePRMs = AntibodyUtils.GetSeqPRMScaled(OracleSeq);
			int NumExtended = AntibodyUtils.GetNumExtended(OrigPRMs, PeptidePRMs, PRMTolerance);
			// Counts correct PRMs over the full sequence, subtracts those already matched by the
			// seed, then adds one.
			int NumCorrect = AntibodyUtils.GetFullSequenceCorrectness(NewSeed.SeedSequence, PRMTolerance) - AntibodyUtils.GetNumCorrect(OrigPRMs, PeptidePRMs,PRMTolerance)+1;
			
			String OraclePRMStr = "";
			for (int j = 0; j < OraclePRMs.length; j++) {
				OraclePRMStr += OraclePRMs[j]+" ";
			}
			String TempPRMStr = "";
			for (int j = 0; j < PeptidePRMs.length; j++) {
				TempPRMStr += PeptidePRMs[j]+" ";
			}
			
			String FullPRMStr = "";
			String FullScoreStr = "";
			
			int NewPRMs[] = NewSeed.SeedPRMs;
			double NewPRMScores[] = NewSeed.SeedPRMScores;
			// The loop is bounded by the score count, so SeedPRMs must have at least that many
			// entries.
			for (int j = 0; j < NewPRMScores.length; j++) {
				FullPRMStr += NewPRMs[j]+" ";
				FullScoreStr += NewPRMScores[j]+" ";
			}
			
			TableLine += NumExtended+"\t"+NumCorrect+"\t"; 
			
			TableLine += OraclePRMStr+"\t"+TempPRMStr+"\t"+FullPRMStr+"\t"+FullScoreStr+"\n";
			TableWriter.write(TableLine);
			// Each row is flushed as soon as it is written, so rows written before any failure
			// stay in the file.
			TableWriter.flush();
		}
		TableWriter.close();

	}
	private void RunTemplateTestLeftSimple() throws IOException {
		// Seed Test where all seeds are extended left. Outputs as a table.
				
		// Read in oracle spectra
		int NumTestSeeds = AntibodyUtils.NUM_TEST_SEEDS;
		
		// Protein sequence that the test seeds and oracle sequences are taken from
		String TemplateProtein = "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK";
						
		if ((this.OracleSpectrumFile != null) && (this.OracleHash == null)) {
			this.OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(this.OracleSpectrumFile);
			System.out.println("Loaded oracle with "+this.OracleHash.size()+" spectra");
		}
		
		System.out.println("\n***Running Template Test***\n");
		boolean LocalDebug = true;

		String TableFileName = Utils.GetFileNameNoExtension(this.OutputFileName)+".table";
		
		
		// Set up seeds
		Seed Templates[] = new ProteinSeed[NumTestSeeds];
		int TemplateStarts[] = new int[NumTestSeeds];
		for (int i = 0; i < AntibodyUtils.NUM_TEST_SEEDS; i++) {
			// Left-test seeds start 10 residues in, so the 10 residues before each seed can form
			// its oracle.
			TemplateStarts[i] = i+10;
			Templates[i] = new ProteinSeed(TemplateProtein.substring(i+10,Math.min(TemplateProtein.length(), i+20)));
		}
		
		this.WriteOutputHeaderInfo(null);
		this.WriteOutputHeaderInfo(TableFileName);

		FileWriter TableWriter = null;
		TableWriter = new FileWriter(TableFileName, true);
		TableWriter.write("\n#SeedSeq\tOracleSequence\tMergedPRMSeq\tExtended\tCorrect\tOraclePRMs\tFinalPRMs\tFullPRMSpectrum\tPRMSpectrumScores\n");
		
		for (int i = 0; i < NumTestSeeds; i++) {

			Templates[i].GetSeedSequence();
			String OracleSeq = TemplateProtein.substring(TemplateStarts[i]-10,TemplateStarts[i]) + Templates[i].GetSeedSequence();

			System.out.println("Seed: "+Templates[i].GetSeedSequence());
			System.out.println("Oracle: "+OracleSeq);

			
			String TableLine = Templates[i].GetSeedSequence()+"\t"+OracleSeq+"\t";

			
			ClearAllMSAlignments(this.AllSpectra);
			Seed NewSeed = ExtendSeedLeft(null, Templates[i], 1); // Only one round

			
			String[] AAs = AntibodyUtils.SplitStringtoAA(NewSeed.GetSeedSequence());
			String Peptide = "";
			int Parts = 0;
			// Mirrors the right-extension trim, but walks from the C-terminal end so the seed and
			// the residues nearest it are kept.
			for (int j = AAs.length-1; (j >= 0) && (Parts < 20); j--) {
				Peptide = AAs[j]+Peptide;
				if (AAs[j].indexOf("[") >= 0) {
					Parts++;
				}
				Parts++;
				if (Parts >= 18) {
					if ((j > 0) && (AAs[j-1].indexOf("[") >= 0)) {
						break;
					}
				}
			}
			TableLine += Peptide+"\t";
			
			
			int[] PeptidePRMs = new int[Parts+1];
			for (int j = 0; j < PeptidePRMs.length; j++) {
				PeptidePRMs[AAs.length-j-1] = NewSeed.UsedPRMs[AAs.length-j-1];
			}
			
			
			int[] OrigPRMs = AntibodyUtils.GetSeqPRMScaled(Templates[i].AnchoredSeedSequence);
			int[] OraclePRMs = AntibodyUtils.GetSeqPRMScaled(OracleSeq);
		

			// Subtracts the mass of the 10 residues before the seed, scaled by 1000 to match the
			// integer PRMs, so the oracle PRMs count from the seed's first residue. For example,
			// 1234.5678 becomes 1234567, because the cast truncates.
			int MassShift = (int)(1000*Utils.GetSeqMass(OracleSeq.substring(0, OracleSeq.indexOf(Templates[i].AnchoredSeedSequence))));
			for (int j = 0; j < OraclePRMs.length; j++) {
				OraclePRMs[j] = OraclePRMs[j]-MassShift;
			}
			
			// Shifts the peptide PRMs by the mass that extension added to the left of the seed, so
			// they line up with the oracle PRMs shifted above.
			MassShift = (int)(1000*(Utils.GetSeqMass(Peptide)-Utils.GetSeqMass(Templates[i].AnchoredSeedSequence)));
			for (int j = 0; j < PeptidePRMs.length; j++) {
				PeptidePRMs[j] = PeptidePRMs[j] - MassShift;
			}
			
			int NumExtended = AntibodyUtils.GetNumExtendedLeft(OrigPRMs, PeptidePRMs, PRMTolerance);
			int NumCorrect = AntibodyUtils.GetNumCorrect(OraclePRMs, PeptidePRMs, PRMTolerance)-AntibodyUtils.GetNumCorrect(OrigPRMs, PeptidePRMs,PRMTolerance); 
			
			String OraclePRMStr = "";
			for (int j = 0; j < OraclePRMs.length; j++) {
				OraclePRMStr += OraclePRMs[j]+" ";
			}
			String TempPRMStr = "";
			for (int j = 0; j < PeptidePRMs.length; j++) {
				TempPRMStr += PeptidePRMs[j]+" ";
			}
			
			String FullPRMStr = "";
			String FullScoreStr = "";
			
		
			int NewPRMs[] = NewSeed.SeedPRMs;
			double NewPRMScores[] = NewSeed.SeedPRMScores;
			for (int j = 0; j < NewPRMScores.length; j++) {
				FullPRMStr += NewPRMs[j]+" ";
				FullScoreStr += NewPRMScores[j]+" ";
			}
			
			TableLine += NumExtended+"\t"+NumCorrect+"\t"; 
			
			TableLine += OraclePRMStr+"\t"+TempPRMStr+"\t"+FullPRMStr+"\t"+FullScoreStr+"\n";
			TableWriter.write(TableLine);
			TableWriter.flush();
		}
		TableWriter.close();

	}
	
}
