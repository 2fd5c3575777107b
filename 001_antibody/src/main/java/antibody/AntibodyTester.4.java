package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import trieUtils.TrieDB;

/**
 * Loads PRM spectra and Inspect results, maps peptides onto protein templates through the trie
 * database, marks templates that share peptides as forbidden edges and selects the template paths
 * to build anchors on.
 */
public class AntibodyTester {

	public static boolean Debug = true;

	private String InspectPath;

	private String[] PRMFileNames;

	private TrieDB TrieDatabase = null;

	/**
	 * The InspectAnnotations that correspond to the PRMs, these include the anchors we will start
	 * with. It may also include "blind" anchors found with InspectSearch
	 */
	private InspectAnnotation[] AllInspectAnnotations;

	private SpectrumNode[] AllSpectra;

	/** Helper structure to get SpectrumNodes back based on spectrum file and scan number **/

	private Hashtable SpectrumNodeIndex;

	private Template[] SelectedTemplates;

	private Template[] AllTemplates;


	/** Min number of peptides that we should find to consider using a path **/

	private int MinPeptidesPerPath = 2;


	/** Looks for antibody seeds using a blind search and adds them to the set of anchors **/

	private void AddResultsToSeeds(String FileName) {

		InspectAnnotation[] BlindAnnotations = InspectAnnotation.LoadInspectResultsFile(FileName);
		boolean LocalDebug = true;

		if (LocalDebug) {
			System.out.println("----Adding " + BlindAnnotations.length + " Freemod results to seeds----");
		}

		Hashtable PeptideExists = new Hashtable();

		ArrayList Temp = new ArrayList();


		// Add the current Inspect annotations to this new list
		for (int i = 0; i < AllInspectAnnotations.length; i++) {
			Temp.add(AllInspectAnnotations[i]);
		}

		for (int i = 0; i < BlindAnnotations.length; i++) {
			boolean Found = false;

			for (int j = 0; j < AllInspectAnnotations.length; j++) {
				// A blind result is ignored when an annotation for the same scan and spectrum file
				// already exists.
				if ((BlindAnnotations[i].ScanNumber == AllInspectAnnotations[j].ScanNumber) && (BlindAnnotations[i].SpectrumFile.compareTo(AllInspectAnnotations[j].SpectrumFile) == 0)) {
					Found = true;
					break;
				}
			}

			if (!Found) {
				String File = Utils.GetFileNameNoExtension(Utils.GetBaseName(BlindAnnotations[i].SpectrumFile));

				String HashKey = File + "_" + BlindAnnotations[i].ScanNumber;

				// Only blind results whose spectrum survived LoadPRMs are considered;
				// SpectrumNodeIndex and SelectedTemplates must already be built.
				if (SpectrumNodeIndex.containsKey(HashKey)) {
					SpectrumNode CurrNode = (SpectrumNode) SpectrumNodeIndex.get(HashKey);
					CurrNode.SetInspectAnnotation(BlindAnnotations[i]);


					boolean FoundPep = false;

					// Find a template to put this new peptide onto
					for (int k = 0; k < SelectedTemplates.length && !FoundPep; k++) {
						Template Ptr = SelectedTemplates[k];

						while (Ptr != null && !FoundPep) {
							if (Ptr.Sequence == null) {
								Ptr = Ptr.NextInList;
								continue;
							}

							String CurrUnModdedAnn;

							// Alignment annotations are matched by their unmodified sequence,
							// others by the annotation text itself.
							if (BlindAnnotations[i] instanceof MSAlignmentAnnotation) {
								CurrUnModdedAnn = ((MSAlignmentAnnotation) BlindAnnotations[i]).UnModdedAnn;
							} else {
								CurrUnModdedAnn = BlindAnnotations[i].Annotation;
							}

							int PeptidePos = Ptr.Sequence.indexOf(CurrUnModdedAnn);

							if (PeptidePos >= 0) {
								Ptr.AddAnchor(BlindAnnotations[i]);
								FoundPep = true;
								break;
							}

							Ptr = Ptr.NextInList;
						}
					}

					// The annotation is set on the node before the search, so it must be cleared
					// again when no template takes it.
					if (!FoundPep) {
						System.err.println("ERROR: Blind search revealed unmappable peptide: " + BlindAnnotations[i].Annotation);

						// Erase the annotation from the node since it is unmappable
						SpectrumNode CurrNode1 = (SpectrumNode) SpectrumNodeIndex.get(HashKey);
						CurrNode1.SetInspectAnnotation(null);

					} else {
						Temp.add(BlindAnnotations[i]);
					}

				}
			}
		}

		// Counts only the blind results appended after the existing annotations.
		System.out.println("Loaded " + (Temp.size() - AllInspectAnnotations.length) + " blind results");

		AllInspectAnnotations = new InspectAnnotation[Temp.size()];

		for (int i = 0; i < Temp.size(); i++) {
			AllInspectAnnotations[i] = (InspectAnnotation) Temp.get(i);
		}

		System.out.println("Total Inspect results: " + AllInspectAnnotations.length);

		// After new anchors are added, every seed on every selected path is reconciled again.
		for (int k = 0; k < SelectedTemplates.length; k++) {

			// For each node in the path run the ReconcileSequence method
			Template Ptr = SelectedTemplates[k];

			while (Ptr != null) {

				Seed Anchors = Ptr.Anchors;

				while (Anchors != null) {
					Anchors.ReconcileSequence();
					Anchors = Anchors.NextSeed;
				}

				Ptr = Ptr.NextInList;
			}
		}

	}

