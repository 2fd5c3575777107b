/*
 * Holds one PRM spectrum with its optional Inspect annotation and the alignment last recorded for
 * it. SpecAlign stores the alignment when it recruits the spectrum onto a seed, and reads the
 * annotation to test templates. Both start null, so readers must check them before use.
 */
package antibody;

import basicUtils.InspectAnnotation;

/**
 * A PRM spectrum with its Inspect annotation and its current alignment to a seed.
 */
public class SpectrumNode
{
	private PRMSpectrum Spectrum;
	private InspectAnnotation Annotation = null;
	private MSAlignmentType Alignment = null;

	public SpectrumNode(PRMSpectrum Spectrum)
	{
		this.Spectrum = Spectrum;
	}

	public PRMSpectrum GetPRMSpectrum()
	{
		return Spectrum;
	}

	public void SetInspectAnnotation(InspectAnnotation Annotation)
	{
		this.Annotation = Annotation;
	}

	public InspectAnnotation GetInspectAnnotation()
	{
		return Annotation;
	}

	public void SetMSAlignment(MSAlignmentType Alignment)
	{
		this.Alignment = Alignment;
	}

	/**
	 * Returns whatever SetMSAlignment stored last, or null if nothing has been stored.
	 */
	public MSAlignmentType GetMSAnnotation()
	{
		return Alignment;
	}

	public void DebugPrint()
	{
		System.out.println("SpectrumNode " + Spectrum.GetKey());
		System.out.println(" Annotation: " + ((Annotation == null) ? "none" : Annotation.Annotation));
		String PRMStr = "";
		for (int i = 0; i < Spectrum.PRMs.length; i++)
			PRMStr += Spectrum.PRMs[i] + "(" + Spectrum.PRMScores[i] + ") ";
		System.out.println(" PRMs: " + PRMStr);
	}
}
