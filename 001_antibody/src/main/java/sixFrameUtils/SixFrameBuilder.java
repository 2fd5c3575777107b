package sixFrameUtils;

/**
 * SKELETON: signatures only, to be written.
 */
public class SixFrameBuilder
{
	public static boolean BuildSixFrameChromosome(String GenomeFile, String OutputFile, int MaxLength)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
