/*
 * Static helpers for reading option files and command lines, handling file names and directories,
 * running shell commands, and concatenating files. The sequence helpers split a peptide string
 * into tokens with AntibodyUtils.SplitStringtoAA and either keep the residue letters or sum their
 * masses. Reading helpers report problems on standard error and return what they have, so callers
 * see missing options rather than exceptions. RunCommand is the exception: it throws on a nonzero
 * exit.
 */
package basicUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import antibody.AntibodyUtils;

/**
 * Static helpers for config files, command lines, file names, processes and sequence masses.
 */
public class Utils
{
	/* Option (as written in Options) -> ArrayList of String[] values, one per line of the file */
	public static Hashtable ParseInputFile(String FileName, String[] Options, int[] NumValues)
	{
		Hashtable Ret = new Hashtable();
		try
		{
			BufferedReader Reader = new BufferedReader(new FileReader(FileName));
			String Line;
			while ((Line = Reader.readLine()) != null)
			{
				Line = Line.trim();
				if (Line.length() == 0 || Line.charAt(0) == '#')
					continue;
				// Lines look like "Option, value1, value2"; -1 keeps empty trailing values, so
				// their count is exact.
				String[] Parts = Line.split(",", -1);
				int Index = -1;
				for (int i = 0; i < Options.length; i++)
				{
					// Matching ignores case, and the value is stored under the spelling given in
					// Options; if two options match, the later one wins.
					if (Options[i].equalsIgnoreCase(Parts[0].trim()))
						Index = i;
				}
				// Lines with an unknown option or too few values are skipped, and extra values are
				// ignored. Example: "tolerance, 0.5" with NumValues 1 adds {"0.5"}.
				if (Index < 0 || Parts.length - 1 < NumValues[Index])
				{
					System.err.println("ERROR: Skipping ill-formed line in " + FileName + ": " + Line);
					continue;
				}
				String[] Values = new String[NumValues[Index]];
				for (int i = 0; i < Values.length; i++)
					Values[i] = Parts[i + 1].trim();
				if (!Ret.containsKey(Options[Index]))
					Ret.put(Options[Index], new ArrayList());
				((ArrayList)Ret.get(Options[Index])).add(Values);
			}
			Reader.close();
		}
		catch (Exception E)
		{
			// On a read error the entries parsed so far are still returned.
			System.err.println("ERROR: Cannot read input file " + FileName + ": " + E.getMessage());
		}
		return Ret;
	}

	/* Flag -> value; a switch without a value maps to "" */
	public static Hashtable ParseCommandLine(String[] Args, String[] Commands, boolean[] TakesValue)
	{
		Hashtable Ret = new Hashtable();
		for (int i = 0; i < Args.length; i++)
		{
			// Flags must match exactly, including case.
			int Index = Arrays.asList(Commands).indexOf(Args[i]);
			if (Index < 0)
			{
				System.err.println("WARNING: Unknown argument '" + Args[i] + "' skipped");
				continue;
			}
			if (!TakesValue[Index])
				Ret.put(Commands[Index], "");
			else if (i + 1 < Args.length)
				Ret.put(Commands[Index], Args[++i]);
			else
				System.err.println("WARNING: Argument '" + Args[i] + "' needs a value");
		}
		return Ret;
	}

	/* Sorted paths of the regular files in a directory, or the file itself */
	public static String[] ListDir(String DirOrFile)
	{
		File F = new File(DirOrFile);
		if (F.isFile())
			return new String[] {DirOrFile};
		String[] Names = F.list();
		// list() gives null when the path is not a readable directory, which returns an empty
		// array.
		if (Names == null)
			return new String[0];
		ArrayList Files = new ArrayList();
		for (int i = 0; i < Names.length; i++)
		{
			String Path = DirOrFile + File.separator + Names[i];
			if (new File(Path).isFile())
				Files.add(Path);
		}
		String[] Ret = ConvertArraylistToStringArray(Files);
		// Sorts the full paths; they share one directory prefix, so this is the name order.
		Arrays.sort(Ret);
		return Ret;
	}

	public static String GetBaseName(String FileName)
	{
		return new File(FileName).getName();
	}

	public static String GetBaseNameNoExtension(String FileName)
	{
		String Base = GetBaseName(FileName);
		int Dot = Base.lastIndexOf('.');
		return (Dot < 0) ? Base : Base.substring(0, Dot);
	}

	/* The file name with its extension removed, directory kept */
	public static String GetFileNameNoExtension(String FileName)
	{
		String Base = GetBaseName(FileName);
		int Dot = Base.lastIndexOf('.');
		if (Dot < 0)
			return FileName;
		// Cuts only the extension of the last path element, so dots in directory names are kept.
		// Example: "/a/b.c/d.txt" gives "/a/b.c/d".
		return FileName.substring(0, FileName.length() - (Base.length() - Dot));
	}

