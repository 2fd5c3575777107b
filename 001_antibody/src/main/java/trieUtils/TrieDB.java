package trieUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import basicUtils.Utils;

/**
 * A protein database: X.trie (sequences each followed by '*') and X.index (offset \t name per protein).
 */
public class TrieDB
{
	private String DBFileName;
	private String Sequences = "";
	private int[] Offsets = new int[0];
	private String[] Names = new String[0];

	public TrieDB(String TrieFile)
	{
		DBFileName = TrieFile;
		String IndexFile = Utils.GetFileNameNoExtension(TrieFile) + ".index";
		try
		{
			Sequences = new String(Files.readAllBytes(Paths.get(TrieFile)));
			ArrayList OffsetList = new ArrayList();
			ArrayList NameList = new ArrayList();
			BufferedReader Reader = new BufferedReader(new FileReader(IndexFile));
			String Line;
			while ((Line = Reader.readLine()) != null)
			{
				if (Line.trim().length() == 0)
					continue;
				String[] Parts = Line.split("\t", 2);
				OffsetList.add(Integer.valueOf(Parts[0].trim()));
				NameList.add(Parts.length > 1 ? Parts[1].trim() : "");
			}
			Reader.close();
			Offsets = new int[OffsetList.size()];
			for (int i = 0; i < Offsets.length; i++)
				Offsets[i] = ((Integer)OffsetList.get(i)).intValue();
			Names = Utils.ConvertArraylistToStringArray(NameList);
		}
		catch (Exception E)
		{
			System.err.println("ERROR: Cannot load trie database " + TrieFile + ": " + E.getMessage());
		}
	}

	/* One Object[] {trie position, protein id, position in protein, protein name} per occurrence */
	public ArrayList GetAllLocations(String Peptide)
	{
		ArrayList Locations = new ArrayList();
		if (Peptide.length() == 0)
			return Locations;
		int Pos = Sequences.indexOf(Peptide);
		while (Pos >= 0)
		{
			int ID = GetProteinID(Pos);
			if (ID >= 0)
				Locations.add(new Object[] {Integer.valueOf(Pos), Integer.valueOf(ID), Integer.valueOf(Pos - Offsets[ID]), Names[ID]});
			Pos = Sequences.indexOf(Peptide, Pos + 1);
		}
		return Locations;
	}

	/* The protein whose sequence holds trie position Pos: the last one starting at or before it */
	private int GetProteinID(int Pos)
	{
		int ID = Arrays.binarySearch(Offsets, Pos);
		return (ID >= 0) ? ID : -ID - 2;
	}

	public String getProteinName(int ProteinID)
	{
		return Names[ProteinID];
	}

	public int GetNumProteins()
	{
		return Names.length;
	}

	/* The protein's sequence, up to the '*' that ends it */
	public String GetProteinSequence(int ProteinID)
	{
		return Sequences.substring(Offsets[ProteinID], Sequences.indexOf('*', Offsets[ProteinID]));
	}

	public String GetDBFileName()
	{
		return DBFileName;
	}
}
