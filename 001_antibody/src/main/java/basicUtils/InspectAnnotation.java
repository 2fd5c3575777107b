/*
 * Reads Inspect search results into annotation objects, either as an array in file order or keyed
 * by spectrum. ParseLine turns one tab-separated row into fields, and each row that fails is
 * reported and skipped. A file that cannot be read yields null from LoadInspectResultsFile, and an
 * empty table from the hash loader.
 */
package basicUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One row of an Inspect results file.
 */
public class InspectAnnotation
{
	public String SpectrumFile;
	public int ScanNumber;
	public int SpecFileOffset;
	public String Annotation;
	public String ProteinName;
	public int Charge;
	public double MQScore;
	public int Length;
	public int NTT;
	public double FDR;
	public double FScore;
	public double DeltaScore;
	public String OriginalLine;
	public boolean IsUnique = false;

	public InspectAnnotation()
	{
		
	}

	/* Parses one tab-separated result line; throws when it is ill-formed */
	static InspectAnnotation ParseLine(String Line) throws Exception
	{
		// The -1 limit keeps trailing empty columns, so a row with blank last fields still counts
		// all 20.
		String[] Elements = Line.split("\t", -1);
		if (Elements.length < 20)
			throw new Exception("only " + Elements.length + " columns");
		InspectAnnotation Ann = new InspectAnnotation();
		Ann.SpectrumFile = Elements[0];
		Ann.ScanNumber = ParseInt(Elements[1]);
		String Peptide = Elements[2].trim();
		// K.PEPM+16TIDE.R -> PEPMTIDE: the tester reads Annotation as the unmodified peptide
		if (Peptide.length() > 4 && Peptide.charAt(1) == '.' && Peptide.charAt(Peptide.length() - 2) == '.')
			Peptide = Peptide.substring(2, Peptide.length() - 2);
		Ann.Annotation = Utils.GetUnModded(Peptide);
		Ann.ProteinName = Elements[3];
		Ann.Charge = ParseInt(Elements[4]);
		Ann.MQScore = Double.parseDouble(Elements[5]);
		Ann.Length = ParseInt(Elements[6]);
		// Columns 7 to 11 and 16 to 18 are not read.
		Ann.NTT = ParseInt(Elements[12]);
		Ann.FDR = Double.parseDouble(Elements[13]);
		Ann.FScore = Double.parseDouble(Elements[14]);
		Ann.DeltaScore = Double.parseDouble(Elements[15]);
		Ann.SpecFileOffset = ParseInt(Elements[19]);
		Ann.OriginalLine = Line;
		return Ann;
	}

	/* An integer that may be written as a decimal ("12.0") */
	private static int ParseInt(String Value)
	{
		// Truncates toward zero: "12.0" gives 12 and "12.7" gives 12. A non-number throws, and the
		// whole row is skipped.
		return (int)Double.parseDouble(Value.trim());
	}

	public static InspectAnnotation[] LoadInspectResultsFile(String FileName)
	{
		ArrayList Annotations = new ArrayList();
		try
		{
			BufferedReader Reader = new BufferedReader(new FileReader(FileName));
			String Line;
			while ((Line = Reader.readLine()) != null)
			{
				if (Line.trim().length() == 0 || Line.charAt(0) == '#')
					continue;
				try
				{
					Annotations.add(ParseLine(Line));
				}
				catch (Exception E)
				{
					// A bad row costs only itself; parsing continues with the next line.
					System.err.println("ERROR: Skipping ill-formed result line (" + E.getMessage() + "): " + Line);
				}
			}
			Reader.close();
		}
		catch (Exception E)
		{
			System.err.println("ERROR: Cannot read " + FileName + ": " + E.getMessage());
			return null;
		}
		return (InspectAnnotation[])Annotations.toArray(new InspectAnnotation[0]);
	}

	/* Annotations keyed by spectrum file base name + "_" + scan; the first row of a key wins */
	public static Hashtable LoadInspectResultsFileToHash(String FileName)
	{
		Hashtable Ret = new Hashtable();
		InspectAnnotation[] Annotations = LoadInspectResultsFile(FileName);
		if (Annotations == null)
			return Ret;
		for (int i = 0; i < Annotations.length; i++)
		{
			// The key uses the spectrum file's base name without directory or extension, so the
			// same scan from files with one base name in different folders collides.
			String Key = Utils.GetBaseNameNoExtension(Annotations[i].SpectrumFile) + "_" + Annotations[i].ScanNumber;
			if (!Ret.containsKey(Key))
				Ret.put(Key, Annotations[i]);
		}
		return Ret;
	}
}
