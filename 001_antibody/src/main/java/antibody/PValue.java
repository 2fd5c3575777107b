/*
 * Keeps the best-scoring row for each key made of the first two columns of a tab-separated Inspect
 * file, ranks those rows best first, and writes the header lines plus the target rows met before
 * the decoy-to-target ratio first exceeds the cutoff.
 */
package antibody;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Decoy-based cut of Inspect results: the best row per spectrum, ranked best first, targets kept
 * while the decoy/target ratio stays within the cutoff.
 */
public class PValue
{
	/* Score of a row, larger is better (ScoreMode 0: SpecProb, smaller better; 1: MQScore) */
	private static double Score(String[] Bits, int ScoreMode)
	{
		// Mode 0 negates column 22 so that a smaller SpecProb ranks higher; any other mode reads
		// column 5 as it is.
		if (ScoreMode == 0) return -Double.parseDouble(Bits[22]);
		return Double.parseDouble(Bits[5]);
	}

	public static void PerformPValueCutoffWithDecoys(String RawFile, String OutputFile, double PValueCutoff, int ScoreMode)
	{
		String Header = "";
		Hashtable Best = new Hashtable();
		ArrayList Rows = new ArrayList();
		try {
			BufferedReader Reader = new BufferedReader(new FileReader(RawFile));
			String Line;
			while ((Line = Reader.readLine()) != null) {
				if (Line.trim().length() == 0) continue;
				if (Line.charAt(0) == '#') {
					Header += Line + "\n";
					continue;
				}
				String[] Bits = Line.split("\t", -1);
				String Key = Bits[0] + "\t" + Bits[1];
				String[] Old = (String[])Best.get(Key);
				// Rows holds each key once, in first-seen order; a later row with an equal score
				// does not replace the stored one.
				if (Old == null) Rows.add(Key);
				if (Old == null || Score(Bits, ScoreMode) > Score(Old, ScoreMode))
					Best.put(Key, Bits);
			}
			Reader.close();
		} catch (Exception E) {
			System.err.println("ERROR: Unable to read " + RawFile + ": " + E.getMessage());
			return;
		}

		final int Mode = ScoreMode;
		ArrayList Ranked = new ArrayList();
		for (int i = 0; i < Rows.size(); i++)
			Ranked.add(Best.get(Rows.get(i)));
		Collections.sort(Ranked, new Comparator() {
			public int compare(Object A, Object B) {
				return Double.compare(Score((String[])B, Mode), Score((String[])A, Mode));
			}
		});

		try {
			BufferedWriter Writer = new BufferedWriter(new FileWriter(OutputFile));
			Writer.write(Header);
			int Decoys = 0;
			int Targets = 0;
			for (int i = 0; i < Ranked.size(); i++) {
				String[] Bits = (String[])Ranked.get(i);
				boolean Decoy = Bits[3].startsWith("XXX");
				if (Decoy) Decoys++;
				else Targets++;
				// Only a decoy raises the ratio, so only a decoy ends the loop; a decoy ranked
				// first gives 1/0, which is infinity, and ends it at once. With cutoff 0.05, 20
				// targets and 1 decoy give 0.05 and go on; a second decoy gives 0.1 and stops.
				if ((double)Decoys / Targets > PValueCutoff) break;
				if (!Decoy) Writer.write(String.join("\t", Bits) + "\n");
			}
			Writer.close();
		} catch (Exception E) {
			System.err.println("ERROR: Unable to write " + OutputFile + ": " + E.getMessage());
		}
	}
}
