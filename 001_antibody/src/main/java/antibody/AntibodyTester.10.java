package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import trieUtils.TrieDB;

/**
 * Drives a run from a config file: PRMs, databases, Inspect, seed creation and extension, and
 * output.
 */
public class AntibodyTester {

  private String ConfigFileName;
  private String OutputFileName;
  private String OracleSpectrumFile = null;
  private Hashtable OracleHash = null;

  private boolean TemplateTestFlag = false;
  private double aBTLACoverage = 1.0;

	
  private boolean RunMSAlignmentFlag = false;
  private String[] SpectraFileNames;

  private String[] InspectConfigFiles;
  private String[] InspectOutputFiles;
  private String[] DatabaseRootName;
  private String GenomicDBName = null;
  private String CombinedDBName = null; 		
  private String CombinedShuffledDBName = null;
  private boolean RunInspectFlag = false;
  private String InspectPath;
  private String[] PRMFileNames;
  private boolean ClusterFlag = false;
  private TrieDB TrieDatabase = null;

  private InspectAnnotation[] AllInspectAnnotations;
  private SpectrumNode[] AllSpectra;
  private double[] FixedMods = null;

  private String TemplateConstraintFile;

  private Template[] SelectedTemplates;
  private Template[] AllTemplates;
  private boolean FreeModsFlag = false;

