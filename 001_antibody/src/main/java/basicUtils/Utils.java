package basicUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * SKELETON: signatures only, to be written.
 */
public class Utils
{
	public static Hashtable ParseInputFile(String FileName, String[] Options, int[] NumValues)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static Hashtable ParseCommandLine(String[] Args, String[] Commands, boolean[] TakesValue)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String[] ListDir(String DirOrFile)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String GetBaseName(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String GetBaseNameNoExtension(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String GetFileNameNoExtension(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String GetFileExtension(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String GetFilePath(String FileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void RunCommand(String Command, String[] Env, String Dir) throws Exception
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void Cat(String[] Files, String OutputFile)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void WaitForEnter()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String GetUnModded(String Annotation)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static double GetSeqMass(String Sequence)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String IntArrayToString(int[] Values)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String DoubleArrayToString(double[] Values)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static String[] ConvertArraylistToStringArray(ArrayList List)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
