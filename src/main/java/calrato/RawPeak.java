/*
 * Holds one spectrum peak as m/z and intensity; compareTo orders peaks by ascending m/z, the order
 * getSimilarity's scans expect.
 */
package calrato;

public class RawPeak implements Comparable<RawPeak> {
	
	double mz;
	double it;
	
	public RawPeak(double m, double i) {
		mz = m;
		it = i;
	}
	
	public double getMZ() {
		return mz;
	}
	
	public double getIT(){
		return it;
	}
	
	public void set(double m, double i) {
		mz = m;
		it = i;
	}
	
	public int compareTo(RawPeak p) {
		if (mz > p.mz) return 1;
		if (mz < p.mz) return -1;
		return 0;
	}
}