  /**
   * The tolerance passed to spectrum alignment and to seed overlap, merge and support checks.
   */
  private double PRMTolerance = 0.5;

	
  private void EvaluateRecruitParameters() throws IOException{
    if(OracleSpectrumFile != null && OracleHash == null){
      OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
      System.out.println("Loaded oracle with "+OracleHash.size() + " spectra");
    }
		
    // Ends the whole process with status 0 when no oracle is available.
    if(OracleHash == null){
      System.out.println("CANNOT ESTIMATE RECRUIT PARAMETERS WITHOUT ORACLE HASH!!!");
      System.exit(0);
    }
		
    /*
     * Make a bunch of sequences
     */
    String[] Sequences = new String[AntibodyUtils.NUM_TEST_SEEDS/2];
		
    // Takes 10-residue windows at every even offset; Math.min clamps the last windows at the
    // string end, so Index 4 gives substring(4,14). The Index/2 bound keeps an odd NUM_TEST_SEEDS
    // from writing past Sequences.
    for(int Index = 0; Index<AntibodyUtils.NUM_TEST_SEEDS && Index/2 < Sequences.length; Index+=2) {
      Sequences[Index/2] = "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".substring(Index,Math.min("QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length(),Index+10));
    }

    int[] MaxSpectraVals = {2,3,4,5,10,15,20,25,30,35,50,75,100};
		
    System.out.println("*** Evaluating Recruitment parameters ***");
    int[] Recruited = new int[2];
    /*
     * Time to gather the best alignments once
     */
    Object[] AlignmentsAll = new Object[Sequences.length];
		
    for(int MinScore = 50; MinScore<=80; MinScore+=10) {
      // This writes shared static settings. After the sweep they stay at the last values, 80 and
      // 100, which WriteOutputHeaderInfo later reports.
      AntibodyUtils.MSALIGN_SCORE_CUTOFF = MinScore;

      String A = "";
      String B = "";
      for(int MaxSpectra = 0; MaxSpectra  < MaxSpectraVals.length; MaxSpectra++) {
	AntibodyUtils.MAX_ALIGNED_SPECTRA = MaxSpectraVals[MaxSpectra];
				
	Recruited[0] = Recruited[1] = 0;
	for(int SeqIndex = 0; SeqIndex<Sequences.length; SeqIndex++) {
	  // Alignments are gathered once per sequence and cached in AlignmentsAll. Later MinScore and
	  // MaxSpectra passes only reapply the cutoff to the cached arrays.
	  if(AlignmentsAll[SeqIndex] == null) {
	    // Clears alignment state left on the shared spectra by the previous sequence before
	    // gathering again.
	    ClearAllMSAlignments(AllSpectra);
	    SpecAlign Gatherer = new SpecAlign(new ProteinSeed(Sequences[SeqIndex]), AllSpectra, false, TrieDatabase);
	    MSAlignmentType[] Alignments = Gatherer.RunAlignmentRight(PRMTolerance);
	    AlignmentsAll[SeqIndex] = Alignments;
	    System.out.println(Sequences[SeqIndex] + " " + Alignments.length);
	  }
		    
	  MSAlignmentType[] CurrAlignments = (MSAlignmentType[])AlignmentsAll[SeqIndex];
	  MSAlignmentType.GetBestScoreCutOff(AntibodyUtils.MSALIGN_SCORE_CUTOFF, CurrAlignments, AntibodyUtils.MAX_ALIGNED_SPECTRA);
	}
			    		
	A += Recruited[0] + " ";
	B += Recruited[1] + " ";
      }
      System.out.println(A);
      System.out.println(B);
      System.out.println("\n");
    }
  }
	
	
  private void RunDriverGenomic() throws IOException {
    if(!CreateGenomicDatabase())
      return;
        
    System.out.println("Running Inspect...");
    if(!RunInspect(RunInspectFlag))
      return;
        
    if(OracleSpectrumFile != null){
      OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
      System.out.println("Loaded oracle with "+OracleHash.size() + " spectra");
    }
    if(OracleHash!= null)
      EvaluateInspectAndPRMs();
    else
      EvaluateInspectAndPRMsNoOracle();
        
    System.out.println("Identifying anchors...");
    CreateSequenceSeeds();
    // The header opens the output file without appending. It must come before the seed info is
    // written to the same file.
    WriteOutputHeaderInfo(null);
		
    System.out.println("Extending anchors...");
    BuildAndExtendSeeds(null, 50);
		
    System.out.println("Final seeds: ");
    for(int i = 0; i<SelectedTemplates.length; i++) {
      for(Template Ptr = SelectedTemplates[i]; Ptr != null; Ptr = Ptr.NextInList)
	Ptr.DebugPrint();
    }
		
    WriteSeedInfoToFile(OutputFileName);
  }
	
  private void RunTemplateTestRightSimpleAll() throws IOException {
    String OrigOutFile = OutputFileName;
    int[] MaxSpectraVals = {2,3,4,5,10,15,20,50,100};
    for(int B = 3; B<8; B++) {
      AntibodyUtils.MIN_OVERLAPPING_PEAKS = B;
      // Only index 1 runs, so every pass uses MaxSpectra 3. B runs from 3 to 7, giving five output
      // files.
      for(int MaxSpectraIndex = 1; MaxSpectraIndex < 2; MaxSpectraIndex++){
	AntibodyUtils.MAX_ALIGNED_SPECTRA = MaxSpectraVals[MaxSpectraIndex];
	// Names each run's file, for example
	// "<base>_MinScore70_MaxSpectra3_PeakGroupSize2_PeaksAlign5.txt". OutputFileName is left at
	// the last name built.
	OutputFileName = Utils.GetFileNameNoExtension(OrigOutFile) + "_MinScore70_MaxSpectra"
	  + MaxSpectraVals[MaxSpectraIndex] + "_PeakGroupSize2" +
	  "_PeaksAlign" + B + ".txt";
	System.out.println("Creating output file: " + OutputFileName);
	RunTemplateTestRightSimple();
      }
    }
  }

  /*
   * Driver routine that processes the config file and runs the code.
   */
  private void RunDriver() throws IOException {
    if(!ParseConfigFile())
      System.exit(1);
        
    if(!LoadPRMs()) //Load up the PRMs
      return;
        
    // The genomic path runs its own pipeline and never reaches the template test below.
    if(GenomicDBName != null) {
      RunDriverGenomic();
      return;
    }
        
    // Databases are built only when neither combined database name was given.
    if(CombinedShuffledDBName == null && CombinedDBName == null){
      CreateDatabase();
    }
    System.out.println("**Databases prepared!!");
        
    /*
     * Run Template test!!
     */
   
    if(TemplateTestFlag){
      RunTemplateTestRightSimple();
      return;
    }
        
    if(!RunInspect(RunInspectFlag))
      return;
        
    if(OracleSpectrumFile != null){
      OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
      System.out.println("Loaded oracle with "+OracleHash.size() + " spectra");
    }
    EvaluateInspectAndPRMsNoOracle();
      
    // Templates are loaded only if they have not already been set.
    if(AllTemplates == null)
      AllTemplates = Template.LoadAllTemplateConstraints(TemplateConstraintFile);
        
    CreateSequenceSeeds();
    // Stops only when alignment is requested and fails. With the flag off, the run continues.
    if(RunMSAlignmentFlag)
      if(!RunMSAlignment(RunInspectFlag))
	return;
        
    if(FreeModsFlag)
      if(!RunFreeMods(RunInspectFlag))
	return;
        
    WriteOutputHeaderInfo(null);
    BuildAndExtendSeeds(null,50);
        
    System.out.println("Final seeds: ");
    for(int i = 0; i<SelectedTemplates.length; i++) {
      for(Template Ptr = SelectedTemplates[i]; Ptr != null; Ptr = Ptr.NextInList)
	Ptr.DebugPrint();
    }
        
    WriteSeedInfoToFile(OutputFileName);
		
    for(int i = 0; i<SelectedTemplates.length; i++) {
      ReconstructPath(i);
    }
  }
	
  private String[] ReconstructPath(int TemplateSet) {
    int Count = 0;
    int NumBest = 3;
    String[] Ret = new String[NumBest];
		
    Template Ptr;
			
    // Counts anchors across every template chained from this set. The walk below starts from the
    // first template's anchors only.
    for(Ptr = SelectedTemplates[TemplateSet]; Ptr != null; Ptr = Ptr.NextInList) {
      for(Seed Head = Ptr.Anchors; Head != null; Head = Head.NextSeed)
	Count++;
    }
			
    System.out.println("Total Seeds: " + Count);
			
    String FinalPath = "";
    String Overlap = "";
    String Support = "";
			
    Seed Head = SelectedTemplates[TemplateSet].Anchors;
			
    while(Head != null) {
      Head.DebugPrint();
      if(Head.HasSequenceOverlapWithNext(SelectedTemplates, PRMTolerance)) {
	// Head is not advanced after a merge, so the merged seed is tested again against its new next
	// seed.
	if(!Head.MergeSequenceWithNext(SelectedTemplates, PRMTolerance))
	  System.err.println("ERROR: Error merging seed with next");
      }
      else {
	if(Head == null) {
	  System.out.println("WTF!!");
	}
	// Every piece starts with "-". FinalPath drops the leading one below; Support and Overlap keep
	// theirs.
	FinalPath = FinalPath + "-" + Head.SeedSequence;
	Overlap = Overlap + "-" + Utils.IntArrayToString(Head.GetSiteOverlap(PRMTolerance));
	Support = Support + "-" + Utils.IntArrayToString(Head.GetSiteSupport(PRMTolerance));
				
	Head = Head.GetNextSeed(SelectedTemplates);
      }
    }
			
    System.out.println("Final Sequence: " + FinalPath.substring(1));
    System.out.println("Overlap: " + Overlap);
    System.out.println("Support: " + Support);
			
    // Result order is path, support, overlap.
    Ret[0] = FinalPath.substring(1);
    Ret[1] = Support;
    Ret[2] = Overlap;
			
    return Ret;
  }
  /*
   * Writes the run's settings as a header to the output file
   */
  private void WriteOutputHeaderInfo(String OutputFile){
    FileWriter Writer = null;
    String FinalOutputFile = OutputFile;
    // A null argument falls back to the configured output file.
    if(OutputFile == null)
      FinalOutputFile = OutputFileName;
		
    try{
      /*
       * The parameter instructs the filewriter to NOT append data
       */
      Writer = new FileWriter(FinalOutputFile, false);

      /*
       * Write version line.
       */
      Writer.write("#***" + "ImmunoSeq Version 1.0" + "***\n");
			
      Writer.write("#Config File: " + ConfigFileName + "\n");
      Writer.write("#Spectrum Files:\n");
      for(int i = 0; i<SpectraFileNames.length; i++)
	Writer.write("#" + SpectraFileNames[i] + "\n");
      // Inspect details are left out in template test mode, because that path never runs Inspect.
      if(!TemplateTestFlag) {
	Writer.write("#Inspect Data (" + AllInspectAnnotations.length + "): " + InspectPath + "\n");
	for(int i = 0; i<InspectConfigFiles.length; i++)
	  Writer.write("#" + InspectConfigFiles[i] + ":" + InspectOutputFiles[i] + "\n");
	if(DatabaseRootName != null)
	  Writer.write("#DatabaseRootName: " + DatabaseRootName + "\n");
				
	if(CombinedShuffledDBName != null)
	  Writer.write("#ShuffledDBName: " + CombinedShuffledDBName + "\n");
				

	if(GenomicDBName != null)
	  Writer.write("# GenomicSeq: " + GenomicDBName + "\n");
      }
      Writer.write("#PRMFileNames (" + AllSpectra.length + "):\n");
      for(int i = 0; i<PRMFileNames.length; i++)
	Writer.write("#" + PRMFileNames[i] + "\n");
			

      Writer.write("#Parameters:\n");
      Writer.write("# Seed Coverage: " + aBTLACoverage + "\n");
      Writer.write("# Min Template Likelihood: " + "1.0" + "\n");
      Writer.write("# SpecAlignment SCORE Cutoff: " + AntibodyUtils.MSALIGN_SCORE_CUTOFF + "\n");
      Writer.write("# Min peaks spec aligned: " + AntibodyUtils.MIN_OVERLAPPING_PEAKS + "\n");
      Writer.write("# MaxAlignedSpectra kept per Seed: " + AntibodyUtils.MAX_ALIGNED_SPECTRA + "\n");
      Writer.write("# Min HMM Match State Score: " + AntibodyUtils.MIN_PEAK_GROUP_SCORE + "\n");
      Writer.write("# Min Votes to consider a new match: " + AntibodyUtils.MIN_PEAK_GROUP_SIZE + "\n");
      Writer.write("# HMM Score worsening multiplier: " + "1.2" + "\n");
			
      if(ClusterFlag) {
	Writer.write("# All2All Spectra Similarity in HMM: " + AntibodyUtils.MSALIGN_MIN_SIMILARITY + "\n");
      }
			
      if(AntibodyUtils.APPLY_MATCH_PENALTY) {
	Writer.write("# HMM Match Miss Penalty: " + AntibodyUtils.MISSING_PEAK_PENALTY + "\n");
      }
			
      if(OracleSpectrumFile != null)
	Writer.write("# Oracle File: " + OracleSpectrumFile + "\n");
			
      // Index i stands for the letter 'A'+i, so index 2 is written as C. Only nonzero masses are
      // written.
      for(int i = 0; i<FixedMods.length; i++) {
	if(FixedMods[i] != 0)
	  Writer.write("# Fixed Mod on " + (char)(i + (int) 'A') + ":" + FixedMods[i] + "\n");
      }
			
      Writer.close();
    }
    catch(Exception E) {
      E.printStackTrace();
      System.err.println(E.getMessage());
    }
  }
}
