package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Runs a template test: takes fixed 10-residue seeds from one known sequence, gathers the spectra
 * that align to each seed, builds a consensus PRM spectrum, reconstructs de novo, and scores the
 * result against the next residues of that sequence.
 */
public class AntibodyTester {
  private String OutputFileName;  
	private String[] PRMFileNames;
	private SpectrumNode[] AllSpectra;
	private double PRMTolerance = 0.5;
  private String OracleSpectrumFile=null;
  private Hashtable OracleHash=null;
  private boolean MSAlignHistogramFlag=false;
	
  /**
   * Perform test from the Seed class
   * @throws IOException
   */
  private void RunTemplateTestRight() throws IOException
  {
    final String TestSequence="QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK";
    FileWriter Writer=null;
    // Seed i starts at residue i, so seed 0 is "QVQLKESGPG"; the seeds overlap and shift by one
    // residue.
    int[] SavedIndexes=new int[AntibodyUtils.NUM_TEST_SEEDS];
    for (int i=0;i<SavedIndexes.length;i++)
    {
      SavedIndexes[i]=i;
    }

    int NumTestSeeds = AntibodyUtils.NUM_TEST_SEEDS;
    if (OracleSpectrumFile!=null)
    {
      OracleHash=InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
      System.out.println("Loaded oracle with "+OracleHash.size()+" spectra");
    }
    System.out.println("\n***Running Template Test***\n");
    
    
    boolean LocalDebug=true;
    BufferedWriter TableWriter=null;
    //create seeds
    Seed[] Templates=new ProteinSeed[AntibodyUtils.NUM_TEST_SEEDS];
    int[] TemplateStarts = new int[AntibodyUtils.NUM_TEST_SEEDS];
    
    
    int Index=0;
    String Name=Utils.GetFileNameNoExtension(OutputFileName);
    TableWriter=new BufferedWriter(new FileWriter(Name+".table"));
    TableWriter.write("#NumPRMFiles: "+PRMFileNames.length+"\n");
    TableWriter.write("#*MSAlignment Options: \n");
    TableWriter.write("#  MaxAlignedSpectra: "+AntibodyUtils.MAX_ALIGNED_SPECTRA+"\n");
    TableWriter.write("#  Alignment Score Cutoff: "+AntibodyUtils.MSALIGN_SCORE_CUTOFF+"\n");
    TableWriter.write("#  Min Overlapping PRMs: "+AntibodyUtils.MIN_OVERLAPPING_PEAKS+"\n");
    TableWriter.write("#*HMM Options: \n");
    TableWriter.write("#  Min Candidate Group Size: "+AntibodyUtils.MIN_PEAK_GROUP_SIZE+"\n");
    TableWriter.write("#  Score worsening multiplier: 1.2\n");
    if (AntibodyUtils.APPLY_MATCH_PENALTY)
    {
      TableWriter.write("#  Missing peak penalty: "+AntibodyUtils.MISSING_PEAK_PENALTY+"\n");
    }
    TableWriter.write("\n#SeedSeq\tSpecWithGoodAlign\tSpecAfterPValue\tOracleSequence\tLongestPath\tLength\tStrongestPath\tScore\tTruePathLength\tTruePathScore\tMergedSeq\tExtended\tCorrect\tBitString\tMergedPRMSeq\tExtended\tCorrect\tBitString\tOraclePRMs\tFinalPRMs\tFullPRMSpectrum\tPRMSpectrumScores\n");


    try
    {
      // Opened with append=false to truncate the log; every later open appends to it.
      Writer=new FileWriter(OutputFileName,false);
      Writer.write("NumPRMFiles: "+PRMFileNames.length+"\n");
      Writer.write("*MSAlignment Options: \n");
      Writer.write("MaxAlignedSpectra: "+AntibodyUtils.MAX_ALIGNED_SPECTRA+"\n");
      Writer.write("Alignment PValue Cutoff: 1.0\n");
      Writer.write("*HMM Options: \n");
      Writer.write("Score worsening multiplier: 1.2\n");
      Writer.close();
    }
    catch(Exception E){System.err.println(E.getLocalizedMessage());}
    for (;Index<AntibodyUtils.NUM_TEST_SEEDS;Index++)
    {
      int NextStart=SavedIndexes[Index];
      TemplateStarts[Index]=NextStart;
      Templates[Index] = new ProteinSeed(TestSequence.substring(
        NextStart,Math.min(TestSequence.length(), NextStart+10)));
    }
    ArrayList AllMSAlignCandidates=new ArrayList();
    for (Index=0;Index<NumTestSeeds;Index++)
    {
      MSAlignmentType[] Candidates = null;
      // The seed plus up to the next 10 residues, clamped at the sequence end. For seed 0 this is
      // "QVQLKESGPGLVAPSQSLSI".
      String OracleSeq=Templates[Index].GetSeedSequence()+TestSequence.substring(TemplateStarts[Index]+10,Math.min(
                                                                          TemplateStarts[Index]+20,TestSequence.length()));
      System.out.println("Seed: "+Templates[Index].GetSeedSequence()+" - "+
        TestSequence.substring(TemplateStarts[Index]+10,Math.min(TemplateStarts[Index]+20,TestSequence.length())));
      //Clear before gathering...
      ClearAllMSAlignments(AllSpectra);
      for (int Round=0;Round<1;Round++)
      {
        String TableLine="";
        try
          {
          Writer=new FileWriter(OutputFileName,true);
          Writer.write("Round: "+Round+" for seed: "+Templates[Index].GetSeedSequence()+"\n");
          Writer.close();
        }
        catch(Exception E){System.err.println(E.getLocalizedMessage());}

        TableLine+=Templates[Index].GetSeedSequence()+"\t";
        Candidates=GatherSpectraRight(Templates[Index],AllSpectra);
        int[] ScaledConsensusPeaks=null;
        double[] PeakScores=null;
        ConsensusPRMSpectrum Consensus=null;
        // A null candidate set skips the seed entirely: no table line and no log entry beyond the
        // round header.
        if (Candidates!=null)
        {
          // The doubled tab leaves the SpecAfterPValue column empty, keeping fields under their
          // header names.
          TableLine+=Candidates.length+"\t\t"+OracleSeq+"\t";
          Consensus = PerformAlignmentWithScoresRight(Candidates, Templates[Index]);
          ScaledConsensusPeaks = Consensus.ScaledPeaks;
          PeakScores = Consensus.PeakScores;
          int Count=0;
          try
          {
            // This writer stays open after the loop. The consensus writes further down use it, and
            // it is closed only near the end of the seed.
            Writer=new FileWriter(OutputFileName,true);
            for (int c=0;c<Candidates.length;c++)
            {
              Writer.write("["+c+"]:"+Candidates[c].toStringDebug(OracleHash));
              if (MSAlignHistogramFlag && OracleHash!=null)
              {
                String FileName=Utils.GetBaseNameNoExtension(Candidates[c].GetSpectrum().FileName);
                int ScanNumber = Candidates[c].GetSpectrum().ScanNumber;
                String HashKey=FileName+"_"+ScanNumber;
                if (OracleHash.containsKey(HashKey))
                {
                  AllMSAlignCandidates.add(Candidates[c]);
                  Count++;
                }
              }
            }
          }
          catch(Exception E){System.err.println(E.getLocalizedMessage());}
          System.out.println("Added "+Count+"/"+Candidates.length+" elements for histogram");
          System.out.println("Total "+AllMSAlignCandidates.size()+"\n");
          // The histogram is printed only after at least 1000 oracle-matched candidates pile up
          // across seeds. The list is then cleared, and the run waits for Enter.
          if (AllMSAlignCandidates.size()>=1000)
          {
            MSAlignmentType[] Cans = (MSAlignmentType[])new MSAlignmentType[AllMSAlignCandidates.size()];
            int[][] FDRBins=new int[150][2];
            int[] Labels=new int[Cans.length];

            for (int i=0;i<Cans.length;i++)
            {
              MSAlignmentType CurrAlignment = (MSAlignmentType)AllMSAlignCandidates.get(i);
              String FileName=Utils.GetBaseNameNoExtension(CurrAlignment.GetSpectrum().FileName);
              int ScanNumber = CurrAlignment.GetSpectrum().ScanNumber;
              String HashKey=FileName+"_"+ScanNumber;
              // Bin = integer score minus the cutoff. With 150 bins, scores must lie in [cutoff,
              // cutoff+150), or the index falls outside the array.
              int FDRBin = (int)((int)CurrAlignment.GetScore()-AntibodyUtils.MSALIGN_SCORE_CUTOFF);
              FDRBins[FDRBin][1]++;
              InspectAnnotation Ann = (InspectAnnotation)OracleHash.get(HashKey);
              Cans[i]=CurrAlignment;
            }
            CreateHistogram(Cans,Labels);
            String FDRString="";
            String BinString="";
            String FalseString="";
            String TotalString="";
            //accumulate the bins from the highest score downwards
            for (int i=FDRBins.length-1;i>=0;i--)
            {
              if (i+1<FDRBins.length)
              {
                FDRBins[i][0] +=FDRBins[i+1][0];
                FDRBins[i][1] +=FDRBins[i+1][1];
              }
              if (FDRBins[i][1]==0)
              {
                // An empty bin prints 0.0 rather than dividing by zero.
                FDRString="0.0 "+FDRString;
              }
              else
              {
                FDRString=((double)FDRBins[i][0]/FDRBins[i][1])+" "+FDRString;
              }
              // Each label is the lowest score the bin covers.
              BinString  =(i+AntibodyUtils.MSALIGN_SCORE_CUTOFF)+" "+BinString;
              FalseString=FDRBins[i][0]+" "+FalseString;
              TotalString=FDRBins[i][1]+" "+TotalString;
            }
            System.out.println(BinString);
            System.out.println(FDRString);
            System.out.println(FalseString);
            System.out.println(TotalString);
            //clear list
            AllMSAlignCandidates.clear();
            Cans=null;
            Labels=null;
            Utils.WaitForEnter();
          }
          //Output to the file
          try
          {
            Writer.write("Consensus:");
            for (int i=0;i<ScaledConsensusPeaks.length;i++)
            {
              Writer.write(" "+ScaledConsensusPeaks[i]);
            }
            Writer.write("\nScores:");
            for (int i=0;i<PeakScores.length;i++)
            {
              Writer.write(" "+PeakScores[i]);
            }
            Writer.write("\n");
          }
          catch(Exception E){System.err.println(E.getLocalizedMessage());}

          String TempA="Consensus:";
          for (int i=0;i<ScaledConsensusPeaks.length;i++)
          {
            TempA+=" "+ScaledConsensusPeaks[i];
          }
          System.out.println(TempA);
          String TempB="Scores:";
          for (int i=0;i<PeakScores.length;i++)
          {
            TempB+=" "+PeakScores[i];
          }
          System.out.println(TempB);
          System.out.println("Finished gathering ConsensusPeaks");
          // Two reconstructions: PeptideA uses peak scores (highest scoring path), and PeptideB
          // ignores them (longest path).
          String PeptideA=(String)DeNovo.Reconstruct(ScaledConsensusPeaks,PeakScores,PRMTolerance);
          System.out.println("De Novo(highestScoring): "+PeptideA);
          String PeptideB=(String)DeNovo.Reconstruct(ScaledConsensusPeaks,PRMTolerance);
          System.out.println("De Novo(longestPath): "+PeptideB);
          int[] LengthPRMs=AntibodyUtils.GetSeqPRMScaled(PeptideB);
          int[] ScorePRMs=AntibodyUtils.GetSeqPRMScaled(PeptideA);
          //get score
          double Score=0;
          // Sums the score of every consensus peak within tolerance of a PeptideA PRM. A peak near
          // several PRMs is counted once per PRM.
          for (int k=0;k<ScorePRMs.length;k++)
          {
            for (int r=0;r<ScaledConsensusPeaks.length;r++)
            {
              if (AntibodyUtils.EquivalentScaled(ScorePRMs[k],ScaledConsensusPeaks[r],PRMTolerance))
              {
                Score+=PeakScores[r];
              }
            }
          }
          // Three trailing tabs leave TruePathLength and TruePathScore empty.
          TableLine+=PeptideB+"\t"+LengthPRMs.length+"\t"+PeptideA+"\t"+Score+"\t\t\t";

          String Merged=AntibodyUtils.MergeSequences(Templates[Index].GetSeedSequence(),PeptideA,PRMTolerance);
          // A merge shorter than the plain concatenation means an overlap was found. Otherwise "*"
          // marks it as not mergeable.
          if (Merged.length()<Templates[Index].GetSeedSequence().length()+PeptideA.length())
          {
            TableLine+=Merged+"\t";
          }
          else
          {
            TableLine+="*\t";
          }
          int[] TempPRMs=AntibodyUtils.GetSeqPRMScaled(Merged);
          int[] OrigPRMs=AntibodyUtils.GetSeqPRMScaled(Templates[Index].GetSeedSequence());
          int[] OraclePRMs=AntibodyUtils.GetSeqPRMScaled(OracleSeq);
          int NumExtended=AntibodyUtils.GetNumExtended(OrigPRMs,TempPRMs,PRMTolerance);
          // Correct PRMs versus the oracle, minus those the seed already supplied, so only correct
          // PRMs gained by extension are counted.
          int NumCorrect=AntibodyUtils.GetNumCorrect(OraclePRMs,TempPRMs,PRMTolerance)-AntibodyUtils.GetNumCorrect(OrigPRMs,TempPRMs,PRMTolerance);
          String CorrectBitString=AntibodyUtils.GetNumCorrectString(OraclePRMs,AntibodyUtils.GetSeqPRMScaled(Merged),PRMTolerance);
          TableLine+=NumExtended+"\t"+NumCorrect+"\t"+CorrectBitString+"\t";
          //merge the seed PRMs with the consensus PRMs
          ConsensusPRMSpectrum MergedPRMs=ConsensusPRMSpectrum.MergePRMs(Templates[Index].GetSeedPRMs(),Templates[Index].GetSeedPRMScores(),Templates[Index].PeakOverlapping,
                Templates[Index].PeakSupporting,ScaledConsensusPeaks,PeakScores,Consensus.OverlappingSpectra,Consensus.SupportingSpectra,PRMTolerance);
          //get the merged sequence
          String MergedPeptide="";
          // If the PRM merge yields null, MergedPeptide stays empty and reports no extension.
          if (MergedPRMs!=null)
          {
            MergedPeptide=(String)DeNovo.Reconstruct(MergedPRMs.ScaledPeaks,MergedPRMs.PeakScores,PRMTolerance);
            System.out.println("MergedPRMs: "+MergedPeptide);
          }
          System.out.println("Merged: "+Merged);
          String[] AAs=AntibodyUtils.SplitStringtoAA(MergedPeptide);
          //Keep at most the first 20 AAs
          MergedPeptide="";
          // Capped at 20 residues, the oracle length (10 seed plus 10 extension).
          for (int i=0;i<Math.min(20, AAs.length);i++)
          {
            MergedPeptide+=AAs[i];
          }
          TableLine+=MergedPeptide+"\t";
          TempPRMs=AntibodyUtils.GetSeqPRMScaled(MergedPeptide);
          NumExtended=AntibodyUtils.GetNumExtended(OrigPRMs,TempPRMs,PRMTolerance);
          CorrectBitString=AntibodyUtils.GetNumCorrectString(OraclePRMs,TempPRMs,PRMTolerance);
          String OraclePRMStr="";
          for (int a=0;a<OraclePRMs.length;a++)
          {
            OraclePRMStr+=OraclePRMs[a]+" ";
          }
          String TempPRMStr="";
          for (int a=0;a<TempPRMs.length;a++)
          {
            TempPRMStr+=TempPRMs[a]+" ";
          }
          String FullPRMStr="";
          String FullScoreStr="";
          if (MergedPRMs!=null)
          {
            for (int i=0;i<MergedPRMs.PeakScores.length;i++)
            {
              FullPRMStr+=MergedPRMs.ScaledPeaks[i]+" ";
              FullScoreStr+=MergedPRMs.PeakScores[i]+" ";
            }
          }
          NumCorrect=AntibodyUtils.GetNumCorrect(OraclePRMs,TempPRMs,PRMTolerance)-AntibodyUtils.GetNumCorrect(OrigPRMs,TempPRMs,PRMTolerance);
          TableLine+=NumExtended+"\t"+NumCorrect+"\t"+CorrectBitString+"\t"+OraclePRMStr+"\t"+TempPRMStr+"\t"+FullPRMStr+"\t"+FullScoreStr+"\n";
          TableWriter.write(TableLine);
          TableWriter.flush();
          try
          {
            // Equal length means no overlap was found. This is the same test as the "*" column
            // above.
            if (Merged.length() == Templates[Index].GetSeedSequence().length()+PeptideA.length())
            {
              Writer.write("De Novo: "+PeptideA+", NOT MERGEABLE!!\n\n");
            }
            else
            {
              Writer.write("De Novo: "+PeptideA+", Merged: "+Merged+"\n\n");
            }
            // Reference comparison. It holds only when the loop appended nothing, leaving the
            // literal assigned before it.
            if (MergedPeptide=="")
            {
              Writer.write("Not Mergeable by PRMS!!");
            }
            else
            {
              Writer.write("PRM Merged: "+MergedPeptide+"\n\n");
            }
            Writer.close();
          }
          catch (Exception E){System.err.println(E.getLocalizedMessage());}
        }//end if
      }//end round
    }//end seed
    TableWriter.close();
  }
}
