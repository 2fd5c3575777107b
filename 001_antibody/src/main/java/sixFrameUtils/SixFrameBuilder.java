package sixFrameUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Translates a DNA FASTA file in all six frames and writes the stretches between stop codons.
 */
public class SixFrameBuilder
{
	private static final int MIN_LENGTH = 10;
	private static final String BASES = "TCAG";
	// Standard genetic code, codon index 16*first + 4*second + third over T C A G
	private static final String CODE = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";

	/* Writes a FASTA record per stretch of at least 10 residues (pieces of at most MaxLength) */
	public static boolean BuildSixFrameChromosome(String GenomeFile, String OutputFile, int MaxLength)
	{
		try
		{
			BufferedReader Reader = new BufferedReader(new FileReader(GenomeFile));
			Writer Out = new FileWriter(OutputFile);
			String Name = null;
			StringBuilder DNA = new StringBuilder();
			String Line;
			while ((Line = Reader.readLine()) != null)
			{
				Line = Line.trim();
				if (Line.startsWith(">"))
				{
					if (Name != null)
						WriteRecord(Name, DNA.toString(), MaxLength, Out);
					String[] Parts = Line.substring(1).trim().split("\\s+");
					Name = Parts[0];
					DNA.setLength(0);
				}
				else if (Name != null)
					DNA.append(Line.toUpperCase());
			}
			if (Name != null)
				WriteRecord(Name, DNA.toString(), MaxLength, Out);
			Reader.close();
			Out.close();
		}
		catch (IOException E)
		{
			System.err.println("ERROR: Six frame translation of " + GenomeFile + " failed: " + E.getMessage());
			return false;
		}
		return true;
	}

	/* Translates the three frames of each strand of one chromosome */
	private static void WriteRecord(String Name, String DNA, int MaxLength, Writer Out) throws IOException
	{
		String Reverse = ReverseComplement(DNA);
		for (int Frame = 0; Frame < 3; Frame++)
		{
			WriteStretches(Name + "_+" + (Frame + 1), Translate(DNA, Frame), Frame, DNA.length(), false, MaxLength, Out);
			WriteStretches(Name + "_-" + (Frame + 1), Translate(Reverse, Frame), Frame, DNA.length(), true, MaxLength, Out);
		}
	}

	/*
	 * Cuts the translation at stop codons. A record is named <chrom>_<strand><frame>_<ntStart>, ntStart being the
	 * 1-based forward-strand position of the stretch's first nucleotide (its highest position on the minus strand).
	 */
	private static void WriteStretches(String Prefix, String Protein, int Frame, int DNALength, boolean Reverse, int MaxLength, Writer Out) throws IOException
	{
		int Start = 0;
		for (int i = 0; i <= Protein.length(); i++)
		{
			if (i < Protein.length() && Protein.charAt(i) != '*')
				continue;
			if (i - Start >= MIN_LENGTH)
			{
				for (int p = Start; p < i; p += MaxLength)
				{
					int NTOffset = Frame + 3 * p;
					int NTStart = Reverse ? DNALength - NTOffset : NTOffset + 1;
					Out.write(">" + Prefix + "_" + NTStart + "\n" + Protein.substring(p, Math.min(i, p + MaxLength)) + "\n");
				}
			}
			Start = i + 1;
		}
	}

	private static String Translate(String DNA, int Frame)
	{
		StringBuilder Protein = new StringBuilder();
		for (int i = Frame; i + 3 <= DNA.length(); i += 3)
		{
			int A = BASES.indexOf(DNA.charAt(i));
			int B = BASES.indexOf(DNA.charAt(i + 1));
			int C = BASES.indexOf(DNA.charAt(i + 2));
			if (A < 0 || B < 0 || C < 0)
				Protein.append('X');
			else
				Protein.append(CODE.charAt(16 * A + 4 * B + C));
		}
		return Protein.toString();
	}

	private static String ReverseComplement(String DNA)
	{
		StringBuilder Ret = new StringBuilder();
		for (int i = DNA.length() - 1; i >= 0; i--)
		{
			char C = DNA.charAt(i);
			int Index = "ACGT".indexOf(C);
			Ret.append(Index < 0 ? 'N' : "TGCA".charAt(Index));
		}
		return Ret.toString();
	}
}
