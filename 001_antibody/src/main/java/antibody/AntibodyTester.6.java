package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.io.FileWriter;
import java.util.Hashtable;

// It should be noted that scaled PRMs are held as integers
// where normal PRMs are held as doubles
// need to switch frequently between them...

public class AntibodyTester {
  
  // global variable that turns on methods that produce logging an debugging output
  public static boolean Debug = true;
  
  // configuration file name for the various settings and paths for the Tester
  private String ConfigFileName;
  // output file name - where the model match information and consensus PRMs are written
  private String OutputFileName;
  // resource dir - location for the resource files
  private String ResourceDir ;
  
  // hashtable that holds Annotations
  private Hashtable OracleHash = null;
  
  // boolean that toggles between templated search or regular, full library running
  private boolean TemplateTestFlag = false;
  // boolean that determines if match states are added at the end of the alignment
  private boolean AddMatchStatesAtEndFlag = false;
  // boolean that determines if clustering is used during the alignments
  private boolean ClusterFlag = false;
  
  // annotations array from InspectResults parse
  private InspectAnnotation[] AllInspectAnnotations;
  // source spectra array from InspectResults parse
  private SpectrumNode[] AllSpectra;
  
  // index containing spectra keyed on [file,scan]
  private Hashtable SpectrumNodeIndex;
  
  // running MassTolerance
  private double PRMTolerance = .5;
  
  // runs the scored consensus alignment and retrieves the consensus PRMs
  // and then writes the model match information and the consensus to OutputFileName
  private ConsensusPRMSpectrum PerformAlignmentWithScoresLeft(MSAlignmentType[] Spectra,Seed SeedSequence) {
    FileWriter Writer = null;
    
    // Model object for running the scored consensus with models
    GatherConsensus ModelRunner = new GatherConsensus();
    
    // Get the Consensus with scores
    ConsensusPRMSpectrum Consensus = ModelRunner.
          RunGatherAlignWithScoresLeft(Spectra,"Temp.txt",SeedSequence,OracleHash, ClusterFlag,AddMatchStatesAtEndFlag, PRMTolerance);
    // writing the detailed modelmatch information for this consensus comparison
    try {
      // The file is opened in append mode, so each call adds to the output. The model match text
      // is written before the null check, so it is recorded even when no consensus is produced.
      Writer = new FileWriter(OutputFileName,true);
      Writer.write(ModelRunner.GetModelMatchString());
      Writer.close();
    } catch (Exception E) {
        // Write failures are only printed, and the method goes on to return the consensus.
        System.err.println(E.getLocalizedMessage());
      }
    
    // making sure that a consensus was actually created...
    if (Consensus == null) {
      if (Debug) System.out.println("PerformAlignment: Scaled Peaks = null");
      // costly at this step, opening the file instead of saving chnages.
      // rethink this...
      try {
        Writer = new FileWriter(OutputFileName,true);
        Writer.write("ConsensusPRM:"+"**No consensus Produced!!");
        Writer.close();
      } catch (Exception E) {
        System.err.println(E.getLocalizedMessage());
      }
      // The null consensus is passed back to the caller after the marker line is appended.
      return Consensus;
    }
    
    String PRMs = "";
    String Scores = "";
    // building a string of the Peak values and scores comprising the Consensus spectrum
    for (int i=0;i<Consensus.ScaledPeaks.length;i++) {
      PRMs += Consensus.ScaledPeaks[i] + " ";
      Scores += Consensus.PeakScores[i] + " ";
    }
    
    if (Debug) System.out.println("PerformAlignment: "+PRMs);
    if (Debug) System.out.println("Scores: "+Scores);
    
    // costly at this step, opening the file instead of saving changes.
    // rethink this...
    // writing consensus prms to the outputfile.
    try {
      Writer = new FileWriter(OutputFileName,true);
      Writer.write("ConsensusPRM: "+PRMs);
      Writer.close();
    } catch (Exception E) {
        System.err.println(E.getLocalizedMessage());
      }
    
    return Consensus;
  }
  private String GetDeNovo(int[] Peaks) {
    // Peaks are scaled integer PRMs, reconstructed with the running PRMTolerance.
    return DeNovo.Reconstruct(Peaks,PRMTolerance);
  }
  