	private boolean RunInspectCommand(String InputFile, String OutputFile) {

		String Command;

		// Avoids a doubled slash; InspectPath must not be empty or charAt throws.
		if (InspectPath.charAt(InspectPath.length() - 1) == '/') {
			Command = InspectPath + "inspect -i " + InputFile + " -o " + OutputFile + " -r " + InspectPath;
		} else {
			Command = InspectPath + "/inspect -i " + InputFile + " -o " + OutputFile + " -r " + InspectPath;
		}

		try {

			System.out.println(Command);

			Utils.RunCommand(Command, null, InspectPath);

		} catch (Exception E) {
			System.err.println(E.getMessage());
			return false;
		}

		return true;
	}

	private boolean LoadPRMs() {

		System.out.println("Loading PRMs...");

		ArrayList TempList = new ArrayList();

		int TotalPRMs = 0;
		double TotalPRMScore = 0;

		for (int i = 0; i < PRMFileNames.length; i++) {
			PRMSpectrum[] AllPRMs;
			try {
				AllPRMs = PRMSpectrum.LoadAllPRMSpectrum(PRMFileNames[i]);
			} catch (Exception E) {
				System.err.println(E.getMessage());
				return false;
			}

			for (int j = 0; j < AllPRMs.length; j++) {
				// Only add spectra that have 10 or more PRMs in it
				if (AllPRMs[j].PRMs.length >= 10) {
					TempList.add(AllPRMs[j]);
				}
			}
		}

		PRMSpectrum[] AllPRMs = new PRMSpectrum[TempList.size()];

		for (int i = 0; i < TempList.size(); i++) {
			AllPRMs[i] = (PRMSpectrum) TempList.get(i);

			TotalPRMs += AllPRMs[i].PRMs.length;
			TotalPRMScore += AllPRMs[i].PRMs.length * AllPRMs[i].MeanScore;
		}

		SpectrumNodeIndex = new Hashtable();

		AllSpectra = new SpectrumNode[AllPRMs.length];

		for (int i = 0; i < AllSpectra.length; i++) {

			AllSpectra[i] = new SpectrumNode(AllPRMs[i]);

			// Setup the helper index
			String FileName = Utils.GetFileNameNoExtension(Utils.GetBaseName(AllPRMs[i].FileName));

			String HashKey = FileName + "_" + AllPRMs[i].ScanNumber;

			// Each file and scan pair may yield only one spectrum; a second one stops loading with
			// false, leaving the index partly built.
			if (SpectrumNodeIndex.containsKey(HashKey)) {
				System.err.println("ERROR: LoadPRMs found two PRMs for " + HashKey);
				return false;
			}

			SpectrumNodeIndex.put(HashKey, AllSpectra[i]);
		}

		System.out.println("Loaded " + AllSpectra.length + " PRMSpectra");

		if (Debug) {
			// Mean score weighted by PRM count: spectra with 10 PRMs at mean 2.0 and 20 PRMs at
			// mean 0.5 give 30 / 30 = 1.0. With no spectrum kept this is 0.0 / 0, which is NaN.
			System.out.println("Mean PRMScore: " + (TotalPRMScore / TotalPRMs));
		}

		if (AntibodyUtils.APPLY_MATCH_PENALTY) {
			AntibodyUtils.MISSING_PEAK_PENALTY = (TotalPRMScore / TotalPRMs);
		}

		return true;
	}

