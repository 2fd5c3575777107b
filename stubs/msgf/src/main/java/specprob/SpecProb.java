package specprob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/*
 * A small stand-in for the MSGF spectral probability tool, written for this project.
 * java -jar MSGF.jar -inspect <results> -d <spectrumDir> -aaSet <file> -o <out> -e <0|1|2>
 * rescores every row of an Inspect results file against its MGF spectrum (the row's SpectrumFile, or
 * the file of that name in spectrumDir; scan = 0-based position in the file): the row's peptide
 * (residue masses from the aaSet file, signed mods after residues) gives singly charged b and y ions,
 * and SpecProb is the chance that a random peptide of that mass matches at least as many of them
 * (a binomial tail; a peak covers 2 * 0.5 Da of the mass range). Each peptide terminus that does not
 * fit the protease (-e 1 trypsin, 2 chymotrypsin, 0 none) makes it ten times less likely.
 * Writes the rows with a SpecProb column appended.
 */
public class SpecProb
{
	static double Proton = 1.00728;
	static double Water = 18.0106;
	static double IonTolerance = 0.5;
	static String[] CleaveAfter = {null, "KR", "FYW"};

	public static void main(String[] Args)
	{
		Hashtable Options = new Hashtable();
		for (int i = 0; i + 1 < Args.length; i += 2)
			Options.put(Args[i], Args[i + 1]);
		if (Args.length % 2 != 0 || !Options.containsKey("-inspect") || !Options.containsKey("-d") || !Options.containsKey("-aaSet") || !Options.containsKey("-o"))
			Fail("Usage: java -jar <this jar> -inspect <results> -d <spectrumDir> -aaSet <file> -o <out> -e <0|1|2>");
		int Protease = Integer.parseInt((String)Options.getOrDefault("-e", "0"));
		if (Protease < 0 || Protease > 2)
			Fail("-e must be 0 (none), 1 (trypsin) or 2 (chymotrypsin)");
		try {
			Rescore((String)Options.get("-inspect"), (String)Options.get("-d"), LoadAASet((String)Options.get("-aaSet")), (String)Options.get("-o"), Protease);
		} catch (IOException E) {
			Fail(E.getMessage());
		}
	}

	static void Fail(String Message)
	{
		System.err.println("SpecProb: " + Message);
		System.exit(1);
	}

	/* Residue letter -> mass, from "letter mass" lines */
	static Hashtable LoadAASet(String FileName) throws IOException
	{
		Hashtable Masses = new Hashtable();
		BufferedReader Reader = new BufferedReader(new FileReader(FileName));
		String Line;
		while ((Line = Reader.readLine()) != null) {
			String[] Bits = Line.trim().split("[\\s,]+");
			if (Bits.length >= 2 && Bits[0].length() == 1 && !Bits[0].equals("#"))
				Masses.put(Character.valueOf(Bits[0].charAt(0)), Double.valueOf(Bits[1]));
		}
		Reader.close();
		return Masses;
	}

	static void Rescore(String ResultsFile, String SpectrumDir, Hashtable AAMasses, String OutputFile, int Protease) throws IOException
	{
		Hashtable SpectrumFiles = new Hashtable();
		BufferedReader Reader = new BufferedReader(new FileReader(ResultsFile));
		BufferedWriter Writer = new BufferedWriter(new FileWriter(OutputFile));
		String Line;
		while ((Line = Reader.readLine()) != null) {
			if (Line.trim().length() == 0)
				continue;
			if (Line.startsWith("#")) {
				Writer.write(Line + "\tSpecProb\n");
				continue;
			}
			String[] Bits = Line.split("\t");
			File SpectrumFile = new File(Bits[0]);
			if (!SpectrumFile.exists())
				SpectrumFile = new File(SpectrumDir, SpectrumFile.getName());
			if (!SpectrumFiles.containsKey(SpectrumFile.getPath()))
				SpectrumFiles.put(SpectrumFile.getPath(), LoadSpectra(SpectrumFile));
			ArrayList Spectra = (ArrayList)SpectrumFiles.get(SpectrumFile.getPath());
			int Scan = Integer.parseInt(Bits[1]);
			if (Scan < 0 || Scan >= Spectra.size())
				throw new IOException("no scan " + Scan + " in " + SpectrumFile);
			double SpecProb = GetSpecProb((double[])Spectra.get(Scan), Bits[2], AAMasses, Protease);
			Writer.write(Line + "\t" + String.format("%.3e", SpecProb) + "\n");
		}
		Reader.close();
		Writer.close();
	}

