package antibody;

import java.util.Hashtable;
import trieUtils.TrieDB;

/**
 * SKELETON: signatures only, to be written.
 */
public class SpecAlign
{
	public SpecAlign(Seed Sequence, SpectrumNode[] Spectra, boolean DebugFlag, TrieDB Database)
	{
		
	}

	public MSAlignmentType[] RunAlignmentRight(Template[] Templates, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public MSAlignmentType[] RunAlignmentRight(Template[] Templates, String[] Competitors, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public MSAlignmentType[] RunAlignmentRight(double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public MSAlignmentType[] RunAlignmentLeft(Hashtable OracleHash, Template[] Templates, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