	private boolean ClearPRMs() {
		// Removes both the Inspect annotation and the alignment from every node; always returns
		// true.
		for (int i = 0; i < AllSpectra.length; i++) {
			AllSpectra[i].SetInspectAnnotation(null);
			AllSpectra[i].SetMSAlignment(null);
		}

		return true;
	}

	/**
	 * Goes through the list of InspectAnnotations and adds the annotation to the correct
	 * SpectrumNode
	 */

	private boolean AddInspectResultsToSpectrumNodes() {

		int TotalInspectResults = 0;

		for (int i = 0; i < AllInspectAnnotations.length; i++) {
			String FileName = Utils.GetFileNameNoExtension(Utils.GetBaseName(AllInspectAnnotations[i].SpectrumFile));

			// Same key format LoadPRMs uses for SpectrumNodeIndex.
			String HashKey = FileName + "_" + AllInspectAnnotations[i].ScanNumber;

			// Annotations without a matching spectrum node are skipped; a later annotation with
			// the same key overwrites an earlier one.
			if (SpectrumNodeIndex.containsKey(HashKey)) {
				TotalInspectResults++;
				SpectrumNode CurrNode = (SpectrumNode) SpectrumNodeIndex.get(HashKey);
				CurrNode.SetInspectAnnotation(AllInspectAnnotations[i]);

			}
		}

		System.out.println("Loaded Inspect Results for " + TotalInspectResults + " SpectrumNodes");

		return true;
	}


