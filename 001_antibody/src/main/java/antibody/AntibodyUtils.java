package antibody;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * SKELETON: signatures only, to be written.
 */
public class AntibodyUtils
{
	public static int NUM_TEST_SEEDS = 100;
	public static int MAX_ALIGNED_SPECTRA = 3;
	public static int MIN_ALIGNED_SPECTRA = 2;
	public static int MIN_OVERLAPPING_PEAKS = 5;
	public static int MIN_PEAK_GROUP_SIZE = 2;
	public static double MIN_PEAK_GROUP_SCORE = 10.0;
	public static double MSALIGN_SCORE_CUTOFF = 70;
	public static double MSALIGN_MIN_SIMILARITY = 0.5;
	public static double MISSING_PEAK_PENALTY = 0.0;
	public static boolean APPLY_MATCH_PENALTY = false;
	public static double[] AAMasses = new double[26];
	public static int[] AAMassesScaled = new int[26];

	public static int[] GetSeqPRMScaled(String Sequence)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean EquivalentScaled(int MassA, int MassB, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String[] SplitStringtoAA(String Sequence)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String MergeSequences(String SeqA, String SeqB, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static int CompareToPRMs(String SeqA, String SeqB, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static int GetNumExtended(int[] OrigPRMs, int[] NewPRMs, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static int GetNumExtendedLeft(int[] OrigPRMs, int[] NewPRMs, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static int GetNumCorrect(int[] OraclePRMs, int[] NewPRMs, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String GetNumCorrectString(int[] OraclePRMs, int[] NewPRMs, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static int GetFullSequenceCorrectness(String Sequence, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static double AlignmentScoreSpecAlign(String Sequence, PRMSpectrum Spectrum, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String DetermineDigestTypeInspect(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String[] ConvertStringArrayList(ArrayList List)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String GetHashtableStringKeys(Hashtable Table, String Separator)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
