package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;

import trieUtils.TrieDB;

public class AntibodyTester {
  public static boolean Debug = true;
  private String OutputFileName;
  
  private Hashtable OracleHash = null;
  private boolean TemplateTestFlag = false;
  private boolean AddMatchStatesAtEndFlag = false;
  private String HistogramFileName;
  private boolean ClusterFlag = false;
  private TrieDB TrieDatabase = null;
  private Hashtable SpectrumNodeIndex;
  private Template[] SelectedTemplates;
  private double PRMTolerance = .5;

  /**
	   * Scores the spectra supporting each template anchor against overlapping (true)
	   * and non-overlapping (false) windows of the anchor, builds a distribution of
	   * True/False scores and sets AntibodyUtils.MSALIGN_SCORE_CUTOFF from it.
	   */
  private void LearnQFromInspect() {
    boolean LocalDebug = false;
    // Leaves MSALIGN_SCORE_CUTOFF untouched when there are no templates.
    if (SelectedTemplates == null) return;
    
    double TrueSpectraScores = 0;
    int TrueSpectraCount = 0;
    double FalseSpectraScores = 0;
    int FalseSpectraCount = 0;
    double MaxTrueScore = 0;
    double MinTrueScore = Double.MAX_VALUE;
    double MaxFalseScore = 0;
    double MinFalseScore = Double.MAX_VALUE;
    ArrayList TrueCounts = new ArrayList();
    ArrayList FalseCounts = new ArrayList();
    // Scores are truncated to an int bin index, so 200 bins cover scores 0 up to just under 200.
    int[] FalseDistro = new int[200];
    int[] TrueDistro = new int[200];
    for (int i=0; i<SelectedTemplates.length; i++) {
      Template Ptr = SelectedTemplates[i];
      while (Ptr != null) {
        if (Ptr.Anchors == null) {
          Ptr = Ptr.NextInList;
          continue;
        }
        for (Seed CurrAnchor = Ptr.Anchors; CurrAnchor != null; CurrAnchor = CurrAnchor.NextSeed) {
          if (LocalDebug || !LocalDebug) System.out.println ("Considering Anchor: "+CurrAnchor.AnchoredSeedSequence);
          
          //Find out which, if any, spectra support this anchor
          ArrayList SpectraList = CurrAnchor.SupportingSpectra;
          // Starts[j][0] is where the unmodified annotation begins in the anchor and Starts[j][1]
          // is one past its end. Starts[j][0] is -1 when the spectrum is not indexed or the
          // annotation does not occur in the anchor, and line 95 then skips that spectrum.
          int[][] Starts = new int[SpectraList.size()][2];
          SpectrumNode[] CurrSpectra = new SpectrumNode[Starts.length];
          for (int j=0; j<Starts.length; j++) {
            InspectAnnotation CurrAnn = (InspectAnnotation)SpectraList.get(j);
            // Must match the key format of SpectrumNodeIndex: base file name without extension, an
            // underscore, then the scan number.
            String Key = Utils.GetBaseNameNoExtension(CurrAnn.SpectrumFile)+"_"+CurrAnn.ScanNumber;
            SpectrumNode Spectrum = null; 
            if (SpectrumNodeIndex.containsKey(Key)) {
              Spectrum = (SpectrumNode)SpectrumNodeIndex.get(Key);
              String CurrUnModdedAnn;
              // Uses the unmodified annotation so indexOf compares plain residues against the
              // anchor.
              if (CurrAnn instanceof MSAlignmentAnnotation) CurrUnModdedAnn = ((MSAlignmentAnnotation)CurrAnn).UnModdedAnn;
              else CurrUnModdedAnn = CurrAnn.Annotation;
              CurrSpectra[j] = Spectrum;
              //It contains the right one.
              Starts[j][0] = CurrAnchor.AnchoredSeedSequence.indexOf(CurrUnModdedAnn);
              Starts[j][1] = Starts[j][0]+CurrUnModdedAnn.length();
            }
            else {
              Starts[j][0] = -1;
              CurrSpectra[j] = null;
            }
          }
          
          // j is the exclusive end of the window being tested, so every window has room for
          // MIN_OVERLAPPING_PEAKS residues.
          for (int j=AntibodyUtils.MIN_OVERLAPPING_PEAKS; j<CurrAnchor.AnchoredSeedSequence.length(); j++) {
            if (LocalDebug) System.out.println ("Considering anchor ending at "+j);
            
            for (int k=0; k<Starts.length; k++) {
              if (Starts[k][0] >=0 ) 
                if ((Starts[k][0] <= (j-AntibodyUtils.MIN_OVERLAPPING_PEAKS)+1) && (Starts[k][1] >= j)) {
                  
                  if (LocalDebug) {
                    System.out.println ("Found a spectrum with overlaps this, starts at "+Starts[k][0]+" and ends at "+Starts[k][1]);
                    CurrSpectra[j].DebugPrint();
                  }
                  
                  //This is a true spectrum
                  String TestSeq = CurrAnchor.AnchoredSeedSequence.substring(java.lang.Math.max(0,j-10), j);
                  double CurrScore = AntibodyUtils.AlignmentScoreSpecAlign(TestSeq, CurrSpectra[k].GetPRMSpectrum(), PRMTolerance);
                  if (LocalDebug) {
                    System.out.println ("Score: "+CurrScore);
                    Utils.WaitForEnter();
                  }
                  // Negative scores are left out of the counts, the sums and the distribution.
                  if (CurrScore < 0) continue;
                  // Clamps true scores into the last bin so the index stays in range.
                  if ((int)CurrScore >= TrueDistro.length) CurrScore = TrueDistro.length-1;
                  TrueSpectraCount++;
                  TrueCounts.add (new Double (CurrScore));
                  TrueDistro[(int)CurrScore]++;
                  if (CurrScore > MaxTrueScore) MaxTrueScore = CurrScore;
                  if (CurrScore < MinTrueScore) MinTrueScore = CurrScore;
                  TrueSpectraScores += CurrScore;
                }
                else if ((j < Starts[k][0]) || (j > Starts[k][1]+4)) {
                  //This is a false spectrum
                  String TestSeq = CurrAnchor.AnchoredSeedSequence.substring(java.lang.Math.max(0,j-10), j);
                  double Score = AntibodyUtils.AlignmentScoreSpecAlign(TestSeq, CurrSpectra[k].GetPRMSpectrum(), PRMTolerance);
                  if (LocalDebug) {
                    System.out.println("Found a spectrum with does NOT overlaps this, starts at "+Starts[k][0]+" and ends at "+Starts[k][1]);
                    CurrSpectra[k].DebugPrint();
                    System.out.println ("False Score: "+Score);
                    Utils.WaitForEnter();
                  }
                  if (Score < 0) continue;
                  FalseSpectraCount++;
                  FalseCounts.add(new Double(Score));
                  if (Score > MaxFalseScore) MaxFalseScore = Score;
                  if (Score < MinFalseScore) MinFalseScore = Score;
                  FalseSpectraScores += Score;
                  FalseDistro[(int)Score]++;
                }
            }
          }         
        }
        Ptr = Ptr.NextInList;
      }
    }
    //Done with all templates and anchors, calculate the averages
    double AverageTrue = (double)TrueSpectraScores/(double)TrueSpectraCount;
    double AverageFalse = (double)FalseSpectraScores/(double)FalseSpectraCount;
    System.out.println ("TotalTrueSpectra: "+TrueSpectraCount);
    System.out.println ("AverageTrueScore: "+AverageTrue);
    System.out.println ("MinTrue: "+MinTrueScore);
    System.out.println ("MaxTrue: "+MaxTrueScore);
    System.out.println ("TotalFalseSpectra: "+FalseSpectraCount);
    System.out.println ("AverageFalseScore: "+AverageFalse);
    System.out.println ("MinFalse: "+MinFalseScore);
    System.out.println ("MaxFalse: "+MaxFalseScore);
    
    double CurrCount=0;
    double CurrFalse = 0;
    double TrueCount = 0;
    // Weights each false spectrum so that the false total counts as much as the true total, e.g.
    // 100 true and 400 false give 0.25 per false spectrum.
    double ValueOfFalse = (double)TrueSpectraCount/(double)FalseSpectraCount;
    if (LocalDebug || !LocalDebug) System.out.println ("ValueofFalse: "+ValueOfFalse);
    // Walks from the highest bin down, accumulating counts from that score upward; the cutoff is
    // overwritten at every lower bin that still passes, and left unchanged if none does. E.g. with
    // a weight of 0.25, 40 true and 8 false spectra at or above bin i give 2/48, about 0.042, so i
    // qualifies.
    for (int i=FalseDistro.length-1; i>=0; i--) {
        CurrCount += FalseDistro[i]+TrueDistro[i];
        // Skips the empty top bins so the ratio below never divides zero by zero.
        if (CurrCount == 0) continue;
        CurrFalse += FalseDistro[i]*ValueOfFalse;
        TrueCount += TrueDistro[i];
        //Lowest score at which the weighted fraction of false spectra stays within 5%
        if (CurrFalse/CurrCount <= .05)
          AntibodyUtils.MSALIGN_SCORE_CUTOFF = i;
      }
    }
  

private MSAlignmentType[] GatherSpectraRight (Seed Sequence, SpectrumNode[] Spectra) {
    SpecAlign Gatherer = new SpecAlign (Sequence, Spectra, false, TrieDatabase);
    MSAlignmentType[] Alignments = null;
    if (TemplateTestFlag) {
      ArrayList Temp = new ArrayList();
      // In template test mode the anchor is looked up in the literal sequence. If it is found, the
      // candidates become its 10-residue windows, except those starting within 10 residues on
      // either side of the anchor start.
      int Index = "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".indexOf(Sequence.AnchoredSeedSequence);
      if (Index >= 0) {
        for (int i=0; i<Index-10; i++)
          Temp.add("QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".substring(i,i+10));
        for (int i=Index+10; i<"QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".length()-10; i++)
          Temp.add("QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK".substring(i,i+10));
        Alignments = Gatherer.RunAlignmentRight(SelectedTemplates, AntibodyUtils.ConvertStringArrayList(Temp), PRMTolerance);
      }
      else Alignments = Gatherer.RunAlignmentRight(SelectedTemplates, PRMTolerance);
    }
    else Alignments = Gatherer.RunAlignmentRight(SelectedTemplates, PRMTolerance);
    // Filtered with the cutoff that LearnQFromInspect sets and capped at MAX_ALIGNED_SPECTRA.
    MSAlignmentType[] Ret = MSAlignmentType.GetBestScoreCutOff(AntibodyUtils.MSALIGN_SCORE_CUTOFF,Alignments, AntibodyUtils.MAX_ALIGNED_SPECTRA);
    if (Debug) {
      System.out.println ("Aligned "+Alignments.length+" spectra to "+Sequence.GetSeedSequence());
      System.out.println ("Reduced to best "+Ret.length);
    }
    boolean LocalDebug = false;
    // Callers get null, never an empty array. Outside test mode, too few alignments also give
    // null.
    if (!TemplateTestFlag) if (Ret.length < AntibodyUtils.MIN_ALIGNED_SPECTRA) return null;
    if (Ret.length == 0) return null;
    return Ret;
  }

private MSAlignmentType[] GatherSpectraLeft (Seed Sequence, SpectrumNode[] Spectra) {
    SpecAlign Gatherer = new SpecAlign (Sequence, Spectra, false, TrieDatabase);
    MSAlignmentType[] Alignments = Gatherer.RunAlignmentLeft(OracleHash, SelectedTemplates, PRMTolerance);
    MSAlignmentType[] Ret = MSAlignmentType.GetBestScoreCutOff(AntibodyUtils.MSALIGN_SCORE_CUTOFF,Alignments, AntibodyUtils.MAX_ALIGNED_SPECTRA);
    boolean LocalDebug = false;
    if (Debug) {
      System.out.println ("Aligned "+Alignments.length+" spectra to "+Sequence.GetSeedSequence());
      System.out.println ("Reduced to best "+Ret.length);
    }
    // Unlike GatherSpectraRight, in test mode this can return an empty array.
    if (!TemplateTestFlag) if (Ret.length < AntibodyUtils.MIN_ALIGNED_SPECTRA) return null;
    return Ret;
  }

