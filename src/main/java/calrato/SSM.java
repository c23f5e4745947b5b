/*
 * Records the scores of one peptide matched to a spectrum and orders such matches best first.
 */
package calrato;

public class SSM implements Comparable<SSM> {
	
	String peptide;
	String protSites;
	double mass;
	double score;
	int matchedIons;
	int sigIons;
	double expRatio;
	double ppmError;
	int c13;
	int target;
	double qscore;
	
	/**
	 * Derives qscore as score times the mean of matched and significant ion counts, e.g. s 0.8, c
	 * 10, sig 6 gives 0.8*16/2 = 6.4.
	 */
	public SSM(String p, String sites, double m, double s, int c, int sig, double ppm, int iso, double er) {
		this(p, sites, m, s, s*(sig+c)/2, c, sig, ppm, iso, er);
	}
	
	public SSM(String p, String sites, double m, double s, double qs, int c, int sig, double ppm, int iso, double er) {		
		peptide = p;
		protSites = sites;
		mass = m;
		score = s;
		matchedIons = c;
		sigIons = sig;
		expRatio = er;
		ppmError = ppm;
		c13 = iso;
		qscore = qs;
	}
	
	/**
	 * Sets the fields compareTo reads, plus matchedIons.
	 */
	public SSM(double qs, int c, double ppm, int iso, double er) {
		qscore = qs;
		matchedIons = c;
		expRatio = er;
		ppmError = ppm;
		c13 = iso;
	}
	
	public void setTarget(int t) {
		target = t;
	}
	
	/**
	 * Best first: higher qscore, then higher expRatio, then smaller absolute ppmError, then
	 * smaller c13.
	 */
	public int compareTo(SSM x) {
		if (qscore > x.qscore) return -1;
		if (qscore < x.qscore) return 1;
		
		if (expRatio > x.expRatio) return -1;
		if (expRatio < x.expRatio) return 1;
		
		if (Math.abs(ppmError) > Math.abs(x.ppmError)) return 1;
		if (Math.abs(ppmError) < Math.abs(x.ppmError)) return -1;
		
		if (c13 > x.c13) return 1;
		if (c13 < x.c13) return -1;
		
		return 0;
	}
	
	public String toString() {
		return String.format("%s\t%.3f\t%.4f\t%.4f\t%d\t%d\t%.2f\t%d\t%.3f\t%s", 
			peptide, mass, score, qscore, matchedIons, sigIons, ppmError, c13, expRatio, protSites);
	}
}
