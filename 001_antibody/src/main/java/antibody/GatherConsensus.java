package antibody;

import java.util.Hashtable;

/**
 * SKELETON: signatures only, to be written.
 */
public class GatherConsensus
{
	public ConsensusPRMSpectrum RunGatherAlignWithScoresRight(MSAlignmentType[] Alignments, String ModelFile, Seed SeedSequence, Hashtable OracleHash, boolean ClusterFlag, boolean AddMatchStatesAtEnd, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public ConsensusPRMSpectrum RunGatherAlignWithScoresLeft(MSAlignmentType[] Alignments, String ModelFile, Seed SeedSequence, Hashtable OracleHash, boolean ClusterFlag, boolean AddMatchStatesAtEnd, double Tolerance)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String GetModelMatchString()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
