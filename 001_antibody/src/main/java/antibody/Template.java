/*
 * Holds one protein template, the seeds built from peptides placed on it, and the links that join
 * templates into paths. Templates come from a tab-separated constraints file, or from a trie
 * database where CreateTemplatesFromDB reads class and path out of each name. CreateAnchors places
 * a batch of annotations and AddAnchor places one at a time. Both keep Anchors ordered by template
 * start, fold overlapping peptides into one seed, and call Seed.ReconcileSequence on each seed
 * they touch. ChooseBestTemplateSetMultiPath then ranks templates by distinct peptides, respects
 * forbidden pairs and links each kept path through NextInList.
 */
package antibody;

import basicUtils.InspectAnnotation;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import trieUtils.TrieDB;

/**
 * A protein template. Templates of one path (e.g. a database root) are ordered by class
 * (e.g. variable region 1, constant region 2) and linked through NextInList; the peptides
 * placed on a template form its seeds (Anchors, linked through Seed.NextSeed).
 */
public class Template
{
	public int ProteinID;
	public String TemplateName;
	public String Sequence;
	/**
	 * Set only by ChooseBestTemplateSetMultiPath, to the next accepted template of the same path
	 * in ascending ClassNum; null at the end of a path.
	 */
	public Template NextInList = null;
	/**
	 * Head of this template's seeds, kept in ascending TemplateStart order with no two seeds
	 * overlapping; AddAnchor relies on this order to stop early.
	 */
	public Seed Anchors = null;
	public String Path;
	public int ClassNum;

	// Templates that share too many peptides with this one to be chosen with it
	private ArrayList Forbidden = new ArrayList();

	/* Places one more annotation: joins it to the seed(s) it overlaps, else starts a new seed in order */
	public void AddAnchor(InspectAnnotation Annotation)
	{
		String Peptide = Seed.PeptideOf(Annotation);
		// indexOf finds only the first occurrence, so a peptide that occurs twice is always placed
		// at its leftmost copy; a peptide that is not on the template is ignored.
		int Start = Sequence.indexOf(Peptide);
		if (Start < 0) return;
		int End = Start + Peptide.length();
		Seed Prev = null;
		Seed Joined = null;
		for (Seed Curr = Anchors; Curr != null; Curr = Curr.NextSeed) {
			// Seeds are sorted by start, so once one starts at or after the peptide's end, no
			// later seed can overlap it. A seed that starts exactly at End only touches the
			// peptide and is not joined.
			if (Curr.TemplateStart >= End) break;
			// This seed lies wholly to the left; the last such seed becomes the insertion point if
			// no seed overlaps.
			if (Curr.TemplateStart + Curr.AnchoredSeedSequence.length() <= Start) {
				Prev = Curr;
				continue;
			}
			// Overlapping seeds are consecutive; a peptide bridging two joins them
			if (Joined == null) Joined = Curr;
			else {
				// Curr is folded into the first overlapping seed and unlinked. The loop still
				// moves on through Curr.NextSeed, which is unchanged. Example: seeds [0,10) and
				// [15,25) with a peptide at [8,18) become one seed carrying both sets of
				// annotations.
				Joined.SupportingSpectra.addAll(Curr.SupportingSpectra);
				Joined.NextSeed = Curr.NextSeed;
			}
		}
		// No seed overlapped, so a new one is linked in after Prev, or at the head, which keeps
		// the start order.
		if (Joined == null) {
			Joined = new Seed();
			Joined.OnTemplate = this;
			if (Prev == null) {
				Joined.NextSeed = Anchors;
				Anchors = Joined;
			} else {
				Joined.NextSeed = Prev.NextSeed;
				Prev.NextSeed = Joined;
			}
		}
		Joined.SupportingSpectra.add(Annotation);
		// Rebuilds the joined seed's stretch, PRMs and per-PRM key lists from all of its
		// annotations, including any absorbed from merged seeds.
		Joined.ReconcileSequence();
	}

	public void AddForbiddenEdge(Template Other)
	{
		// Records the pair in both directions and skips duplicates, so either template's list is
		// enough to check the pair.
		if (!Forbidden.contains(Other)) Forbidden.add(Other);
		if (!Other.Forbidden.contains(this)) Other.Forbidden.add(this);
	}

