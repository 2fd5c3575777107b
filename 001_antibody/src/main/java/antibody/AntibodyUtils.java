package antibody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import basicUtils.Utils;

/**
 * Tuning values, residue masses and sequence/PRM helpers shared by the testers.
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

	// Monoisotopic residue masses, index letter-'A'; 0 for B J O U X Z
	public static double[] AAMasses = {
		71.03711, 0, 103.00919, 115.02694, 129.04259, 147.06841, 57.02146, 137.05891, 113.08406, 0,
		128.09496, 113.08406, 131.04049, 114.04293, 0, 97.05276, 128.05858, 156.10111, 87.03203, 101.04768,
		0, 99.06841, 186.07931, 0, 163.06333, 0};
	public static int[] AAMassesScaled = new int[26];

	static
	{
		for (int i = 0; i < AAMasses.length; i++)
			AAMassesScaled[i] = (int)(AAMasses[i] * 1000);
	}

	// The aBTLA heavy chain the testers use as the oracle
	public static final String ABTLA_SEQUENCE = "QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK";

	/* Cumulative scaled prefix masses: n+1 values from 0 to the full mass */
	public static int[] GetSeqPRMScaled(String Sequence)
	{
		String[] Tokens = SplitStringtoAA(Sequence);
		int[] PRMs = new int[Tokens.length + 1];
		for (int i = 0; i < Tokens.length; i++)
			PRMs[i + 1] = PRMs[i] + GetTokenMassScaled(Tokens[i]);
		return PRMs;
	}

	/* Scaled mass of one token: residue + (int)(mod*1000), or a rounded [mass] gap */
	private static int GetTokenMassScaled(String Token)
	{
		if (Token.charAt(0) == '[')
			return (int)Math.round(Double.parseDouble(Token.substring(1, Token.length() - 1)) * 1000);
		return AAMassesScaled[Token.charAt(0) - 'A'] + (int)(GetTokenModMass(Token) * 1000);
	}

	/* Sum of the signed modification masses written after the residue letter */
	public static double GetTokenModMass(String Token)
	{
		double Mod = 0;
		String[] Mods = Token.substring(1).split("(?=[+-])");
		for (int i = 0; i < Mods.length; i++)
		{
			if (Mods[i].length() > 0)
				Mod += Double.parseDouble(Mods[i]);
		}
		return Mod;
	}

	public static boolean EquivalentScaled(int MassA, int MassB, double Tolerance)
	{
		return Math.abs(MassA - MassB) <= Tolerance * 1000;
	}

	/* One token per residue (letter plus any signed mods) or [mass] gap; other characters are skipped */
	public static String[] SplitStringtoAA(String Sequence)
	{
		ArrayList Tokens = new ArrayList();
		int i = 0;
		while (i < Sequence.length())
		{
			char C = Sequence.charAt(i);
			if (C == '[')
			{
				int End = Sequence.indexOf(']', i);
				if (End < 0)
					End = Sequence.length() - 1;
				Tokens.add(Sequence.substring(i, End + 1));
				i = End + 1;
			}
			else if (C >= 'A' && C <= 'Z')
			{
				int End = i + 1;
				while (End + 1 < Sequence.length() && (Sequence.charAt(End) == '+' || Sequence.charAt(End) == '-')
						&& IsNumberChar(Sequence.charAt(End + 1)))
				{
					End++;
					while (End < Sequence.length() && IsNumberChar(Sequence.charAt(End)))
						End++;
				}
				Tokens.add(Sequence.substring(i, End));
				i = End;
			}
			else
				i++;
		}
		return ConvertStringArrayList(Tokens);
	}

	private static boolean IsNumberChar(char C)
	{
		return (C >= '0' && C <= '9') || C == '.';
	}

	/* Join SeqA and SeqB over the longest overlap whose relative PRMs agree, else concatenate */
	public static String MergeSequences(String SeqA, String SeqB, double Tolerance)
	{
		String[] TokensA = SplitStringtoAA(SeqA);
		String[] TokensB = SplitStringtoAA(SeqB);
		int[] PRMsA = GetSeqPRMScaled(SeqA);
		int[] PRMsB = GetSeqPRMScaled(SeqB);
		for (int K = Math.min(TokensA.length, TokensB.length); K >= 1; K--)
		{
			int Start = TokensA.length - K;
			boolean Consistent = true;
			for (int j = 1; j <= K && Consistent; j++)
				Consistent = EquivalentScaled(PRMsA[Start + j] - PRMsA[Start], PRMsB[j], Tolerance);
			if (Consistent)
			{
				String Merged = SeqA;
				for (int j = K; j < TokensB.length; j++)
					Merged += TokensB[j];
				return Merged;
			}
		}
		return SeqA + SeqB;
	}

	/* 0 when both sequences have the same PRMs within Tolerance */
	public static int CompareToPRMs(String SeqA, String SeqB, double Tolerance)
	{
		int[] PRMsA = GetSeqPRMScaled(SeqA);
		int[] PRMsB = GetSeqPRMScaled(SeqB);
		if (PRMsA.length != PRMsB.length)
			return PRMsA.length - PRMsB.length;
		for (int i = 0; i < PRMsA.length; i++)
		{
			if (!EquivalentScaled(PRMsA[i], PRMsB[i], Tolerance))
				return (PRMsA[i] < PRMsB[i]) ? -1 : 1;
		}
		return 0;
	}

	/* New PRMs beyond the last original PRM */
	public static int GetNumExtended(int[] OrigPRMs, int[] NewPRMs, double Tolerance)
	{
		int Count = 0;
		for (int i = 0; i < NewPRMs.length; i++)
		{
			if (NewPRMs[i] > OrigPRMs[OrigPRMs.length - 1] + Tolerance * 1000)
				Count++;
		}
		return Count;
	}

	/* New PRMs before the first original PRM */
	public static int GetNumExtendedLeft(int[] OrigPRMs, int[] NewPRMs, double Tolerance)
	{
		int Count = 0;
		for (int i = 0; i < NewPRMs.length; i++)
		{
			if (NewPRMs[i] < OrigPRMs[0] - Tolerance * 1000)
				Count++;
		}
		return Count;
	}

	public static int GetNumCorrect(int[] OraclePRMs, int[] NewPRMs, double Tolerance)
	{
		String Bits = GetNumCorrectString(OraclePRMs, NewPRMs, Tolerance);
		return Bits.replace("0", "").length();
	}

	/* '1' for each oracle PRM that has an equivalent new PRM, else '0' */
	public static String GetNumCorrectString(int[] OraclePRMs, int[] NewPRMs, double Tolerance)
	{
		int[] Sorted = NewPRMs.clone();
		Arrays.sort(Sorted);
		String Bits = "";
		for (int i = 0; i < OraclePRMs.length; i++)
			Bits += HasEquivalent(Sorted, OraclePRMs[i], Tolerance) ? "1" : "0";
		return Bits;
	}

	/* True when the sorted array holds a value within Tolerance of Mass */
	static boolean HasEquivalent(int[] Sorted, int Mass, double Tolerance)
	{
		int Index = Arrays.binarySearch(Sorted, Mass);
		if (Index >= 0)
			return true;
		Index = -Index - 1;
		return (Index < Sorted.length && EquivalentScaled(Sorted[Index], Mass, Tolerance))
				|| (Index > 0 && EquivalentScaled(Sorted[Index - 1], Mass, Tolerance));
	}

	/* Sum over '-'-separated pieces of the residue PRMs agreeing with aBTLA at the piece's best placement */
	public static int GetFullSequenceCorrectness(String Sequence, double Tolerance)
	{
		int[] OraclePRMs = GetSeqPRMScaled(ABTLA_SEQUENCE);
		int Total = 0;
		// a '-' not followed by a number separates pieces
		String[] Pieces = Sequence.split("-(?![0-9.])");
		for (int p = 0; p < Pieces.length; p++)
		{
			if (SplitStringtoAA(Pieces[p]).length == 0)
				continue;
			int[] PiecePRMs = GetSeqPRMScaled(Pieces[p]);
			int Best = 0;
			for (int o = 0; o < OraclePRMs.length; o++)
			{
				int Count = 0;
				// the piece's first PRM, 0, is no residue and is not counted
				for (int i = 1; i < PiecePRMs.length; i++)
				{
					if (HasEquivalent(OraclePRMs, PiecePRMs[i] + OraclePRMs[o], Tolerance))
						Count++;
				}
				Best = Math.max(Best, Count);
			}
			Total += Best;
		}
		return Total;
	}

	/* Best summed score of spectrum peaks matching the shifted sequence PRMs, over all shifts */
	public static double AlignmentScoreSpecAlign(String Sequence, PRMSpectrum Spectrum, double Tolerance)
	{
		int[] SeqPRMs = GetSeqPRMScaled(Sequence);
		Arrays.sort(SeqPRMs);
		Hashtable Tried = new Hashtable();
		double Best = 0;
		for (int i = 0; i < Spectrum.PRMs.length; i++)
		{
			for (int j = 0; j < SeqPRMs.length; j++)
			{
				Integer Shift = Integer.valueOf(Spectrum.PRMs[i] - SeqPRMs[j]);
				if (Tried.containsKey(Shift))
					continue;
				Tried.put(Shift, Shift);
				double Score = 0;
				for (int k = 0; k < Spectrum.PRMs.length; k++)
				{
					if (HasEquivalent(SeqPRMs, Spectrum.PRMs[k] - Shift.intValue(), Tolerance))
						Score += Spectrum.PRMScores[k];
				}
				Best = Math.max(Best, Score);
			}
		}
		return Best;
	}

	public static String DetermineDigestTypeInspect(String FileName)
	{
		String Name = Utils.GetBaseName(FileName).toLowerCase();
		if (Name.contains("chymo"))
			return "Chymotrypsin";
		if (Name.contains("try"))
			return "Trypsin";
		return "None";
	}

	public static String[] ConvertStringArrayList(ArrayList List)
	{
		return Utils.ConvertArraylistToStringArray(List);
	}

	/* The keys of Table, sorted and joined by Separator */
	public static String GetHashtableStringKeys(Hashtable Table, String Separator)
	{
		ArrayList Keys = new ArrayList();
		for (Object Key : Table.keySet())
			Keys.add(Key.toString());
		String[] Sorted = ConvertStringArrayList(Keys);
		Arrays.sort(Sorted);
		return String.join(Separator, Sorted);
	}
}
