package antibody;

import basicUtils.InspectAnnotation;

/**
 * SKELETON: signatures only, to be written.
 */
public class SpectrumNode
{
	public SpectrumNode(PRMSpectrum Spectrum)
	{
		
	}

	public PRMSpectrum GetPRMSpectrum()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void SetInspectAnnotation(InspectAnnotation Annotation)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public InspectAnnotation GetInspectAnnotation()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void SetMSAlignment(MSAlignmentType Alignment)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public MSAlignmentType GetMSAnnotation()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void DebugPrint()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