	public static String GetFileExtension(String FileName)
	{
		String Base = GetBaseName(FileName);
		int Dot = Base.lastIndexOf('.');
		return (Dot < 0) ? "" : Base.substring(Dot + 1);
	}

	public static String GetFilePath(String FileName)
	{
		String Parent = new File(FileName).getParent();
		// A bare file name has no parent, which maps to the current directory.
		return (Parent == null) ? "." : Parent;
	}

	/* Runs the command with /bin/sh in Dir, echoes its output, throws when it fails */
	public static void RunCommand(String Command, String[] Env, String Dir) throws Exception
	{
		ProcessBuilder Builder = new ProcessBuilder("/bin/sh", "-c", Command);
		// Merges error output into standard output so a single reader drains it. Reading until end
		// of stream before waitFor keeps the child from blocking on a full pipe.
		Builder.redirectErrorStream(true);
		if (Dir != null)
			Builder.directory(new File(Dir));
		if (Env != null)
		{
			for (int i = 0; i < Env.length; i++)
			{
				int Eq = Env[i].indexOf('=');
				// Entries without '=' or with an empty name are ignored; the rest add to or
				// override the inherited environment.
				if (Eq > 0)
					Builder.environment().put(Env[i].substring(0, Eq), Env[i].substring(Eq + 1));
			}
		}
		Process P = Builder.start();
		BufferedReader Reader = new BufferedReader(new InputStreamReader(P.getInputStream()));
		String Line;
		while ((Line = Reader.readLine()) != null)
			System.out.println(Line);
		int Code = P.waitFor();
		if (Code != 0)
			throw new Exception("Command failed with exit code " + Code + ": " + Command);
	}

	/* Concatenates the files, in order, into OutputFile */
	public static void Cat(String[] Files, String OutputFile)
	{
		try
		{
			OutputStream Out = new FileOutputStream(OutputFile);
			byte[] Buffer = new byte[65536];
			for (int i = 0; i < Files.length; i++)
			{
				// Missing inputs are warned about and skipped, so the output holds only the files
				// that exist.
				if (Files[i] == null || !new File(Files[i]).isFile())
				{
					System.err.println("WARNING: Cannot find file to concatenate: " + Files[i]);
					continue;
				}
				InputStream In = new FileInputStream(Files[i]);
				int Read;
				while ((Read = In.read(Buffer)) > 0)
					Out.write(Buffer, 0, Read);
				In.close();
			}
			Out.close();
		}
		catch (Exception E)
		{
			System.err.println("ERROR: Cannot write " + OutputFile + ": " + E.getMessage());
		}
	}

	/* Reads one line of standard input */
	public static void WaitForEnter()
	{
		try
		{
			while (true)
			{
				int C = System.in.read();
				// Stops at the end of the line or of the stream; a read error also just returns.
				if (C < 0 || C == '\n')
					return;
			}
		}
		catch (Exception E)
		{
			return;
		}
	}

	/* The residue letters of an annotation, without mods, masses or flanking marks */
	public static String GetUnModded(String Annotation)
	{
		String Ret = "";
		String[] Tokens = AntibodyUtils.SplitStringtoAA(Annotation);
		for (int i = 0; i < Tokens.length; i++)
		{
			// Tokens that open with '[' are mass gaps and are dropped; every other token
			// contributes only its first character.
			if (Tokens[i].charAt(0) != '[')
				Ret += Tokens[i].charAt(0);
		}
		return Ret;
	}

	/* Summed residue mass in Daltons, mods and [mass] gaps included */
	public static double GetSeqMass(String Sequence)
	{
		String[] Tokens = AntibodyUtils.SplitStringtoAA(Sequence);
		double Mass = 0;
		for (int i = 0; i < Tokens.length; i++)
		{
			String Token = Tokens[i];
			if (Token.charAt(0) == '[')
			{
				// The text between the brackets is read as a mass in Daltons and added as is.
				Mass += Double.parseDouble(Token.substring(1, Token.length() - 1));
				continue;
			}
			// AAMasses is indexed by the letter's offset from 'A', so tokens must start with an
			// uppercase letter; the token's modification mass is added on top.
			Mass += AntibodyUtils.AAMasses[Token.charAt(0) - 'A'] + AntibodyUtils.GetTokenModMass(Token);
		}
		return Mass;
	}

	public static String IntArrayToString(int[] Values)
	{
		String Ret = "";
		for (int i = 0; i < Values.length; i++)
			Ret += (i > 0 ? " " : "") + Values[i];
		return Ret;
	}

	public static String DoubleArrayToString(double[] Values)
	{
		String Ret = "";
		for (int i = 0; i < Values.length; i++)
			Ret += (i > 0 ? " " : "") + Values[i];
		return Ret;
	}

	public static String[] ConvertArraylistToStringArray(ArrayList List)
	{
		String[] Ret = new String[List.size()];
		for (int i = 0; i < Ret.length; i++)
			Ret[i] = (String)List.get(i);
		return Ret;
	}
}
