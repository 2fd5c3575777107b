package trieUtils;

import java.util.ArrayList;

/**
 * SKELETON: signatures only, to be written.
 */
public class TrieDB
{
	public TrieDB(String TrieFile)
	{
		
	}

	public ArrayList GetAllLocations(String Peptide)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String getProteinName(int ProteinID)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String GetDBFileName()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
