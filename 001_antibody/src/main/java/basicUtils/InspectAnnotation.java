package basicUtils;

import java.util.Hashtable;

/**
 * SKELETON: signatures only, to be written.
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

	public static InspectAnnotation[] LoadInspectResultsFile(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static Hashtable LoadInspectResultsFileToHash(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