	/* Places the annotations' peptides on the sequence; each run of overlapping peptides is a seed */
	public void CreateAnchors(ArrayList Annotations, TrieDB Database, boolean DebugFlag)
	{
		ArrayList Placed = new ArrayList();
		for (int i = 0; i < Annotations.size(); i++) {
			InspectAnnotation Ann = (InspectAnnotation)Annotations.get(i);
			String Peptide = Seed.PeptideOf(Ann);
			int Start = Sequence.indexOf(Peptide);
			if (DebugFlag) System.out.println("  " + Peptide + " at " + Start + " on " + TemplateName);
			// Each entry is {start, end, annotation}; peptides not found on the sequence are
			// dropped here.
			if (Start >= 0) Placed.add(new Object[] {new Integer(Start), new Integer(Start + Peptide.length()), Ann});
		}
		// Sorted by start position only; Collections.sort is stable, so placements that start
		// together keep their input order.
		Collections.sort(Placed, new Comparator() {
			public int compare(Object A, Object B) {
				return ((Integer)((Object[])A)[0]).compareTo((Integer)((Object[])B)[0]);
			}
		});

		// Discards any earlier seeds; the new list is built from these annotations alone.
		Anchors = null;
		Seed Last = null;
		int RunEnd = -1;
		for (int i = 0; i < Placed.size(); i++) {
			Object[] Place = (Object[])Placed.get(i);
			int Start = ((Integer)Place[0]).intValue();
			int End = ((Integer)Place[1]).intValue();
			// A new seed starts when a placement begins at or past the furthest end seen so far.
			// Example: [0,10), [3,5) and [8,12) form one seed, because RunEnd stays 10 after the
			// short peptide. [12,15) then starts a new seed, so adjacent peptides are not joined.
			if (Last == null || Start >= RunEnd) {
				// Each finished run is reconciled before the next begins, and the last run is
				// reconciled after the loop.
				if (Last != null) Last.ReconcileSequence();
				Seed NewSeed = new Seed();
				NewSeed.OnTemplate = this;
				if (Last == null) Anchors = NewSeed;
				else Last.NextSeed = NewSeed;
				Last = NewSeed;
			}
			Last.SupportingSpectra.add(Place[2]);
			RunEnd = Math.max(RunEnd, End);
		}
		if (Last != null) Last.ReconcileSequence();
	}

	/* Distinct peptides placed on this template */
	private Hashtable GetPeptides()
	{
		// Using the peptides as keys removes repeats, so size() counts distinct peptides, not
		// annotations.
		Hashtable Peptides = new Hashtable();
		for (Seed Curr = Anchors; Curr != null; Curr = Curr.NextSeed)
			for (int i = 0; i < Curr.SupportingSpectra.size(); i++)
				Peptides.put(Seed.PeptideOf((InspectAnnotation)Curr.SupportingSpectra.get(i)), Boolean.TRUE);
		return Peptides;
	}

	public void DebugPrint()
	{
		System.out.println("Template " + TemplateName + " [" + ProteinID + "] path " + Path + " class " + ClassNum + ", " + GetPeptides().size() + " peptides");
		for (Seed Curr = Anchors; Curr != null; Curr = Curr.NextSeed)
			Curr.DebugPrint();
	}

	public static Template[] LoadAllTemplateConstraints(String FileName)
	{
		ArrayList Templates = new ArrayList();
		try {
			BufferedReader Reader = new BufferedReader(new FileReader(FileName));
			String Line;
			while ((Line = Reader.readLine()) != null) {
				// Skips blank and '#' lines, which include the header that WriteConstraintsToFile
				// writes.
				if (Line.trim().length() == 0 || Line.charAt(0) == '#') continue;
				// Expects at least five tab-separated columns: id, path, class, name and sequence.
				// A short line or a non-integer id or class throws, and the whole load then
				// returns null.
				String[] Bits = Line.split("\t");
				Template T = new Template();
				T.ProteinID = Integer.parseInt(Bits[0]);
				T.Path = Bits[1];
				T.ClassNum = Integer.parseInt(Bits[2]);
				T.TemplateName = Bits[3];
				T.Sequence = Bits[4];
				Templates.add(T);
			}
			Reader.close();
		} catch (Exception E) {
			System.err.println("ERROR: Unable to load template constraints from " + FileName + ": " + E.getMessage());
			return null;
		}
		return (Template[])Templates.toArray(new Template[0]);
	}

	public static boolean WriteConstraintsToFile(Template[] Templates, String FileName)
	{
		try {
			BufferedWriter Writer = new BufferedWriter(new FileWriter(FileName));
			// The header starts with '#', so LoadAllTemplateConstraints skips it when it reads the
			// file back. Seeds and forbidden links are not written.
			Writer.write("#ProteinID\tPath\tClass\tTemplateName\tSequence\n");
			for (int i = 0; i < Templates.length; i++)
				Writer.write(Templates[i].ProteinID + "\t" + Templates[i].Path + "\t" + Templates[i].ClassNum + "\t" + Templates[i].TemplateName + "\t" + Templates[i].Sequence + "\n");
			Writer.close();
		} catch (Exception E) {
			System.err.println("ERROR: Unable to write template constraints to " + FileName + ": " + E.getMessage());
			return false;
		}
		return true;
	}

