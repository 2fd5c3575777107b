package antibody;

/**
 * SKELETON: signatures only, to be written.
 */
public class GenomicTemplate extends Template
{
	public static Template[] CreateGenomicConstraintFile(String SixFrameTrie)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
