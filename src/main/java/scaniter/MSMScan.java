package scaniter;

import java.util.ArrayList;

import calrato.Mass;
import calrato.RawPeak;

/**
 * One spectrum searched at one charge; its peaks are sorted by m/z.
 */
public class MSMScan {
	/**
	 * index is the block's 1-based position in the MGF file and is shared by every charge of that
	 * block; scanNo stays -1 when the block has no SCANS line.
	 */
	int index;
	int scanNo;
	String title;
	double pmz;
	int charge;
	ArrayList<RawPeak> peakList;

	public MSMScan(int index, int scanNo, String title, double pmz, int charge, ArrayList<RawPeak> peakList) {
		this.index = index;
		this.scanNo = scanNo;
		this.title = title;
		this.pmz = pmz;
		this.charge = charge;
		this.peakList = peakList;
	}

	public int getCharge() {
		return charge;
	}

	/**
	 * Neutral mass from m/z: (pmz - proton) * charge.
	 */
	public double getObservedMW() {
		// For example, pmz 500 at charge 2 gives 1000 minus two proton masses.
		return (pmz - Mass.Proton) * charge;
	}

	public ArrayList<RawPeak> getPeakList() {
		return peakList;
	}

	/**
	 * Sums the raw intensities, so an empty peak list gives 0.
	 */
	public double getTIC() {
		double TIC = 0;
		for (RawPeak rp : peakList)
			TIC += rp.getIT();
		return TIC;
	}

	/**
	 * Index, scan number, title, precursor m/z and charge, tab-separated: the columns that come
	 * before the match in a result row.
	 */
	public String toString() {
		// %.3f rounds the m/z, so a precursor of 500 prints as 500.000.
		return String.format("%d\t%d\t%s\t%.3f\t%d", index, scanNo, title, pmz, charge);
	}
}
