/*
 * Provides monoisotopic masses of atoms, small groups and amino acid residues, plus conversions
 * between ppm and Dalton tolerances. Residue masses sit in a 26-slot table indexed by uppercase
 * letter minus 'A'. modifiedAminoAcidMass changes that shared table in place, so every later
 * lookup, peptide mass and PredSpectrum sees the fixed modification, while pureAAMass keeps the
 * unmodified values.
 */
package calrato;

import java.util.HashMap;
import java.util.HashSet;

public class Mass {
	
	public final static double Electron = 0.000549;
	public final static double Hydrogen = 1.007825035;
	public final static double Oxygen = 15.99491463;
	public final static double Nitrogen = 14.003074;
	public final static double Proton = 1.007276035;
	public final static double HO = 17.002739665;
	public final static double H2O = 18.0105647;
	public final static double NH3 = 17.026549105;
	public final static double A_ION_OFFSET = 27.99491463;
	public final static double IsotopeSpace = 1.00335;
	public final static double IMM_OFFSET = -26.987638595;
	public final static double beta_elimination = 97.9768957; // neutral loss of H3PO4
	
	//Amino acid residue masses indexed by letter (A=0 ... Z=25), 0 for unknown
	private static double[] aaMass = {71.03711, 0, 103.00919, 
														115.02694, 129.04259, 147.06841, 57.02146,
														137.05891, 113.08406, 0, 
														128.09496, 113.08406, 131.04049,114.04293,
														0, 97.05276, 128.05858, 156.10111,
														87.03203, 101.04768, 144.9596, 99.06841,
														186.07931, 0, 163.06333, 0};
	/**
	 * Holds the same values as aaMass, but modifiedAminoAcidMass never changes it.
	 */
	private static double[] pureAAMass = {71.03711, 0, 103.00919, 
														115.02694, 129.04259, 147.06841, 57.02146,
														137.05891, 113.08406, 0, 
														128.09496, 113.08406, 131.04049,114.04293,
														0, 97.05276, 128.05858, 156.10111,
														87.03203, 101.04768, 144.9596, 99.06841,
														186.07931, 0, 163.06333, 0};
	
	/**
	 * Only 'A' to 'Z' are valid; any other character gives an index outside the 26 slots and
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static double getAAMass(char aa) {
		return aaMass[aa-65];
	}
	
	public static int getNorminalAAMass(char aa) {
		return (int)aaMass[aa-65];
	}
	
	public static double getAAMass(byte aa) {
		return aaMass[aa-65];
	}

	public static double getPureAAMass(char aa) {
		return pureAAMass[aa-65];
	}
	
	// Returns -1 if the peptide contains a residue with unknown mass
	public static double getPepMass(String pept) {
		double mass=0;
		for (int i=0;i<pept.length();i++) {
			if (aaMass[pept.charAt(i)-65]==0) return -1;
			mass += aaMass[pept.charAt(i)-65];
		}
		return mass;
	}	
	
	public static double getMolecularWeight(String pept) {
		// Starting from H2O adds the terminal water, so "GA" gives 18.0105647+57.02146+71.03711 =
		// 146.0691347.
		double mass=H2O;
		for (int i=0;i<pept.length();i++) {
			if (aaMass[pept.charAt(i)-65]==0) return -1;
			mass += aaMass[pept.charAt(i)-65];
		}
		return mass;
	}
	
	public static int[] getAAIndexArray() {
		int[] arr = new int[500];
		
		for (int i=0;i<aaMass.length;i++) {
			arr[(int)aaMass[i]] = i+65;
		}
		
		return arr;		
	}
	
	public static HashSet<Integer> getIntMassSet() {
		HashSet<Integer> s = new HashSet<Integer>();
		
		s.add(128);
		s.add(156);
		
		return s;
	}

	public static HashMap<Integer, String> getMassToAA() {
		HashMap<Integer, String> cvtMap = new HashMap<Integer, String>();
		
		cvtMap.put(71, "A");
		cvtMap.put(103, "C");
		cvtMap.put(115, "DN");
		cvtMap.put(129, "EQ");
		cvtMap.put(147, "FM");
		cvtMap.put(57, "G");
		cvtMap.put(137, "H");
		cvtMap.put(113, "IL");
		cvtMap.put(128, "KQ");
		cvtMap.put(131, "M");
		cvtMap.put(114, "N");
		cvtMap.put(97, "P");
		cvtMap.put(156, "R");
		cvtMap.put(87, "S");
		cvtMap.put(101, "T");
		cvtMap.put(99, "V");
		cvtMap.put(186, "W");
		cvtMap.put(163, "Y");
		cvtMap.put(111, "Q");
		cvtMap.put(160, "C");
		
		return cvtMap;
	}
	
	
	public static boolean isWithinRange(double x, double min, double max) {
		if (x<min || x>max) return false;
		return true;
	}
	
	/**
	 * Adds to the current value, so repeated calls for one letter accumulate; a PredSpectrum reads
	 * aaMass when it is built.
	 */
	public static void modifiedAminoAcidMass(char AA, double fixedModification) {	
		aaMass[AA-65] +=  fixedModification;
		System.out.println(AA+" Mass -> "+aaMass[AA-65]);
	}
	
	public static String toFormatedValue(double aa) {
		return String.format("%.5f",aa);
	}	
	
	/**
	 * Example: 10 ppm at mass 1000 gives 1000/1000000*10 = 0.01 Da.
	 */
	public static double PPMtoDalton(double mass, double ppm) {
		return mass/1000000*ppm;
	}
	
		
	public static double DaltontoPPM(double mass, double dalton) {
		return DaltontoPPM(mass, dalton, true);
	}
	
	/**
	 * Inverse of PPMtoDalton, so 0.01 Da at mass 1000 gives 10 ppm; with abs false the sign of
	 * dalton is kept.
	 */
	public static double DaltontoPPM(double mass, double dalton, boolean abs) {
		if (abs) return Math.abs(1000000/mass*(dalton));
		else return 1000000/mass*(dalton);
	}
	
	
}