  /**
   * Labels runs parallel to Items: 1 is true, 0 unknown and -1 false.
   */
  private void CreateHistogram (MSAlignmentType[] Items, int[] Labels) {
    if (Items.length == 0) {
      System.out.println ("ERROR: Histogram cannot be created on empty list!!");
      return;
    }
    boolean UnknownFlag = false;
    
    // The first and last anchor sequences go into the output name, so histograms for different
    // anchor ranges get different files.
    String TempType = Items[0].GetAnchorSequence()+"-"+Items[Items.length-1].GetAnchorSequence();
    String ScoreFileName = Utils.GetFileNameNoExtension(HistogramFileName)+"."+TempType+".Scores."+Utils.GetFileExtension(HistogramFileName);
    System.out.println ("Creating HistogramFile: "+ScoreFileName);
    HistogramDataset ScoreHisto = new HistogramDataset();
    ArrayList TempTrue = new ArrayList();
    ArrayList TempFalse = new ArrayList();
    ArrayList TempUnknown = new ArrayList();
    double MaxScore = 0;
    double MinScore = Double.MAX_VALUE;
    for (int i=0; i<Items.length; i++) {
      double CurrScore = Items[i].GetScore();
      if (CurrScore < MinScore) MinScore = CurrScore;
      if (CurrScore > MaxScore) MaxScore = CurrScore;
      if (Labels[i] == 1) TempTrue.add(Items[i]);
      else if (Labels[i] == 0) TempUnknown.add(Items[i]);
      else if (Labels[i] == -1) TempFalse.add(Items[i]);
      else System.err.println ("ERROR: Invalid MSAlignment Label: "+Labels[i]);
    }
    // Bins are one score unit wide with at least one bin, e.g. scores from 2.5 to 9.0 give 6 bins.
    int NumScoreBins = Math.max(1, (int)((MaxScore-MinScore)/1.0));
    if (Debug) {
      System.out.println ("For histogram ("+ScoreFileName+"), True: "+TempTrue.size()+", False: "+TempFalse.size());
      System.out.println ("NumScoreBins: "+NumScoreBins);
    }
    
    double Scores[] = new double[TempTrue.size()];
    for (int i=0; i<Scores.length; i++) {
      MSAlignmentType CurrAlignment = (MSAlignmentType)TempTrue.get(i);
      Scores[i] = CurrAlignment.GetScore();
    }
    if (Scores.length > 0) ScoreHisto.addSeries("CorrectLabels",Scores, NumScoreBins);
    
    Scores = new double[TempFalse.size()];
    for (int i=0; i<Scores.length; i++) {
      MSAlignmentType CurrAlignment = (MSAlignmentType)TempFalse.get(i);
      Scores[i] = CurrAlignment.GetScore();
    }
    if (Scores.length > 0) ScoreHisto.addSeries("IncorrectLabels",Scores, NumScoreBins);
    
    // UnknownFlag is never set true here, so unknown labels are counted but never plotted.
    if (UnknownFlag) {
      Scores = new double[TempUnknown.size()];
      for (int i=0; i<Scores.length; i++) {
        MSAlignmentType CurrAlignment = (MSAlignmentType)TempUnknown.get(i);
        Scores[i] = CurrAlignment.GetScore();
      }
      if (Scores.length > 0) ScoreHisto.addSeries("UnkownLabels",Scores, NumScoreBins);
    }
    
    JFreeChart Chart = ChartFactory.createHistogram("Score Histogram("+TempTrue.size()+" True, "+TempFalse.size()+" False)", 
        "Score", "Counts",ScoreHisto, PlotOrientation.VERTICAL, true, false, false);
    BufferedImage Image = Chart.createBufferedImage(1000, 1000);
    // The image format comes from the extension of HistogramFileName, and write failures are only
    // printed.
    try {ImageIO.write(Image,Utils.GetFileExtension(HistogramFileName), new File (ScoreFileName));} catch (Exception E) {System.err.println (E.getMessage());};
  }
  