  // Simple setting/getting of global variables.
  public void SetConfigFileName(String FileName) {
    ConfigFileName = FileName;
  }
  public String GetConfigFileName() {
    return ConfigFileName;
  }
  public void SetOutputFileName(String FileName) {
    OutputFileName = FileName;
  }
  public String GetOutputFileName() {
    return OutputFileName;
  }
  public void SetResourceDir(String FileName) {
    ResourceDir = FileName;
  }
  public String GetResourceDir() {
    return ResourceDir;
  }
  public void SetTemplateTestFlag(boolean Value) {
    TemplateTestFlag = Value;
  }
  
  public void ClearAllMSAlignments(SpectrumNode[] Spectra) {
    for (int i=0;i<Spectra.length;i++) {
      SpectrumNode CurrSpectrum = Spectra[i];
      if (CurrSpectrum.GetMSAnnotation() != null) {
        MSAlignmentType CurrAlignment = Spectra[i].GetMSAnnotation();
        // The link is cleared in both directions, from the alignment to the spectrum and from the
        // spectrum to the alignment; spectra with no alignment are left alone.
        CurrAlignment.SetSpectrumNode(null);
        CurrSpectrum.SetMSAlignment(null);
      }
    }
  }
  
  // scores the annotation PRMs against the spectrum PRMs for every annotation
  // and sets the minimum peak group score from the results
  private void EvaluateInspectAndPRMsNoOracle() {
    // If either array is missing, this returns before the threshold is set, leaving
    // MIN_PEAK_GROUP_SCORE unchanged.
    if ((AllSpectra == null) || (AllInspectAnnotations==null)) return;
      int TotalSpectra = 0;
      double TotalScore = 0.0;
      int TotalLength = 0;
      double MaxScore = Double.MIN_VALUE;
      double MinScore = Double.MAX_VALUE;
      int MaxLength = 0;
      int MinLength = Integer.MAX_VALUE;
      
      int TotalPRMs = 0;
      
      
      for (int i=0;i<AllInspectAnnotations.length;i++) {
        // The key is the file name passed through GetBaseNameNoExtension, an underscore, then the
        // scan number. SpectrumNodeIndex and OracleHash are looked up with this same form.
        String Key = Utils.GetBaseNameNoExtension(AllInspectAnnotations[i].SpectrumFile)+"_"+AllInspectAnnotations[i].ScanNumber;
        // Annotations with no indexed spectrum are reported and skipped, and they do not count
        // toward TotalSpectra.
        if (SpectrumNodeIndex.containsKey(Key)) {
          SpectrumNode Spectrum = (SpectrumNode)SpectrumNodeIndex.get(Key);
          PRMSpectrum CurrSpectrum = Spectrum.GetPRMSpectrum();
          InspectAnnotation Ann = AllInspectAnnotations[i];
          
          String Peptide;
          // For alignment annotations the unmodified sequence is used, so the PRMs come from
          // UnModdedAnn rather than Annotation.
          if (Ann instanceof MSAlignmentAnnotation) {
            Peptide = ((MSAlignmentAnnotation)Ann).UnModdedAnn;
          } else {
            Peptide = Ann.Annotation;
          }
          
          // These are scaled integer PRMs, so they are compared with EquivalentScaled against the
          // spectrum's PRMs.
          int[] PRMs = AntibodyUtils.GetSeqPRMScaled(Peptide);
          
          TotalPRMs += PRMs.length;
          
          double Score = 0.0;
          int Length = 0;
          // Every spectrum PRM within tolerance of an annotation PRM counts. One annotation PRM
          // can match several peaks, and one peak can match several annotation PRMs, so Length can
          // exceed PRMs.length.
          for (int j=0;j<PRMs.length;j++) {
            for (int k=0;k<CurrSpectrum.PRMs.length;k++) {
              if (AntibodyUtils.EquivalentScaled(PRMs[j],CurrSpectrum.PRMs[k],PRMTolerance)) {
                Score+=CurrSpectrum.PRMScores[k];
                Length++;
              }
            }
          }
          
          TotalSpectra++;
          TotalScore += Score;
          TotalLength += Length;
          if (Score > MaxScore) MaxScore = Score;
          // Only positive scores can lower MinScore, so spectra with no matching peak are left out
          // of the minimum; if no score is positive, MinScore stays at Double.MAX_VALUE.
          if ((Score>0) && (Score < MinScore)) MinScore = Score;
          if (Length > MaxLength) MaxLength = Length;
          if (Length < MinLength) MinLength = Length;
        } 
        else System.out.println("No PRM for "+Key);
      }
      
      System.out.println("Total Spectra: "+TotalSpectra);
      System.out.println("Avg Score: "+(TotalScore/TotalSpectra));
      System.out.println("Avg PRMScore: "+(TotalScore/TotalLength));
      System.out.println("Max Score: "+MaxScore);
      System.out.println("Min Score: "+MinScore);
      
      // The threshold is the smaller of the lowest positive spectrum score and the average score
      // per matched peak. For example, MinScore 12.0 with TotalScore 300.0 over TotalLength 60
      // gives 5.0.
      AntibodyUtils.MIN_PEAK_GROUP_SCORE = Math.min(MinScore,(TotalScore/TotalLength));
      
      System.out.println("MIN PEAK GROUP SCORE: "+AntibodyUtils.MIN_PEAK_GROUP_SCORE);
      
      System.out.println("Avg Length: "+(TotalLength/TotalSpectra));
      System.out.println("Max Length: "+MaxLength);
      System.out.println("Min Length: "+MinLength);
  }
  
