package antibody;

import basicUtils.InspectAnnotation;
import java.util.ArrayList;
import trieUtils.TrieDB;

/**
 * SKELETON: signatures only, to be written.
 */
public class Template
{
	public int ProteinID;
	public String TemplateName;
	public String Sequence;
	public Template NextInList = null;
	public Seed Anchors = null;

	public void AddAnchor(InspectAnnotation Annotation)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void AddForbiddenEdge(Template Other)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void CreateAnchors(ArrayList Annotations, TrieDB Database, boolean DebugFlag)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void DebugPrint()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static Template[] LoadAllTemplateConstraints(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean WriteConstraintsToFile(Template[] Templates, String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static Template[] CreateTemplatesFromDB(String TrieFile)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static Template[] ChooseBestTemplateSetMultiPath(Template[] Templates, int MinPeptidesPerPath)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
