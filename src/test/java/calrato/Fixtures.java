/*
 * Builds test inputs as text. Fragment ion lists come from residue masses, and MSP library entries
 * and MGF blocks carry those ions at intensity 100. The MSP MW line and the MGF PEPMASS both hold
 * the m/z from mz(), which ties library precursors to spectrum precursors.
 */
package calrato;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small inputs for the tests, written into their temporary folders.
 */
class Fixtures {
	static File write(File file, CharSequence text) throws Exception {
		Files.write(file.toPath(), text.toString().getBytes());
		return file;
	}

	static List<String> read(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	/** Singly charged b and y ions of an unmodified peptide, by m/z. */
	static ArrayList<Double> ions(String seq) {
		ArrayList<Double> ions = new ArrayList<Double>();
		// b starts at one proton and y at water plus a proton; each step adds the next residue
		// from either end, so an 8-residue peptide yields 14 ions.
		double b = Mass.Proton, y = Mass.H2O + Mass.Proton;
		for (int i = 0; i < seq.length() - 1; i++) {
			ions.add(b += Mass.getAAMass(seq.charAt(i)));
			ions.add(y += Mass.getAAMass(seq.charAt(seq.length() - 1 - i)));
		}
		Collections.sort(ions);
		return ions;
	}

	static double mz(double mass, int charge) {
		// For example, mz(1000, 2) is 500 plus one proton.
		return mass / charge + Mass.Proton;
	}

	/** One search-library entry of charge 2. */
	static String msp(String peptide, double pmz, List<Double> peaks) {
		// MW holds the precursor m/z, not the neutral mass; SpecLibraryTest converts it back.
		StringBuilder s = new StringBuilder(String.format("Name: %s/2_0\nMW: %.5f\nComment: x\n", peptide, pmz));
		for (double p : peaks)
			s.append(String.format("%.5f\t100\t\"?\"\n", p));
		return s.append("\n").toString();
	}

	static String mgf(String title, double pmz, String charge, List<Double> peaks) {
		StringBuilder s = new StringBuilder(
				String.format("BEGIN IONS\nTITLE=%s\nSCANS=7\nPEPMASS=%.5f 1000\nCHARGE=%s\n", title, pmz, charge));
		for (double p : peaks)
			s.append(String.format("%.5f 100\n", p));
		return s.append("END IONS\n").toString();
	}

	static ArrayList<RawPeak> peaks(List<Double> mzs) {
		ArrayList<RawPeak> peaks = new ArrayList<RawPeak>();
		for (double mz : mzs)
			peaks.add(new RawPeak(mz, 100));
		return peaks;
	}
}