  // scores the oracle annotation PRMs against the spectrum PRMs for every spectrum
  // and sets the minimum peak group score from the results
  private void EvaluateInspectAndPRMs() {
    if ((AllSpectra == null) || (OracleHash ==null)) return;
      int TotalSpectra = 0;
      double TotalScore = 0.0;
      int TotalLength = 0;
      double MaxScore = Double.MIN_VALUE;
      double MinScore = Double.MAX_VALUE;
      int MaxLength = 0;
      int MinLength = Integer.MAX_VALUE;
      
      for (int i=0;i<AllSpectra.length;i++) {
        
        PRMSpectrum CurrSpectrum = AllSpectra[i].GetPRMSpectrum();
        String Key = Utils.GetBaseNameNoExtension(CurrSpectrum.FileName)+"_"+CurrSpectrum.ScanNumber;
        // Spectra without an oracle annotation are skipped without any output.
        if (OracleHash.containsKey(Key)) {
          InspectAnnotation Ann = (InspectAnnotation)OracleHash.get(Key);
          
          String Peptide;
          if (Ann instanceof MSAlignmentAnnotation) {
            Peptide = ((MSAlignmentAnnotation)Ann).UnModdedAnn;
          } else {
            Peptide = Ann.Annotation;
          }
          
          int[] PRMs = AntibodyUtils.GetSeqPRMScaled(Peptide);
          
          
          double Score = 0.0;
          int Length = 0;
          for (int j=0;j<PRMs.length;j++) {
            for (int k=0;k<CurrSpectrum.PRMs.length;k++) {
              if (AntibodyUtils.EquivalentScaled(PRMs[j],CurrSpectrum.PRMs[k],PRMTolerance)) {
                Score+=CurrSpectrum.PRMScores[k];
                Length++;
              }
            }
          }
          
          TotalSpectra++;
          TotalScore += Score;
          TotalLength += Length;
          if (Score > MaxScore) MaxScore = Score;
          if ((Score>0) && (Score < MinScore)) MinScore = Score;
          if (Length > MaxLength) MaxLength = Length;
          if (Length < MinLength) MinLength = Length;
        }
      }
      
      System.out.println("Total Spectra: "+TotalSpectra);
      System.out.println("Avg Score: "+(TotalScore/TotalSpectra));
      System.out.println("Max Score: "+MaxScore);
      System.out.println("Min Score: "+MinScore);
      
      // Unlike the version without an oracle, this uses the lowest positive spectrum score alone,
      // with no per-peak average.
      AntibodyUtils.MIN_PEAK_GROUP_SCORE = MinScore;
      
      System.out.println("MIN PEAK GROUP SCORE: "+AntibodyUtils.MIN_PEAK_GROUP_SCORE);
      
      System.out.println("Avg Length: "+(TotalLength/TotalSpectra));
      System.out.println("Max Length: "+MaxLength);
      System.out.println("Min Length: "+MinLength);
  }
  
  
}
