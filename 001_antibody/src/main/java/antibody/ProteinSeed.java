package antibody;

/**
 * SKELETON: signatures only, to be written.
 */
public class ProteinSeed extends Seed
{
	public ProteinSeed(String Sequence)
	{
		
	}
}
