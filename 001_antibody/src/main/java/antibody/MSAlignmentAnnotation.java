/*
 * Turns InsPecT result lines, which are tab-separated, into annotation objects. The constructor
 * reads one line, picking fields by the fixed column indexes in InspectColumns and filling the
 * inherited fields. LoadInspectResultsFile reads a whole file line by line and skips empty lines
 * and lines starting with '#'. It keeps each annotation whose Length is positive and returns them
 * as an array.
 */
package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/*
 * Used to parse and store Inspect Output
 */
public class MSAlignmentAnnotation extends InspectAnnotation {

	//Annotation with modifications stripped
	public String UnModdedAnn;
	
	/* Internal class for referencing each column in the InsPecT results file */
	public static class InspectColumns {
		/**
		 * Lines with fewer tab-separated fields than this are ignored. The known-mod columns 45 to
		 * 48 lie past this minimum, so the constructor checks the line length before reading them.
		 */
		public static int MinElements = 45;
		public static int DBPos = 1;
		public static int ModificationMass = 2;
		public static int ModifiedAA = 3;
		public static int ProteinName = 4;
		public static int ModifiedResidueNumber = 5;
		public static int Peptide = 6;
		public static int Charge = 7;
		public static int TrueProteinFlag = 8;
		public static int SisterAnnotationFlag = 9;
		public static int BestSpectrumPath = 10;
		public static int BestModlessSpectrumPath = 11;
		public static int BestModlessMQScore = 12;
		public static int BigDBAnnotation = 13;
		public static int BigDBMQScore = 14;
		public static int SpectrumCount = 15;
		public static int ModlessSpectrumCount = 16;
		public static int BestMQScore = 17;
		public static int BestDeltaScore = 18;
		public static int PeptideCount = 19;
		public static int ConsensusMQScore = 20;
		public static int Length = 21;
		public static int NTT = 27;
		public static int ModdedFraction = 28;
		public static int SpectraWithThisModType = 30;
		public static int SitesWithThisModType = 31;
		public static int LogSpectrumCount = 37;
		public static int LogSpectraThisModType = 39;
		public static int LogSitesThisModType = 40;
		public static int ConsensusDeltaBigDB = 41;
		/**
		 * The feature block runs from SpectrumCount (15) to ConsensusDeltaBigDB (41), so
		 * FeatureCount is 41 - 15 + 1 = 27.
		 */
		public static int FirstFeature = SpectrumCount;
		public static int LastFeature = ConsensusDeltaBigDB;
		public static int FeatureCount = LastFeature - FirstFeature + 1;
		public static int ModelScore = 42;
		public static int ModelPValue = 43;
		public static int SitePValue = 44;
		public static int KnownModType = 45;
		public static int KnownModAnnotation = 46;
		public static int KnownModScore = 47;
		public static int KnownModSitePValue = 48;
	}
	
