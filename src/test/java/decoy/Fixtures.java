package decoy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Small NIST-style and Prosit-style inputs for the tests, and the reading of what the tools write.
 */
class Fixtures {
	/**
	 * Like Runnable, but run may throw checked exceptions.
	 */
	interface Job {
		void run() throws Exception;
	}

	static File write(File file, CharSequence text) throws Exception {
		Files.write(file.toPath(), text.toString().getBytes());
		return file;
	}

	static List<String> read(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	/** What the job prints. */
	static String capture(Job job) throws Exception {
		// System.out is restored even when the job throws. The stream flushes automatically, so
		// buf holds everything printed.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	/**
	 * A charge-2 spectrum with every singly charged b/y ion, moved by +1.2 ppm (b) or -0.8 ppm (y);
	 * intensities are base, base+1, ... in m/z order.
	 */
	static String nist(String seq, String mods, TreeMap<Integer, Double> siteMods, int base) throws Exception {
		// Charge 1 gives only singly charged ions, 14 for an 8-residue peptide. getIonMz returns
		// them in m/z order, which the intensities follow.
		ArrayList<LabeledMass> ions = LabeledMass.getIonMz(seq, 1, siteMods);
		// MW, Parent, protein and NCE are the same for every sequence.
		StringBuilder s = new StringBuilder(String.format("Name: %s/2_%s\nMW: 500.2500\nComment: Spec=Consensus Fullname=K.%s.A/2 "
				+ "Mods=%s Parent=500.2500 Protein=\"sp|P1|X_HUMAN\" NCE=30.0 Pep=Tryptic\nNum peaks: %d\n", seq, mods, seq, mods, ions.size()));
		for (int i = 0; i < ions.size(); i++) {
			double ppm = ions.get(i).label.startsWith("b") ? 1.2 : -0.8;
			s.append(String.format("%.6f\t%d\t\"%s/%.1fppm\"\n", ions.get(i).getPPMShiftMass(ppm), base + i, ions.get(i).label, ppm));
		}
		return s.append("\n").toString();
	}

	/** A Prosit prediction of a charge-2 peptide. */
	static String prosit(String seq, double nce, String[] labels, double[] intensities) {
		// The peaks sit at 100, 101, ... in label order, not at real ion m/z, all with 0 ppm.
		StringBuilder s = new StringBuilder(String.format("Name: %s/2\nMW: 999.5\nComment: Parent=500.25 Collision_energy=%.1f "
				+ "proteotypicity=0.5\nNum peaks: %d\n", seq, nce, labels.length));
		for (int i = 0; i < labels.length; i++)
			s.append(String.format("%.4f\t%.4f\t\"%s/0.0ppm\"\n", 100.0 + i, intensities[i], labels[i]));
		return s.append("\n").toString();
	}

	/** The peaks of the lines given, by label: m/z, intensity and ppm. */
	static HashMap<String, double[]> peaks(List<String> lines) {
		// Only three-column peak lines count. The label is the text between the opening quote and
		// '/'. A repeated label overwrites the earlier peak.
		HashMap<String, double[]> peaks = new HashMap<String, double[]>();
		for (String line : lines) {
			String[] tok = line.split("\t");
			if (tok.length != 3)
				continue;
			String label = tok[2].substring(1, tok[2].indexOf('/'));
			double ppm = Double.parseDouble(tok[2].substring(tok[2].indexOf('/') + 1, tok[2].indexOf("ppm")));
			peaks.put(label, new double[] { Double.parseDouble(tok[0]), Double.parseDouble(tok[1]), ppm });
		}
		return peaks;
	}

	/** The m/z of each ion of a peptide, by label. */
	static HashMap<String, LabeledMass> ionsByLabel(String seq, TreeMap<Integer, Double> siteMods) throws Exception {
		HashMap<String, LabeledMass> ions = new HashMap<String, LabeledMass>();
		// Charge 2 adds the doubly charged "^2" labels, so both kinds resolve.
		for (LabeledMass lm : LabeledMass.getIonMz(seq, 2, siteMods))
			ions.put(lm.label, lm);
		return ions;
	}
}
