package antibody;

import basicUtils.Utils;

/**
 * Templates from a six-frame translation of a genome: every translated stretch is a template of
 * one path and one class, so the best-supported stretch is the one chosen.
 */
public class GenomicTemplate extends Template
{
	public static Template[] CreateGenomicConstraintFile(String SixFrameTrie)
	{
		Template[] Templates = ReadTrie(SixFrameTrie);
		if (Templates == null) return null;
		String Path = Utils.GetBaseNameNoExtension(SixFrameTrie);
		for (int i = 0; i < Templates.length; i++) {
			Templates[i].Path = Path;
			Templates[i].ClassNum = 1;
		}
		return Templates;
	}
}
