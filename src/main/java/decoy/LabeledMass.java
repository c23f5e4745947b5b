/*
 * Fragment m/z values with their ion labels, ordered by m/z. The two getIonMz overloads build
 * every b and y ion up to the given charge for a peptide and return them in ascending m/z order.
 * One overload takes modification masses by residue index, the other by modification name.
 */
package decoy;

import calrato.Mass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

class LabeledMass implements Comparable<LabeledMass> {
	double mz;
	String label;

	public LabeledMass(double mz, String label) {
		this.mz = mz;
		this.label = label;
	}

	@Override
	public int compareTo(LabeledMass o) {
		if (mz > o.mz)
			return 1;
		else if (mz < o.mz)
			return -1;
		return 0;
	}

	public double getPPMShiftMass(double eppm) {
		// Shifts by eppm parts per million, e.g. mz 1000 and eppm 5 give 1000.005.
		return mz + eppm * mz / 1000000;
	}

	public double getDaShiftMass(double eda) {
		return mz + eda;
	}

	public static ArrayList<LabeledMass> getIonMz(String pept, int charge, TreeMap<Integer, Double> convertedMods)
			throws Exception {
		ArrayList<LabeledMass> imzList = new ArrayList<LabeledMass>();
		// Both loops stop one residue short, so a peptide of length n yields n-1 b and n-1 y ions
		// per charge; length 5 at charge 2 gives 16 entries.
		int endI = pept.length() - 1;
		double target = Mass.Proton;
		for (int i = 0; i < endI; i++) {
			// target is a running prefix sum, so the entry for b(i+1) includes every residue and
			// index-keyed modification up to i.
			target += Mass.getAAMass(pept.charAt(i)) + convertedMods.getOrDefault(i, 0.0);
			imzList.add(new LabeledMass(target, String.format("b%d", i + 1)));
			for (int cs = 2; cs <= charge; cs++) {
				// Charge cs adds cs-1 more protons and divides by cs.
				imzList.add(
						new LabeledMass((target + Mass.Proton * (cs - 1)) / cs, String.format("b%d^%d", i + 1, cs)));
			}
		}
		target = 19.017840735;
		// Builds y ions from the C-terminus, so index endI gives y1.
		for (int i = endI; i > 0; i--) {
			target += Mass.getAAMass(pept.charAt(i)) + convertedMods.getOrDefault(i, 0.0);
			imzList.add(new LabeledMass(target, String.format("y%d", endI - i + 1)));
			for (int cs = 2; cs <= charge; cs++) {
				imzList.add(new LabeledMass((target + Mass.Proton * (cs - 1)) / cs,
						String.format("y%d^%d", endI - i + 1, cs)));
			}
		}
		Collections.sort(imzList);
		return imzList;
	}

	public static ArrayList<LabeledMass> getIonMz(Peptide pept, int charge, HashMap<String,Double> modsMass)
			throws Exception {
		ArrayList<LabeledMass> imzList = new ArrayList<LabeledMass>();
		int endI = pept.size() - 1;
		double target = Mass.Proton;
		for (int i = 0; i < endI; i++) {
			// Modification masses are looked up by the residue's modification name; null or
			// unknown names add 0.
			target += Mass.getAAMass(pept.get(i).AA) + modsMass.getOrDefault(pept.get(i).modification, 0.0);
			imzList.add(new LabeledMass(target, String.format("b%d", i + 1)));
			for (int cs = 2; cs <= charge; cs++) {
				imzList.add(
						new LabeledMass((target + Mass.Proton * (cs - 1)) / cs, String.format("b%d^%d", i + 1, cs)));
			}
		}
		target = 19.017840735;
		for (int i = endI; i > 0; i--) {
			target += Mass.getAAMass(pept.get(i).AA) + modsMass.getOrDefault(pept.get(i).modification, 0.0);
			imzList.add(new LabeledMass(target, String.format("y%d", endI - i + 1)));
			for (int cs = 2; cs <= charge; cs++) {
				imzList.add(new LabeledMass((target + Mass.Proton * (cs - 1)) / cs,
						String.format("y%d^%d", endI - i + 1, cs)));
			}
		}
		Collections.sort(imzList);
		return imzList;
	}
}