	private boolean CreateSequenceSeeds() {

		System.out.println("Creating sequence seeds...");

		// For each protein, list the peptides that land on it
		Hashtable ProteinIDs = new Hashtable();

		// For each peptide list the spectra (anchors) that support it
		Hashtable Peptides = new Hashtable();

		// For each peptide, store the possible proteins that it could
		// come from
		Hashtable Peptide2ProteinIDs = new Hashtable();



		boolean LocalDebug = false;

		for (int i = 0; i < AllInspectAnnotations.length; i++) {


			InspectAnnotation CurrAnnotation = AllInspectAnnotations[i];

			String CurrUnModdedAnn;

			if (CurrAnnotation instanceof MSAlignmentAnnotation) {
				CurrUnModdedAnn = ((MSAlignmentAnnotation) CurrAnnotation).UnModdedAnn;
			} else {
				CurrUnModdedAnn = CurrAnnotation.Annotation;
			}

			// First time this peptide is seen
			if (!Peptides.containsKey(CurrUnModdedAnn)) {
				ArrayList Temp = new ArrayList();

				// Stores the index into AllInspectAnnotations, which is read back below; the array
				// must not be replaced while this method runs.
				Temp.add(new Integer(i));

				ArrayList Locations = null;

				Locations = TrieDatabase.GetAllLocations(CurrUnModdedAnn);


				if (LocalDebug) {
					System.out.println("New peptide: " + CurrUnModdedAnn);
				}

				// A peptide is unique only when the trie gives exactly one location, so a target
				// and its decoy together count as two.
				if (Locations.size() == 1) {
					CurrAnnotation.IsUnique = true;
				}

				if (LocalDebug) {
					System.out.println("Found locations: " + Locations.size());
				}

				// A peptide with no location is never put into Peptides, so each later annotation
				// with the same sequence queries the trie again and is dropped again.
				if (Locations.size() == 0) {
					continue;
				}

				Peptides.put(CurrUnModdedAnn, Temp);

				Peptide2ProteinIDs.put(CurrUnModdedAnn, Locations);

				for (int LocIndex = 0; LocIndex < Locations.size(); LocIndex++) {
					// Adjust for the target/decoy
					Object[] Loc = (Object[]) Locations.get(LocIndex);

					// Location ids come from a database with concatenated decoys and are halved
					// below, so a target and its decoy share one id: 6 and 7 both become 3.
					int ProteinID = (Integer) Loc[1];

					// The protein name is stored at index 3 of the location
					String ProteinName = (String) Loc[3];


					// Important: the following line only works when the new
					// database with the concatenated decoys is used
					ProteinID = ProteinID / 2;


					// Locations whose protein name starts with "XXX" are decoys; they get no entry
					// in ProteinIDs and so never pick a template.
					if (ProteinName.substring(0, 3).compareTo("XXX") == 0) {
						// Location is the shuffled decoy
						if (LocalDebug) {
							System.out.println("Protein " + Loc[0] + " - " + ProteinName);
						}
					} else {
						if (LocalDebug) {
							System.out.println("  Location " + ProteinID + " is " + ProteinName);
						}
						ArrayList PepList;

						// Make a list of peptides that this protein contains
						if (!ProteinIDs.containsKey(new Integer(ProteinID))) {
							if (LocalDebug && !LocalDebug) {
								System.out.println("This is the first peptide for this protein!");
							}
							PepList = new ArrayList();
						} else {
							PepList = (ArrayList) ProteinIDs.get(new Integer(ProteinID));
							if (LocalDebug && !LocalDebug) {
								System.out.println("This protein already has " + PepList.size() + " peptides");
							}
						}
						PepList.add(CurrUnModdedAnn);
						ProteinIDs.put(new Integer(ProteinID), PepList);
					}
				} // end for each protein location of this peptide

			} else {
				// Already saw this peptide so we just add the PRM id to the
				// list of supporting PRMs
				ArrayList Temp = (ArrayList) Peptides.get(CurrUnModdedAnn);
				Temp.add(new Integer(i));
				Peptides.put(CurrUnModdedAnn, Temp);

				if (LocalDebug) {
					System.out.println("Already saw " + CurrUnModdedAnn);
				}
			}

			if (LocalDebug) {
				Utils.WaitForEnter();
			}
		}

		System.out.println("Loaded " + ProteinIDs.size() + " templates and " + Peptides.size() + " peptides");


		// Ends the whole process with status 0 when no templates are loaded.
		if (AllTemplates == null) {
			System.out.println("CreateSeeds: No templates loaded!!!!");
			System.exit(0);
		}

		// Using the valid protein IDs, create a list of edges with the
		// intersection of peptides as weights
		Hashtable RedundantPeptides = new Hashtable();


		for (int i = 0; i < AllTemplates.length; i++) {


			// Only look at proteins that have at least one peptide mapped to them
			if (ProteinIDs.containsKey(new Integer(AllTemplates[i].ProteinID))) {
				if (LocalDebug) {
					System.out.println("Considering template " + AllTemplates[i].TemplateName);
				}

				// clear redundant peptides from previous protein
				RedundantPeptides.clear();

				ArrayList Spectra = new ArrayList();

				// First we need to hook Supporting spectra to the nodes in
				// each graph
				ArrayList PeptideList = ((ArrayList) ProteinIDs.get(new Integer(AllTemplates[i].ProteinID)));

				if (LocalDebug) {
					System.out.println("  contains " + PeptideList + " peptides");
				}

				for (int p = 0; p < PeptideList.size(); p++) {

					String Peptide = (String) PeptideList.get(p);

					// For each peptide (vertex in the graph) get the
					// Spectrum indicies that contain this peptide
					ArrayList SpectraIndexes = ((ArrayList) Peptides.get(Peptide));

					if (LocalDebug) {
						System.out.println("  '" + Peptide + "' has " + SpectraIndexes.size() + " spectra");
					}

					// Now convert the indices to InspectAnnotations
					for (int j = 0; j < SpectraIndexes.size(); j++) {
						int Index = ((Integer) SpectraIndexes.get(j)).intValue();
						Spectra.add(AllInspectAnnotations[Index]);
					}

					// If this peptide (vertex) also appears on other
					// proteins we count it as shared with them

					ArrayList OtherProteins = ((ArrayList) Peptide2ProteinIDs.get(Peptide));

					if (LocalDebug) {
						System.out.println("  '" + Peptide + "' has " + OtherProteins.size() + " proteins");
					}

					// For each other protein count the shared peptides
					for (int j = 0; j < OtherProteins.size(); j++) {
						Object[] rID = (Object[]) OtherProteins.get(j);
						// Halved the same way as above, so the id can be compared with
						// Template.ProteinID.
						int rIDTrue = (((Integer) rID[1]).intValue()) / 2;

						if (rIDTrue != AllTemplates[i].ProteinID) {
							if (!RedundantPeptides.containsKey(new Integer(rIDTrue))) {
								RedundantPeptides.put(new Integer(rIDTrue), new Integer(0));
							}

							int Count = ((Integer) RedundantPeptides.get(new Integer(rIDTrue))).intValue();

							RedundantPeptides.put(new Integer(rIDTrue), new Integer(Count + 1));
						}
					}

				}

				System.out.println("Creating anchors on template...");
				CreateAnchorsOnTemplate(AllTemplates[i].ProteinID, Spectra);

				Enumeration CompetingTemplates = RedundantPeptides.keys();


				System.out.println("Determining competing templates...");

				while (CompetingTemplates.hasMoreElements()) {

					int OffendingID = ((Integer) CompetingTemplates.nextElement()).intValue();

					int Count = ((Integer) RedundantPeptides.get(new Integer(OffendingID))).intValue();

					// We impose the rule that the other sequence
					// must share more than 2 peptides
					// or that it must share at least 50% of the peptides
					// of this protein

					if (Count <= 2 && !(((double) Count / PeptideList.size()) >= 0.50)) {
						continue;
					}



					for (int k = 0; k < AllTemplates.length; k++) {
						if (AllTemplates[k].ProteinID == OffendingID) {

							if (AllTemplates[k].TemplateName == null) {
								// Maps a halved id back into the database numbering, e.g. 3 gives
								// 7, to fetch a name for the competing template.
								AllTemplates[k].TemplateName = TrieDatabase.getProteinName((AllTemplates[k].ProteinID * 2) + 1);
							}

							if (!LocalDebug || LocalDebug) {
								System.out.println("*[" + AllTemplates[i].TemplateName + " Shares " + Count + " peptides with " + AllTemplates[k].TemplateName);
							}

							AllTemplates[i].AddForbiddenEdge(AllTemplates[k]);
							break;
						}
					}


				}

				if (LocalDebug) {
					Utils.WaitForEnter();
				}

			}
		}

		System.out.println("Selecting best templates...");

		SelectedTemplates = Template.ChooseBestTemplateSetMultiPath(AllTemplates, MinPeptidesPerPath);

		DebugPrintSelectedTemplates();

		// Blocks until Enter is pressed on every run, not only in debug mode.
		Utils.WaitForEnter();

		// Q is learned only when a template set was chosen; a null set makes the method return
		// false.
		if (SelectedTemplates != null) {
			LearnQFromInspect();
		}

		if (SelectedTemplates != null) {
			return true;
		} else {
			return false;
		}
	}


	public void DebugPrintSelectedTemplates() {

		System.out.println("Selected " + SelectedTemplates.length + " paths from the graphs");
		for (int i = 0; i < SelectedTemplates.length; i++) {
			System.out.println("Template list [" + i + "]");
			Template Ptr = SelectedTemplates[i];

			while (Ptr != null) {

				if (Ptr.Sequence != null) {
					Ptr.DebugPrint();
				}
				Ptr = Ptr.NextInList;

			}

		}

	}


	public void CreateAnchorsOnTemplate(int ProteinID, ArrayList Spectra) {

		Template CurrTemplate = null;

		// Uses the first template with this id; with none found the process ends with status 0.
		for (int i = 0; i < AllTemplates.length; i++) {
			if (ProteinID == AllTemplates[i].ProteinID) {
				CurrTemplate = AllTemplates[i];
				break;
			}
		}

		if (CurrTemplate == null) {
			System.err.println("ERROR: Unable to find template with Protein ID " + ProteinID);
			System.exit(0);
		}

		System.out.println("Creating anchors...");
		CurrTemplate.CreateAnchors(Spectra, TrieDatabase, false);
	}


}
