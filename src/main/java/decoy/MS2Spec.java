/*
 * A peak list with precursor mass and collision energy. sortPeak orders the peaks by TPeak's
 * ordering, highest intensity first, and spectra compare by ascending NCE.
 */
package decoy;

import java.util.ArrayList;
import java.util.Collections;

public class MS2Spec extends ArrayList<TPeak> implements Comparable<MS2Spec> {
	double MW;
	double NCE;

	public MS2Spec(double mw, double nce) {
		this.MW = mw;
		this.NCE = nce;
	}

	public void sortPeak() {
		Collections.sort(this);
	}

	@Override
	public int compareTo(MS2Spec o) {
		if (NCE < o.NCE)
			return -1;
		else if (NCE > o.NCE)
			return 1;
		else
			return 0;
	}

}
