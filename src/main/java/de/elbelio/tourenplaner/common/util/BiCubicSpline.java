package de.elbelio.tourenplaner.common.util;

/**
 * Bikubische Spline-Interpolation auf einem Gitter: y[i][j] ist der Wert an (x1[i], x2[j]).
 * Fuer jede Zeile i wird ein natuerlicher kubischer Spline ueber x2 gelegt; beim Interpolieren
 * werden diese an xx2 ausgewertet und durch die Ergebnisse ein Spline ueber x1 gelegt.
 */
public class BiCubicSpline {

	private final double[] x1;
	private final double[] x2;
	private final double[][] y;
	/** zweite Ableitungen der Zeilen-Splines */
	private final double[][] d2y;

	public BiCubicSpline(double[] x1, double[] x2, double[][] y) {
		this.x1 = x1.clone();
		this.x2 = x2.clone();
		this.y = new double[x1.length][];
		this.d2y = new double[x1.length][];
		for (int i = 0; i < x1.length; i++) {
			this.y[i] = y[i].clone();
			this.d2y[i] = secondDerivatives(this.x2, this.y[i]);
		}
	}

	/** @return der interpolierte Wert an (xx1, xx2) */
	public double interpolate(double xx1, double xx2) {
		double[] column = new double[x1.length];
		for (int i = 0; i < x1.length; i++) {
			column[i] = evaluate(x2, y[i], d2y[i], xx2);
		}
		return evaluate(x1, column, secondDerivatives(x1, column), xx1);
	}

	/** zweite Ableitungen eines natuerlichen kubischen Splines (Randableitungen 0) */
	private static double[] secondDerivatives(double[] x, double[] y) {
		int n = x.length;
		double[] d2 = new double[n];
		double[] u = new double[n];
		for (int i = 1; i < n - 1; i++) {
			double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
			double p = sig * d2[i - 1] + 2.0;
			d2[i] = (sig - 1.0) / p;
			u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
			u[i] = (6.0 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
		}
		d2[n - 1] = 0.0;
		for (int k = n - 2; k >= 0; k--) {
			d2[k] = d2[k] * d2[k + 1] + u[k];
		}
		return d2;
	}

	private static double evaluate(double[] x, double[] y, double[] d2, double xx) {
		int n = x.length;
		if (n == 1) return y[0];
		int lo = 0;
		int hi = n - 1;
		while (hi - lo > 1) {
			int k = (hi + lo) >> 1;
			if (x[k] > xx) hi = k;
			else lo = k;
		}
		double h = x[hi] - x[lo];
		double a = (x[hi] - xx) / h;
		double b = (xx - x[lo]) / h;
		return a * y[lo] + b * y[hi] + ((a * a * a - a) * d2[lo] + (b * b * b - b) * d2[hi]) * (h * h) / 6.0;
	}
}
