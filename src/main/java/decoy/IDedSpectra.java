/*
 * Holds one identified spectrum's peptide, charge, precursor mass, collision energy, modification
 * string and comment; addIons later attaches the peak count and the peaks grouped by string key.
 */
package decoy;

import java.util.ArrayList;
import java.util.HashMap;

public class IDedSpectra {
	String pept;
	int charge;
	double mw;
	double nce;
	String modstr;
	String comment;
	int peaknum;
	HashMap<String, ArrayList<TPeak>> annotatedIons;

	public IDedSpectra(String pept, int charge, double mw, double nce, String modstr, String comment) {
		this.pept = pept;
		this.charge = charge;
		this.mw = mw;
		this.nce = nce;
		this.modstr = modstr;
		this.comment = comment;
	}

	public void addIons(int num, HashMap<String, ArrayList<TPeak>> annos) {
		peaknum = num;
		annotatedIons = annos;
	}
}