  private ConsensusPRMSpectrum PerformAlignmentWithScoresRight (MSAlignmentType[] Spectra, Seed SeedSequence) {
    FileWriter Writer = null;
    GatherConsensus ModelRunner;
    ConsensusPRMSpectrum Consensus;
    ModelRunner = new GatherConsensus();
    Consensus = ModelRunner.RunGatherAlignWithScoresRight(Spectra, "Temp.txt", SeedSequence, OracleHash, ClusterFlag, AddMatchStatesAtEndFlag, PRMTolerance);
    try {
      // Each write opens OutputFileName in append mode and closes it again. The model match string
      // is written before the null check, so it is recorded even when no consensus is produced.
      Writer = new FileWriter(OutputFileName, true);
      Writer.write(ModelRunner.GetModelMatchString());
      Writer.close();
    } catch (Exception E) {
      System.err.println(E.getLocalizedMessage());
    }
    if (Consensus == null) {
      if (Debug) System.out.println ("PerformAlignment: Scaled Peaks = null");
      try {
        Writer = new FileWriter(OutputFileName, true);
        Writer.write("ConsensusPRM:"+"**No consensus Produced!!");
        Writer.close();
      } catch (Exception E) {
        System.err.println(E.getLocalizedMessage());
      }
      // Returns null after writing the no-consensus marker.
      return Consensus;
    }
    String PRMs = "";
    String Scores = "";
    // ScaledPeaks and PeakScores are read in parallel, so PeakScores must be at least as long.
    for (int i=0; i<Consensus.ScaledPeaks.length; i++) {
      PRMs = PRMs+Consensus.ScaledPeaks[i]+" ";
      Scores = Scores+Consensus.PeakScores[i]+" ";
    }
    if (Debug) {
      System.out.println ("PerformAlignment: "+PRMs);
      System.out.println ("Scores: "+Scores);
    }
    try {
      Writer = new FileWriter(OutputFileName, true);
      Writer.write("ConsensusPRM: "+PRMs);
      Writer.close();
    } catch (Exception E) {
      System.err.println(E.getLocalizedMessage());
    }
    return Consensus;
  }

  }