	/* The sorted peak m/z values of every MGF spectrum, in file order */
	static ArrayList LoadSpectra(File SpectrumFile) throws IOException
	{
		ArrayList Spectra = new ArrayList();
		ArrayList Peaks = new ArrayList();
		BufferedReader Reader = new BufferedReader(new FileReader(SpectrumFile));
		String Line;
		while ((Line = Reader.readLine()) != null) {
			Line = Line.trim();
			if (Line.equals("BEGIN IONS"))
				Peaks = new ArrayList();
			else if (Line.equals("END IONS")) {
				double[] Masses = new double[Peaks.size()];
				for (int i = 0; i < Masses.length; i++)
					Masses[i] = ((Double)Peaks.get(i)).doubleValue();
				Arrays.sort(Masses);
				Spectra.add(Masses);
			}
			else if (Line.length() > 0 && (Character.isDigit(Line.charAt(0)) || Line.charAt(0) == '.'))
				Peaks.add(Double.valueOf(Line.split("\\s+")[0]));
		}
		Reader.close();
		return Spectra;
	}

	static double GetSpecProb(double[] Peaks, String Annotation, Hashtable AAMasses, int Protease) throws IOException
	{
		char Before = '-';
		char After = '-';
		String Peptide = Annotation;
		if (Annotation.length() > 4 && Annotation.charAt(1) == '.' && Annotation.charAt(Annotation.length() - 2) == '.') {
			Before = Annotation.charAt(0);
			After = Annotation.charAt(Annotation.length() - 1);
			Peptide = Annotation.substring(2, Annotation.length() - 2);
		}
		// Residue masses, each followed in the annotation by an optional signed mod mass
		ArrayList Residues = new ArrayList();
		String Letters = "";
		int Pos = 0;
		while (Pos < Peptide.length()) {
			Character Residue = Character.valueOf(Peptide.charAt(Pos++));
			if (!AAMasses.containsKey(Residue))
				throw new IOException("unknown residue " + Residue + " in " + Annotation);
			double Mass = ((Double)AAMasses.get(Residue)).doubleValue();
			int End = Pos;
			while (End < Peptide.length() && "+-.0123456789".indexOf(Peptide.charAt(End)) >= 0)
				End++;
			if (End > Pos)
				Mass += Double.parseDouble(Peptide.substring(Pos, End));
			Pos = End;
			Residues.add(Double.valueOf(Mass));
			Letters += Residue;
		}
		double Total = 0;
		for (int i = 0; i < Residues.size(); i++)
			Total += ((Double)Residues.get(i)).doubleValue();
		// Count the b and y ions of every cut that land on a peak
		int Ions = 2 * (Residues.size() - 1);
		int Matched = 0;
		double Prefix = 0;
		for (int i = 0; i < Residues.size() - 1; i++) {
			Prefix += ((Double)Residues.get(i)).doubleValue();
			if (HasPeak(Peaks, Prefix + Proton))
				Matched++;
			if (HasPeak(Peaks, Total - Prefix + Water + Proton))
				Matched++;
		}
		double Chance = Math.min(0.5, Peaks.length * 2 * IonTolerance / (Total + Water));
		double SpecProb = BinomialTail(Ions, Matched, Chance);
		if (Protease > 0) {
			String Sites = CleaveAfter[Protease];
			if (Before != '-' && Sites.indexOf(Before) < 0)
				SpecProb *= 10;
			if (After != '-' && Sites.indexOf(Letters.charAt(Letters.length() - 1)) < 0)
				SpecProb *= 10;
		}
		return Math.min(1.0, SpecProb);
	}

	static boolean HasPeak(double[] Peaks, double Mass)
	{
		int Index = Arrays.binarySearch(Peaks, Mass - IonTolerance);
		if (Index < 0)
			Index = -Index - 1;
		return Index < Peaks.length && Peaks[Index] <= Mass + IonTolerance;
	}

	/* P(X >= Matched) for X ~ Binomial(Ions, Chance) */
	static double BinomialTail(int Ions, int Matched, double Chance)
	{
		if (Matched == 0)
			return 1.0;
		double Sum = 0;
		for (int i = Matched; i <= Ions; i++) {
			double LogTerm = i * Math.log(Chance) + (Ions - i) * Math.log(1 - Chance);
			for (int j = 0; j < i; j++)
				LogTerm += Math.log(Ions - j) - Math.log(j + 1);
			Sum += Math.exp(LogTerm);
		}
		return Sum;
	}
}
