/*
 * Builds a path of two linked templates, each with one seed, and checks when a seed can merge with
 * the seed on the next template. Three shared residues are enough and two are not. Also checks
 * that setting a seed's PRMs rebases them to zero and derives the sequence again.
 */
package antibody;

import static org.junit.Assert.*;

import org.junit.Test;

public class SeedTest
{
	// Two templates of one path, each with one seed
	static Template[] Path(String Left, String Right)
	{
		// The templates share NDQ, where the first ends and the second starts.
		Template T1 = TemplateTest.Make(0, "heavy", 1, "GASPVTLNDQ", new String[] {Left});
		Template T2 = TemplateTest.Make(1, "heavy", 2, "NDQEWMHFRY", new String[] {Right});
		// Linking the templates is what lets seeds find their next and previous neighbours.
		T1.NextInList = T2;
		return new Template[] {T1};
	}

	@Test
	public void SeedsOverlappingByThreeResiduesMergeAcrossTemplates()
	{
		Template[] Ts = Path("SPVTLNDQ", "NDQEWMH");
		Seed A = Ts[0].Anchors;
		assertTrue(A.HasSequenceOverlapWithNext(Ts, 0.5));
		assertTrue(Ts[0].NextInList.Anchors.HasSequenceOverlapWithPrev(Ts, 0.5));
		assertTrue(A.MergeSequenceWithNext(Ts, 0.5));
		assertEquals("SPVTLNDQEWMH", A.SeedSequence);
		assertArrayEquals(AntibodyUtils.GetSeqPRMScaled("SPVTLNDQEWMH"), A.SeedPRMs);
		// The merged seed has 13 PRMs for 12 residues; entries 5–8 are the four peaks around NDQ,
		// which both seeds cover, so they are 2.
		assertArrayEquals(new int[] {1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1}, A.GetSiteOverlap(0.5));
		assertEquals(2, A.SupportingSpectra.size());
		// The merged-away seed is removed from the second template, so there is no next seed left.
		assertNull(Ts[0].NextInList.Anchors);
		assertNull(A.GetNextSeed(Ts));
	}

	@Test
	public void TwoResidueOverlapIsNotEnough()
	{
		// Only DQ is shared, two residues.
		Template[] Ts = Path("SPVTLNDQ", "DQEWMH");
		Seed A = Ts[0].Anchors;
		// The next seed is still found; it is only too short an overlap to merge.
		assertSame(Ts[0].NextInList.Anchors, A.GetNextSeed(Ts));
		assertFalse(A.HasSequenceOverlapWithNext(Ts, 0.5));
		assertFalse(A.MergeSequenceWithNext(Ts, 0.5));
	}

	@Test
	public void SetSeedPRMsRebasesToZeroAndRederivesSequence()
	{
		Seed S = new ProteinSeed("W");
		int[] PRMs = {1000, 1000 + 57021, 1000 + 57021 + 186079};
		Object[] Keys = {new java.util.ArrayList(), new java.util.ArrayList(), new java.util.ArrayList()};
		S.SetSeedPRMs(PRMs, new double[] {5, 5, 5}, Keys, Keys, 0.5);
		// The first PRM, 1000, is subtracted from each PRM.
		assertArrayEquals(new int[] {0, 57021, 57021 + 186079}, S.SeedPRMs);
		// The steps 57021 and 186079 read as G then W, so the sequence becomes GW in place of W.
		assertEquals("GW", S.SeedSequence);
	}
}
