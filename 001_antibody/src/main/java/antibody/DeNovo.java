package antibody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * De novo sequencing over a spectrum graph: peaks are nodes, an edge joins two peaks whose
 * mass difference is one residue (its letter) or two residues (a [mass] token).
 */
public class DeNovo
{
	/* The sequence of the path with the most edges */
	public static String Reconstruct(int[] Peaks, double Tolerance)
	{
		double[] Ones = new double[Peaks.length];
		Arrays.fill(Ones, 1.0);
		return Reconstruct(Peaks, Ones, Tolerance);
	}

	/* The sequence of the path with the highest summed peak score */
	public static String Reconstruct(int[] Peaks, double[] Scores, double Tolerance)
	{
		int[][] Sorted = SortedOrder(Peaks);
		int[] Path = BestPath(Sorted[1], Reorder(Scores, Sorted[0]), Tolerance);
		String Ret = "";
		for (int i = 1; i < Path.length; i++)
			Ret += EdgeLabel(Sorted[1][Path[i]] - Sorted[1][Path[i - 1]], Tolerance);
		return Ret;
	}

	/* The peaks of the highest-scoring path */
	public static int[] ReconstructPRMs(int[] Peaks, double[] Scores, double Tolerance)
	{
		double[][] Rows = ReconstructPRMsAndScores(Peaks, Scores, Tolerance);
		int[] Ret = new int[Rows.length];
		for (int i = 0; i < Rows.length; i++)
			Ret[i] = (int) Rows[i][0];
		return Ret;
	}

	/* Rows {prm, score} of the highest-scoring path */
	public static double[][] ReconstructPRMsAndScores(int[] Peaks, double[] Scores, double Tolerance)
	{
		int[][] Sorted = SortedOrder(Peaks);
		int[] Path = BestPath(Sorted[1], Reorder(Scores, Sorted[0]), Tolerance);
		double[][] Ret = new double[Path.length][];
		for (int i = 0; i < Path.length; i++)
			Ret[i] = new double[] {Sorted[1][Path[i]], Scores[Sorted[0][Path[i]]]};
		return Ret;
	}

	/* {original index order, sorted peaks} */
	private static int[][] SortedOrder(int[] Peaks)
	{
		Integer[] Order = new Integer[Peaks.length];
		for (int i = 0; i < Order.length; i++)
			Order[i] = i;
		Arrays.sort(Order, (A, B) -> Integer.compare(Peaks[A], Peaks[B]));
		int[][] Ret = new int[2][Peaks.length];
		for (int i = 0; i < Order.length; i++)
		{
			Ret[0][i] = Order[i];
			Ret[1][i] = Peaks[Order[i]];
		}
		return Ret;
	}

	private static double[] Reorder(double[] Values, int[] Order)
	{
		double[] Ret = new double[Order.length];
		for (int i = 0; i < Order.length; i++)
			Ret[i] = Values[Order[i]];
		return Ret;
	}

	/* Indexes (into the sorted peaks) of the path with the highest summed weight;
	 * ties go to the earlier start, then to the nearer next peak. */
	private static int[] BestPath(int[] Peaks, double[] Weights, double Tolerance)
	{
		int N = Peaks.length;
		int MaxStep = 0;
		for (int a = 0; a < AntibodyUtils.AAMassesScaled.length; a++)
			MaxStep = Math.max(MaxStep, 2 * AntibodyUtils.AAMassesScaled[a] + (int) (Tolerance * 1000));
		double[] Best = new double[N];
		int[] Next = new int[N];
		for (int i = N - 1; i >= 0; i--)
		{
			Next[i] = -1;
			double Tail = 0;
			for (int j = i + 1; j < N && Peaks[j] - Peaks[i] <= MaxStep; j++)
			{
				if (Best[j] > Tail && EdgeLabel(Peaks[j] - Peaks[i], Tolerance) != null)
				{
					Tail = Best[j];
					Next[i] = j;
				}
			}
			Best[i] = Weights[i] + Tail;
		}
		int Start = -1;
		for (int i = 0; i < N; i++)
			if (Start < 0 || Best[i] > Best[Start])
				Start = i;
		ArrayList Path = new ArrayList();
		for (int i = Start; i >= 0; i = Next[i])
			Path.add(Integer.valueOf(i));
		int[] Ret = new int[Path.size()];
		for (int i = 0; i < Ret.length; i++)
			Ret[i] = ((Integer) Path.get(i)).intValue();
		return Ret;
	}

	/* The residue letter whose mass is closest to Diff (L for I/L), else a [mass] token when two
	 * residues fit, else null */
	private static String EdgeLabel(int Diff, double Tolerance)
	{
		int[] Masses = AntibodyUtils.AAMassesScaled;
		double Tol = Tolerance * 1000;
		int BestAA = -1;
		for (int a = 0; a < Masses.length; a++)
		{
			if (Masses[a] == 0 || Math.abs(Diff - Masses[a]) > Tol)
				continue;
			if (BestAA < 0 || Math.abs(Diff - Masses[a]) < Math.abs(Diff - Masses[BestAA])
				|| (Masses[a] == Masses[BestAA] && a == 'L' - 'A'))
				BestAA = a;
		}
		if (BestAA >= 0)
			return "" + (char) ('A' + BestAA);
		for (int a = 0; a < Masses.length; a++)
			for (int b = a; b < Masses.length; b++)
				if (Masses[a] != 0 && Masses[b] != 0 && Math.abs(Diff - Masses[a] - Masses[b]) <= Tol)
					return String.format(Locale.ROOT, "[%.3f]", Diff / 1000.0);
		return null;
	}
}
