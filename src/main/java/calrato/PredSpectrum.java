/*
 * Holds the predicted fragment peaks of one peptide for each precursor charge and scores
 * experimental spectra against them. The constructor first parses the peptide string, with its
 * inline signed mass deltas, into modification sites and a neutral peptide mass, then stores a
 * peak list under its charge; add can store more charges later. getSimilarity greedily pairs
 * predicted and experimental peaks within a fragment tolerance and turns their summed intensity
 * products into an angle-based score. writeSpectraInMSP prints every stored charge as an MSP
 * entry, and instances sort by peptide mass.
 */
package calrato;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class PredSpectrum implements Comparable<PredSpectrum>, Serializable {

	/**
	 * predictedPeaks gets maxCharge+1 slots, so a charge is used directly as the index.
	 */
	static int maxCharge = 6;
	static int XXX_maxFragCharge = 2;
	
	String peptide;
	String protSites;
	double peptMass;
	int XXX_peptLen;
	/**
	 * Indexed [charge][peak][0 = m/z, 1 = intensity]; a null slot means no peaks for that charge.
	 */
	float[][][] predictedPeaks;
	/**
	 * Summed mass delta per residue index, with -1 for deltas written before the first residue.
	 */
	HashMap<Integer, Double> modifications;
	
	
	public PredSpectrum(String pept, String sites, double pmz, int cs, ArrayList<RawPeak> peakList, boolean doSqrt, boolean usePmz) {
		peptide = pept;
		protSites = sites;
		predictedPeaks = new float[maxCharge+1][][];
		modifications = new HashMap<Integer, Double>();
		// Called for its side effects of filling modifications, peptMass and XXX_peptLen; the
		// returned fragment mass list is dropped.
		getMassList();
		// Replaces the sequence-derived mass with the neutral mass from the precursor m/z, e.g.
		// pmz 500.5 at charge 2 gives (500.5-1.007276035)*2 = 998.98544793.
		if (usePmz == true) peptMass =  (pmz-Mass.Proton)*cs;
		
		add(cs, peakList, doSqrt);		
	}
	
	/**
	 * Overwrites any peaks already stored for cs; without doSqrt the raw intensities are copied as
	 * floats.
	 */
	public void add(int cs, ArrayList<RawPeak> peakList, boolean doSqrt) {
		
		if (!doSqrt) {
			float[][] normPeaks = new float[peakList.size()][2];
			
			for (int i=0;i<peakList.size();i++) {
				normPeaks[i][0] = (float)peakList.get(i).mz;
				normPeaks[i][1] = (float)peakList.get(i).it;
			}
			
			predictedPeaks[cs] = normPeaks;
			
		} else predictedPeaks[cs] = Utils.sqrtNormalize(peakList);
	}
	
	/**
	 * The stored peaks and experimental must both be in ascending m/z, since each scan resumes
	 * from start instead of restarting. Returns null if nothing is stored for cs or if no peaks
	 * fall within fragTol.
	 */
	public double[] getSimilarity(ArrayList<RawPeak> experimental, int cs, double fragTol, double sigCut) {
		float[][] predicted = predictedPeaks[cs];
		if (predicted==null) return null;
				
		ArrayList<RawPeak> matchedExpr = new ArrayList<RawPeak>();
		int start = 0;
		
		// Collects every experimental peak within fragTol of some predicted peak; moving start
		// past the last match keeps a peak from being collected twice when windows overlap.
		for (int i=0;i<predicted.length;i++) {
			double lowerBound = predicted[i][0]-fragTol;
			double upperBound = predicted[i][0]+fragTol;
			int mat = -1;
			
			for (int k=start;k<experimental.size();k++) {
				if (experimental.get(k).mz<lowerBound) continue;
				if (experimental.get(k).mz>upperBound) {
					start = k;
					break;
				}
				
				matchedExpr.add(experimental.get(k));
				mat = k;
			}
			
			if (mat!=-1) start = mat+1;
		}
		
		if (matchedExpr.size()==0) return null;
		
		// Normalization sees only the matched experimental peaks, not the whole spectrum.
		float[][] normExpr = Utils.sqrtNormalize(matchedExpr);
		
		// Candidate pairing of a predicted peak with a matched experimental peak; compareTo puts
		// higher scores first.
		class Product implements Comparable<Product> {
			int pred;
			int expr;
			double score;
			
			public Product(int p, int e, double s) {
				pred = p;
				expr = e;
				score = s;
			}

			public int compareTo(Product x) {
				if (score>x.score) return -1;
				if (score<x.score) return 1;
				return 0;
			}
		}
		
		ArrayList<Product> productList = new ArrayList<Product>();
		start = 0;
		
		for (int i=0;i<predicted.length;i++) {
			double lowerBound = predicted[i][0]-fragTol;
			double upperBound = predicted[i][0]+fragTol;
			int matchHit = 0;
			
			for (int k=start;k<matchedExpr.size();k++) {
				if (matchedExpr.get(k).mz<lowerBound) continue;
				if (matchedExpr.get(k).mz>upperBound) {
					// Rewinds to this predicted peak's first hit, so the next predicted peak,
					// whose window may overlap, can pair with the same experimental peaks.
					start = k-matchHit;
					break;
				}
				
				productList.add(new Product(i, k, predicted[i][1]*normExpr[k][1]));
				matchHit++;
			}
		}
		
		if (productList.size()==0) return null;
		Collections.sort(productList);
		HashSet<Integer> predUsed = new HashSet<Integer>();
		HashSet<Integer> exprUsed = new HashSet<Integer>();
								
		// Counts start at 0.01, so three accepted pairs report 3.01.
		double matchCount=0.01;
		double sigCount=0.01;
		double matchIntensity = 0;
		double cosine = 0;
		
		// Greedy one-to-one assignment: a pair is taken only if neither peak was used by a
		// stronger pair.
		for (Product p : productList) {
			if (exprUsed.contains(p.expr)) continue;
			if (predUsed.contains(p.pred)) continue;
			
			cosine += p.score;
			
			//count peaks that are significant in both spectra
			if ((normExpr[p.expr][1] > sigCut) && (predicted[p.pred][1] > sigCut)) {
				sigCount++;
			}
			
			matchIntensity += matchedExpr.get(p.expr).it;
			matchCount++;
			predUsed.add(p.pred);
			exprUsed.add(p.expr);
		}		
				
		// Math.acos returns NaN above 1, so the sum is capped.
		if (cosine > 1) cosine = 1;
			
		// Holds the angle score, the matched pair count, the pairs above sigCut in both spectra,
		// and the summed raw experimental intensity of the taken pairs.
		double[] values = new double[4];
		// Maps the cosine to a normalized spectral contrast angle: 1 gives 1, 0 gives 0, and 0.5
		// gives 1 - 2*(pi/3)/pi = 1/3.
		values[0] = 1 - 2*Math.acos(cosine)/Math.PI;
		values[1] = matchCount;
		values[2] = sigCount;
		values[3] = matchIntensity;
			
		return values;
	}
	
	public void writeSpectraInMSP(PrintWriter out, double updatedPM) {
		
		for (int cs=0;cs<predictedPeaks.length;cs++) {
			if (predictedPeaks[cs]==null) continue;
			
			out.println(String.format("Name: %s/%d_%s", peptide, cs, "xx"));
			// Precursor m/z for this charge from the neutral mass, e.g.
			// (998.98544793+2*1.007276035)/2 = 500.5.
			out.println(String.format("MW: %.4f", (updatedPM+cs*Mass.Proton)/cs));
			out.println("Comment: xx");
			out.println(String.format("Num peaks: %d", predictedPeaks[cs].length));
			
			for (int p=0;p<predictedPeaks[cs].length;p++) {
				out.println(String.format("%.6f\t%.6f\tx", predictedPeaks[cs][p][0], predictedPeaks[cs][p][1]));
			}
			
			out.println();
		}
	}
	
	/**
	 * Parses "PEPS+79.966K" into residues "PEPSK" with +79.966 on index 3. Returns sorted neutral
	 * prefix masses without water and suffix masses with water, each with an extra copy minus
	 * beta_elimination when the fragment contains a +79.966 site.
	 */
	private ArrayList<Double> getMassList() {
		//split the peptide string into residues and modification deltas
		StringBuffer seq = new StringBuffer();
		StringBuffer delta = new StringBuffer();
		ArrayList<Integer> msite = new ArrayList<Integer>();
		ArrayList<String> msdelta = new ArrayList<String>();
		
		int pep_len = peptide.length();		
		boolean prevAA = true; //whether the previous character was an AA or part of a delta
		
		for (int i=0;i<pep_len;i++) {

			if (Character.isLetter(peptide.charAt(i))) {
				seq.append(peptide.charAt(i));
				if (prevAA==false) {
					msdelta.add(delta.toString());
					delta = new StringBuffer();				
				}
				prevAA = true;
			} else {
				if (prevAA==true) {
					// A delta before any letter is N-terminal and is keyed -1.
					if (seq.length()==0) msite.add(-1);
					else msite.add(seq.length()-1);
					
					prevAA = false;
					delta.append(peptide.charAt(i));
				} else {
					if (prevAA==false) {
						// A sign inside a delta starts a new delta on the same residue; the deltas
						// of one site are added up in modifications.
						if (peptide.charAt(i)=='+' || peptide.charAt(i)=='-') {
							msdelta.add(delta.toString());
							delta = new StringBuffer();
							msite.add(msite.get(msite.size()-1));
							delta.append(peptide.charAt(i));
						} else {
							delta.append(peptide.charAt(i));	
						}
					}
				}
			}
		}

		// Flushes a delta that ends the string; its site is the last residue.
		if (prevAA == false) msdelta.add(delta.toString());
		
		//record modifications and the range of phosphorylated sites
		int pspmin = seq.length()-1;
		int pspmax = 0;

		for (int i=0;i<msite.size();i++) {
			modifications.put(msite.get(i), modifications.getOrDefault(msite.get(i), 0.0) + Double.parseDouble(msdelta.get(i)));
						
			if (msdelta.get(i).startsWith("+79.966")){
				if (pspmax<msite.get(i)) pspmax = msite.get(i);
				if (pspmin>msite.get(i)) pspmin = msite.get(i);
			}
		}
		
		ArrayList<Double> mList = new ArrayList<Double>();
		int endI = seq.length()-1;
		double target = modifications.getOrDefault(-1, 0.0);
		
		//generate all masses
		for (int j=0;j<endI;j++) {
			target += (Mass.getAAMass(seq.charAt(j))+modifications.getOrDefault(j, 0.0));
			mList.add(target);
			if (pspmin<=j) mList.add(target-Mass.beta_elimination);
		}
		
		// The full neutral mass is the last prefix plus the final residue, its delta and one
		// water.
		peptMass = target+Mass.getAAMass(seq.charAt(endI))+modifications.getOrDefault(endI, 0.0)+Mass.H2O;
		XXX_peptLen = seq.length();
		
		target = Mass.H2O;
		// Suffix masses for len-1 down to 1 residues; for the same example loss copies are added
		// for SK, PSK and EPSK.
		for (int j=endI;j>0;j--) {
			target += Mass.getAAMass(seq.charAt(j))+modifications.getOrDefault(j, 0.0);
			mList.add(target);
			if (j<=pspmax) mList.add(target-Mass.beta_elimination);
		}
		
		Collections.sort(mList);
		return mList;
	}

	/**
	 * Ascending by peptMass, which holds the precursor-derived mass when usePmz was set.
	 */
	public int compareTo(PredSpectrum p) {
		if (peptMass>p.peptMass) return 1;
		if (peptMass<p.peptMass) return -1;
		return 0;
	}
}
