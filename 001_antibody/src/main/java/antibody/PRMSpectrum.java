package antibody;

import basicUtils.Utils;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One PRM spectrum: scaled prefix residue masses (ascending) and their scores.
 */
public class PRMSpectrum
{
	public int[] PRMs;
	public double[] PRMScores;
	public double MeanScore;
	public String FileName;
	public int ScanNumber;

	/* Reads every record of a PRM file, in file order.
	 * A record: ">> <fileIndex> <scan> <spectrumFile>", then "<mass> <score>" lines,
	 * ended by a blank line, the next ">>" or the end of the file. Lines starting with '#' are skipped.
	 */
	public static PRMSpectrum[] LoadAllPRMSpectrum(String FileName) throws Exception
	{
		ArrayList Spectra = new ArrayList();
		BufferedReader Reader = new BufferedReader(new FileReader(FileName));
		String Line;
		PRMSpectrum Curr = null;
		ArrayList Peaks = new ArrayList();
		while ((Line = Reader.readLine()) != null)
		{
			Line = Line.trim();
			if (Line.startsWith(">>"))
			{
				if (Curr != null)
					Curr.SetPeaks(Peaks);
				String[] Bits = Line.substring(2).trim().split("\\s+", 3);
				Curr = new PRMSpectrum();
				Curr.ScanNumber = Integer.parseInt(Bits[1]);
				Curr.FileName = Bits[2];
				Spectra.add(Curr);
				Peaks = new ArrayList();
			}
			else if (Line.length() == 0)
			{
				if (Curr != null)
					Curr.SetPeaks(Peaks);
				Curr = null;
			}
			else if (Curr != null && !Line.startsWith("#"))
			{
				String[] Bits = Line.split("\\s+");
				Peaks.add(new double[] {Double.parseDouble(Bits[0]), Double.parseDouble(Bits[1])});
			}
		}
		Reader.close();
		if (Curr != null)
			Curr.SetPeaks(Peaks);
		return (PRMSpectrum[]) Spectra.toArray(new PRMSpectrum[0]);
	}

	/* Fills PRMs (scaled, ascending), PRMScores and MeanScore from {mass, score} pairs */
	private void SetPeaks(ArrayList Peaks)
	{
		double[][] Pairs = (double[][]) Peaks.toArray(new double[0][]);
		Arrays.sort(Pairs, (A, B) -> Double.compare(A[0], B[0]));
		PRMs = new int[Pairs.length];
		PRMScores = new double[Pairs.length];
		double Total = 0;
		for (int i = 0; i < Pairs.length; i++)
		{
			PRMs[i] = (int) (Pairs[i][0] * 1000);
			PRMScores[i] = Pairs[i][1];
			Total += Pairs[i][1];
		}
		MeanScore = (Pairs.length == 0) ? 0 : Total / Pairs.length;
	}

	/* The spectrum key: base file name without extension, '_', scan number */
	String GetKey()
	{
		return Utils.GetBaseNameNoExtension(FileName) + "_" + ScanNumber;
	}
}