	public MSAlignmentAnnotation(String FileLine) {
		super();
		boolean LocalDebug = false;
		
		if(FileLine.length() == 0 || FileLine.charAt(0) == '#') {System.out.println("AA");return;}
		
		/* Split into columns */
		String Elements[] = FileLine.split("\t",-1);
		if(Elements.length < InspectColumns.MinElements) {System.out.println("BBB"); return;}
		
		/* Get spectrum info from File Line */
		String BestSpectrum = Elements[InspectColumns.BestSpectrumPath];
		// The spectrum path is expected as file:scan:offset. For example, "a.mzXML:120:4567" gives
		// SpectrumFile "a.mzXML", ScanNumber 120 and SpecFileOffset 4567.
		String Bits[] = BestSpectrum.split(":");
		// Setting Length to -1 makes LoadInspectResultsFile drop this annotation.
		if(Bits.length < 3) {System.err.println("ERROR: Unacceptable spectrum info: "+BestSpectrum); Length=-1;return;}
		SpectrumFile = Bits[0];
		SpecFileOffset = Integer.parseInt(Bits[2]);
		ScanNumber = Integer.parseInt(Bits[1]);
		Annotation = Elements[InspectColumns.Peptide];
		// When the line has at least 47 fields, the known-mod annotation in column 46 replaces the
		// plain peptide column.
		if (Elements.length > InspectColumns.KnownModAnnotation)
		{
			Annotation = Elements[InspectColumns.KnownModAnnotation];
			if(LocalDebug)
			{
				System.out.println("KnownChemistry of " + Elements[InspectColumns.Peptide] + "->" + Elements[InspectColumns.KnownModAnnotation]);
				Utils.WaitForEnter();
			}
		}
		//Clean AA sequence
		Annotation = Annotation.substring(2,Annotation.length() - 2);
		// The line above trims two characters from each end, so "K.PEPTIDE.R" becomes "PEPTIDE"
		// before the modifications are removed here.
		UnModdedAnn = Utils.GetUnModded(Annotation);
		
		/* Get Protein Name */
		ProteinName = Elements[InspectColumns.ProteinName];
		if (ProteinName == null) {
			System.out.println("PROTEIN NAME IS NULL!!");
			System.out.println(FileLine);
			Utils.WaitForEnter();
		}
		
		/* Get charge */
		Charge = Integer.parseInt(Elements[InspectColumns.Charge]);
		
		/* Get best MQScore */
		MQScore = Double.parseDouble(Elements[InspectColumns.BestMQScore]);
		
		/* Get length */
		try {
			// An integer is tried first, then a decimal that is truncated, so "12.0" gives 12.
			Length = Integer.parseInt(Elements[InspectColumns.Length]);
		} catch (NumberFormatException e) {
			try {
				Length = (int) Double.parseDouble(Elements[InspectColumns.Length]);
			}catch(Exception E) {
				System.err.println("ERROR: Unable to parse length from "+Elements[InspectColumns.Length]);
				return;
			}
		}
		
		/* Get NTT */
		try {
			NTT = Integer.parseInt(Elements[InspectColumns.NTT]);
		} catch (NumberFormatException e) {
			try {
				NTT = (int) Double.parseDouble(Elements[InspectColumns.NTT]);
			}catch(Exception E) {
				System.err.println("ERROR: Unable to parse NTT from "+Elements[InspectColumns.NTT]);
				// A failed NTT parse sets Length to -1, so the loader discards the annotation.
				Length=-1;
				return;
			}
		}		
		
		//get p-value, F-score
		FDR = Double.parseDouble(Elements[InspectColumns.ModelPValue]);
		// FScore comes from column 42 and is replaced by the known-mod score in column 47 when the
		// line has at least 48 fields. FDR is filled from the ModelPValue column.
		FScore = Double.parseDouble(Elements[InspectColumns.ModelScore]);

		if (Elements.length > InspectColumns.KnownModScore)
		{
			FScore = Double.parseDouble(Elements[InspectColumns.KnownModScore]);
		}
		
		/* Get delta score */
		DeltaScore = Double.parseDouble(Elements[InspectColumns.BestDeltaScore]);
		
		/* Get spectrum info from modless File Line */
		String ModlessSpectrum = Elements[InspectColumns.BestModlessSpectrumPath];
		Bits = ModlessSpectrum.split(":");
		// The raw line is kept unchanged, even with the known-mod substitutions applied to the
		// parsed fields.
		OriginalLine = FileLine;
	}
	
	/* Loads in the entire Results file into a InspectAnnotation Array.
	 * Assumes that the results file is complete and properly formatted. */
	public static InspectAnnotation[] LoadInspectResultsFile(String File)
	{
		/* Open the File */
		BufferedReader Reader;
		String Line;
		try {
			// If the file fails to open, the method returns null instead of an empty array, so
			// callers must check for null.
			Reader = new BufferedReader(new FileReader(File));
			Line = Reader.readLine();
		}catch(Exception E) {
			System.err.println(E.getMessage());
			return null;
		}
		
		/* Cycle through lines, adding annotations to ArrayList */
		ArrayList Annotations = new ArrayList();
		// The reader is closed only once readLine returns null, which ends the loop.
		while(Line != null) {
			if(Line.length() > 0 && Line.charAt(0) != '#')
			{
			MSAlignmentAnnotation NewAnnotation = new MSAlignmentAnnotation(Line);
			// The filter keeps an annotation only if its Length is positive.
			if(NewAnnotation.Length > 0)
				Annotations.add(NewAnnotation);
			}
			
			 try{
				  Line = Reader.readLine();
				  if (Line == null) Reader.close();
			 }catch(Exception E) {
				  // A read error partway through the file returns null, and every annotation
				  // gathered so far is lost.
				  System.err.println(E.getMessage());
				  return null;
			 }
		}
		
		/* Create the InspectAnnotation Array */
		InspectAnnotation Ret[] = new InspectAnnotation[Annotations.size()];
		for(int i=0; i<Annotations.size();i++)
			 Ret[i] = (InspectAnnotation)Annotations.get(i); 
		
		return Ret;
	}
		
}