	/* One template per protein of a trie database (X.trie and X.index): id, name and sequence;
	 * null when it holds none */
	static Template[] ReadTrie(String TrieFile)
	{
		TrieDB Database = new TrieDB(TrieFile);
		if (Database.GetNumProteins() == 0)
			return null;
		Template[] Templates = new Template[Database.GetNumProteins()];
		for (int i = 0; i < Templates.length; i++) {
			Templates[i] = new Template();
			// ProteinID is the protein's index in the database.
			Templates[i].ProteinID = i;
			Templates[i].TemplateName = Database.getProteinName(i);
			Templates[i].Sequence = Database.GetProteinSequence(i);
		}
		return Templates;
	}

	/* Templates of a combined database, whose names are <piece>.<root>.<header>: class = piece, path = root */
	public static Template[] CreateTemplatesFromDB(String TrieFile)
	{
		Template[] Templates = ReadTrie(TrieFile);
		if (Templates == null) return null;
		for (int i = 0; i < Templates.length; i++) {
			// The split limit of 3 keeps any further dots inside the header. Example: "2.root.x.y"
			// gives class 2 and path "root". Names without a numeric first piece keep class 1 and
			// use the whole name as their own path.
			String[] Bits = Templates[i].TemplateName.split("\\.", 3);
			Templates[i].Path = Templates[i].TemplateName;
			Templates[i].ClassNum = 1;
			if (Bits.length == 3 && Bits[0].matches("[0-9]+")) {
				Templates[i].ClassNum = Integer.parseInt(Bits[0]);
				Templates[i].Path = Bits[1];
			}
		}
		return Templates;
	}

	/* Picks, best supported first, one template per (path, class) slot that no chosen template forbids,
	 * links each path's templates in class order and drops paths with too few peptides */
	public static Template[] ChooseBestTemplateSetMultiPath(Template[] Templates, int MinPeptidesPerPath)
	{
		final Hashtable Support = new Hashtable();
		ArrayList Candidates = new ArrayList();
		// Templates with no placed peptides are never candidates.
		for (int i = 0; i < Templates.length; i++) {
			int Count = Templates[i].GetPeptides().size();
			if (Count == 0) continue;
			Support.put(Templates[i], new Integer(Count));
			Candidates.add(Templates[i]);
		}
		Collections.sort(Candidates, new Comparator() {
			public int compare(Object A, Object B) {
				// Orders by descending distinct-peptide count, and breaks ties by ascending
				// ProteinID, so the choice does not depend on input order.
				int Diff = ((Integer)Support.get(B)).intValue() - ((Integer)Support.get(A)).intValue();
				if (Diff != 0) return Diff;
				return ((Template)A).ProteinID - ((Template)B).ProteinID;
			}
		});

		Hashtable Slots = new Hashtable();
		ArrayList Accepted = new ArrayList();
		ArrayList PathNames = new ArrayList();
		Hashtable Paths = new Hashtable();
		for (int i = 0; i < Candidates.size(); i++) {
			Template T = (Template)Candidates.get(i);
			String Slot = T.Path + "\t" + T.ClassNum;
			// A better-supported template already holds this path and class slot.
			if (Slots.containsKey(Slot)) continue;
			boolean Allowed = true;
			// Rejects the candidate if it and any template accepted so far forbid each other; both
			// lists are checked.
			for (int j = 0; j < Accepted.size() && Allowed; j++) {
				Template Other = (Template)Accepted.get(j);
				Allowed = !Other.Forbidden.contains(T) && !T.Forbidden.contains(Other);
			}
			if (!Allowed) continue;
			Slots.put(Slot, T);
			Accepted.add(T);
			if (!Paths.containsKey(T.Path)) {
				Paths.put(T.Path, new ArrayList());
				// PathNames keeps paths in the order their first template was accepted, so the
				// heads come out best-supported path first.
				PathNames.add(T.Path);
			}
			((ArrayList)Paths.get(T.Path)).add(T);
		}

		ArrayList Heads = new ArrayList();
		for (int i = 0; i < PathNames.size(); i++) {
			ArrayList Members = (ArrayList)Paths.get(PathNames.get(i));
			Collections.sort(Members, new Comparator() {
				public int compare(Object A, Object B) {
					return ((Template)A).ClassNum - ((Template)B).ClassNum;
				}
			});
			Hashtable Peptides = new Hashtable();
			for (int j = 0; j < Members.size(); j++) {
				Template T = (Template)Members.get(j);
				// Every member is relinked, the last to null, even on a path that is dropped
				// below.
				T.NextInList = (j + 1 < Members.size()) ? (Template)Members.get(j + 1) : null;
				Peptides.putAll(T.GetPeptides());
			}
			// Counts distinct peptides over the whole path. Example: with a minimum of 5, two
			// members with 3 peptides each that share 1 give 5, and the path is kept.
			if (Peptides.size() >= MinPeptidesPerPath) Heads.add(Members.get(0));
		}
		return (Template[])Heads.toArray(new Template[0]);
	}
}
