/*
 * Tests SLib's decoy and library builders on NIST-style spectra made by Fixtures.nist. The
 * builders move each target peak onto the decoy's ion of the same label, hand target intensities
 * to labels in the order a Prosit prediction ranks them, and swap fragments between peptides.
 * Peaks are compared by label through Fixtures.peaks, and the parsed ppm is used to recompute
 * where each peak must sit. It also checks the index shuffle, getAACode, TPeak annotation parsing
 * and LabeledMass ion lists.
 */
package decoy;

import static decoy.Fixtures.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SLibTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final TreeMap<Integer, Double> NO_MODS = new TreeMap<Integer, Double>();
	static final String[] LABELS = { "b2", "b3", "b4", "b5", "b6", "b7", "y2", "y3", "y4", "y5", "y6", "y7" };

	/**
	 * A carbamidomethyl mass at one residue index, the form LabeledMass.getIonMz takes for site
	 * modifications.
	 */
	static TreeMap<Integer, Double> cam(int site) {
		TreeMap<Integer, Double> mods = new TreeMap<Integer, Double>();
		mods.put(site, 57.021464);
		return mods;
	}

	/** A permutation of 1..12, and its reverse for the prediction that must not be chosen. */
	static double[] predicted(boolean chosen) {
		double[] it = new double[LABELS.length];
		for (int i = 0; i < it.length; i++)
			it[i] = chosen ? (i * 5) % 12 + 1 : 12 - (i * 5) % 12;
		return it;
	}

	/** The lines of the spectrum whose Name line starts with name. */
	static List<String> spectrum(List<String> lines, String name) {
		// Needs the exact Name line; the spectrum ends at the first blank line, which nist and
		// prosit write after each entry.
		List<String> rest = lines.subList(lines.indexOf(name), lines.size());
		return rest.subList(0, rest.indexOf(""));
	}

	/** Each decoy peak sits at the decoy's ion of its label, moved by its ppm. */
	static void assertAtDecoyIons(HashMap<String, double[]> peaks, String decoy, TreeMap<Integer, Double> mods) throws Exception {
		HashMap<String, LabeledMass> ions = ionsByLabel(decoy, mods);
		for (Map.Entry<String, double[]> e : peaks.entrySet())
			assertEquals(e.getKey(), ions.get(e.getKey()).getPPMShiftMass(e.getValue()[2]), e.getValue()[0], 1e-5);
	}

	@Test
	public void positionFixDecoyMovesModsAndKeepsIntensitiesPerLabel() throws Exception {
		// PEPTCDEK with CAM on the C at index 4; its 14 peaks get intensities 100 to 113 in m/z
		// order.
		File target = write(tmp.newFile(), nist("PEPTCDEK", "1(4,C,CAM)", cam(4), 100));
		File decoy = tmp.newFile(), csv = tmp.newFile();

		// Writes the decoy MSP and a Prosit input CSV for it.
		SLib.createPositionFixDecoy(target.getPath(), decoy.getPath(), csv.getPath());

		List<String> out = read(decoy);
		// C moves to index 3, and the Mods, Fullname and Protein (with XXX_) follow.
		assertEquals("Name: PEDCTPEK/2_1(3,C,CAM)", out.get(0));
		assertEquals("MW: 500.2500", out.get(1));
		assertEquals("Comment: Spec=Consensus Fullname=K.PEDCTPEK.A/2 Mods=1(3,C,CAM) Parent=500.2500 Protein=\"XXX_sp|P1|X_HUMAN\" "
				+ "NCE=30.0 Pep=Tryptic", out.get(2));
		assertEquals("Num peaks: 14", out.get(3));
		HashMap<String, double[]> decoyPeaks = peaks(out), targetPeaks = peaks(read(target));
		// Labels and per-label intensities stay the same; only the m/z moves to the decoy's ions.
		assertEquals(targetPeaks.keySet(), decoyPeaks.keySet());
		for (String label : targetPeaks.keySet())
			assertEquals(targetPeaks.get(label)[1], decoyPeaks.get(label)[1], 0);
		assertAtDecoyIons(decoyPeaks, "PEDCTPEK", cam(3));
		// The CSV takes the NCE from the comment, printed with two decimals.
		assertEquals(Arrays.asList("modified_sequence,collision_energy,precursor_charge", "PEDCTPEK,30.00,2"), read(csv));
	}

	@Test
	public void patternDecoyLaysTargetIntensitiesInThePredictedOrder() throws Exception {
		File target = write(tmp.newFile(), nist("PEPTCDEK", "1(4,C,CAM)", cam(4), 100));
		// The test expects the NCE 31 prediction, nearer the target's 30, to be used rather than
		// the one at 25.
		File prosit = write(tmp.newFile(), prosit("PEDCTPEK", 25, LABELS, predicted(false)) + prosit("PEDCTPEK", 31, LABELS, predicted(true)));
		File decoy = tmp.newFile();

		SLib.createDecoyBasedOnPattern(target.getPath(), prosit.getPath(), decoy.getPath());

		List<String> out = read(decoy);
		assertEquals("Name: PEDCTPEK/2_1(3,C,CAM)", out.get(0));
		HashMap<String, double[]> decoyPeaks = peaks(out), targetPeaks = peaks(read(target));
		// The prediction lists no b1 or y1, and those peaks keep their target intensities.
		assertEquals(targetPeaks.get("b1")[1], decoyPeaks.get("b1")[1], 0);
		assertEquals(targetPeaks.get("y1")[1], decoyPeaks.get("y1")[1], 0);
		// the target's other intensities are 100 + their rank by m/z; the strongest goes to the
		// label predicted strongest
		ArrayList<Double> pool = new ArrayList<Double>();
		for (String label : LABELS)
			pool.add(targetPeaks.get(label)[1]);
		pool.sort(null);
		double[] it = predicted(true);
		// pool is ascending, so a label ranked r by the prediction must receive the r-th smallest
		// target intensity.
		for (int i = 0; i < LABELS.length; i++)
			assertEquals(LABELS[i], pool.get((int) it[i] - 1), decoyPeaks.get(LABELS[i])[1], 0);
		assertAtDecoyIons(decoyPeaks, "PEDCTPEK", cam(3));
	}

	@Test
	public void patternDecoyKeepsLengthOneIonsAndHandsEachLabelItsTargetCount() throws Exception {
		// a second y3 peak, the weakest, and a SAMPLER spectrum with an unannotated peak
		String y3 = String.format("%.6f\t50\t\"y3/2.0ppm\"\n", ionsByLabel("PEPTCDEK", cam(4)).get("y3").mz);
		// The extra y3 goes right after Num peaks, raised to 15; SAMPLER gets an unannotated peak
		// and has no prediction at all.
		File target = write(tmp.newFile(), nist("PEPTCDEK", "1(4,C,CAM)", cam(4), 100).replace("Num peaks: 14\n", "Num peaks: 15\n" + y3)
				+ nist("SAMPLER", "0", NO_MODS, 300).replace("Num peaks: 12\n", "Num peaks: 13\n500.0\t1\t\"?\"\n"));
		String[] labels = new String[LABELS.length + 2];
		double[] it = new double[labels.length];
		// This prediction does list b1 and y1, strongest of all, ahead of the 12 labels in the
		// chosen ranking.
		labels[0] = "b1";
		labels[1] = "y1";
		it[0] = 30;
		it[1] = 29;
		System.arraycopy(LABELS, 0, labels, 2, LABELS.length);
		System.arraycopy(predicted(true), 0, it, 2, LABELS.length);
		File prosit = write(tmp.newFile(), prosit("PEDCTPEK", 30, labels, it));
		File decoy = tmp.newFile();

		SLib.createDecoyBasedOnPattern(target.getPath(), prosit.getPath(), decoy.getPath());

		List<String> out = read(decoy);
		// SAMPLER, without a prediction, is still written under its inner reverse.
		assertTrue(out.contains("Name: SELPMAR/2_0"));
		HashMap<String, double[]> targetPeaks = peaks(spectrum(read(target), "Name: PEPTCDEK/2_1(4,C,CAM)"));
		List<String> decoySpectrum = spectrum(out, "Name: PEDCTPEK/2_1(3,C,CAM)");
		// Collects every y3 intensity, since the map from Fixtures.peaks keeps only one peak per
		// label.
		ArrayList<Double> y3s = new ArrayList<Double>();
		for (String line : decoySpectrum) {
			String[] tok = line.split("\t");
			if (tok.length == 3 && tok[2].startsWith("\"y3/"))
				y3s.add(Double.parseDouble(tok[1]));
		}
		HashMap<String, double[]> decoyPeaks = peaks(decoySpectrum);
		// Even when predicted, b1 and y1 keep their target intensities.
		assertEquals(targetPeaks.get("b1")[1], decoyPeaks.get("b1")[1], 0);
		assertEquals(targetPeaks.get("y1")[1], decoyPeaks.get("y1")[1], 0);
		// y3, predicted strongest, takes the two strongest; b2, predicted weakest, the extra 50
		y3s.sort(null);
		assertEquals(Arrays.asList(112.0, 113.0), y3s);
		assertEquals(50, decoyPeaks.get("b2")[1], 0);
	}

	@Test
	public void swapFragmentsTradesPeaksWithinAGroup() throws Exception {
		// SLib.main reads three byfilt libraries from fixed absolute paths and writes a decoy MSP
		// and its Prosit CSV there; the test creates and deletes all five.
		String[] names = { "E:\\speclib\\human_hcd_tryp_good_byfilt.msp", "E:\\speclib\\human_hcd_tryp_best_byfilt.msp",
				"E:\\speclib\\human_hcd_semitryp_byfilt.msp", "E:\\speclib\\nist_swfrag.msp", "E:\\speclib\\nist_swfrag_prosit.csv" };
		try {
			write(new File(names[0]), nist("PEPTIDEK", "0", NO_MODS, 100));
			// PAGTIDEK shares its first and last residue with PEPTIDEK, so the two are grouped,
			// while SAMPLER stays alone.
			write(new File(names[1]), nist("PAGTIDEK", "0", NO_MODS, 200));
			write(new File(names[2]), nist("SAMPLER", "0", NO_MODS, 300));

			SLib.main(new String[0]);

			List<String> out = read(new File(names[3]));
			// each decoy with the file of its donor: the two P..K peptides swap, SAMPLER keeps its own
			String[] decoys = { "PEDITPEK", "PEDITGAK", "SELPMAR" };
			// donors[i] is the file whose per-label intensities decoy i must carry.
			int[] donors = { 1, 0, 2 };
			for (int i = 0; i < decoys.length; i++) {
				HashMap<String, double[]> decoyPeaks = peaks(spectrum(out, "Name: " + decoys[i] + "/2_0"));
				HashMap<String, double[]> donor = peaks(read(new File(names[donors[i]])));
				assertEquals(donor.keySet(), decoyPeaks.keySet());
				for (String label : donor.keySet())
					assertEquals(decoys[i] + " " + label, donor.get(label)[1], decoyPeaks.get(label)[1], 0);
				assertAtDecoyIons(decoyPeaks, decoys[i], NO_MODS);
			}
			assertEquals(Arrays.asList("modified_sequence,collision_energy,precursor_charge", "PEDITPEK,30.00,2", "PEDITGAK,30.00,2",
					"SELPMAR,30.00,2"), read(new File(names[4])));
		} finally {
			for (String name : names)
				new File(name).delete();
		}
	}

	@Test
	public void libraryFromPredictionsTakesTheClosestPredictedIntensities() throws Exception {
		File target = write(tmp.newFile(), nist("PEPTCDEK", "1(4,C,CAM)", cam(4), 100));
		double[] chosen = predicted(true);
		// A zero prediction for b2; the expected library drops that peak, leaving 11.
		chosen[0] = 0;
		File prosit = write(tmp.newFile(), prosit("PEPTCDEK", 25, LABELS, predicted(false)) + prosit("PEPTCDEK", 31, LABELS, chosen));
		File lib = tmp.newFile();

		SLib.createLibraryBasedOnPattern(target.getPath(), prosit.getPath(), lib.getPath());

		List<String> out = read(lib);
		assertEquals("Name: PEPTCDEK/2_1(4,C,CAM)", out.get(0));
		assertEquals("Num peaks: 11", out.get(3));
		HashMap<String, double[]> peaks = peaks(out);
		HashMap<String, LabeledMass> ions = ionsByLabel("PEPTCDEK", cam(4));
		assertEquals(11, peaks.size());
		assertNull(peaks.get(LABELS[0]));
		for (int i = 1; i < LABELS.length; i++) {
			// Intensities are the predicted values, and m/z is the target's ion of that label, to
			// within 1e-4.
			assertEquals(chosen[i], peaks.get(LABELS[i])[1], 1e-6);
			assertEquals(ions.get(LABELS[i]).mz, peaks.get(LABELS[i])[0], 1e-4);
		}
	}

	@Test
	public void shuffleMovesEveryIndexWithinItsHalf() throws Exception {
		for (int size : new int[] { 10, 1500 }) {
			ArrayList<Integer> indices = new ArrayList<Integer>();
			for (int i = 0; i < size; i++)
				indices.add(i);
			// Every index must move, the values must stay a permutation, and for 1500 each value
			// stays on its own side of 749/750.
			SLib.shuffleArrayFromTo(indices, 0, size - 1);
			for (int i = 0; i < size; i++) {
				assertNotEquals(i, (int) indices.get(i));
				if (size > 1000)
					assertEquals(i <= 749, indices.get(i) <= 749);
			}
			indices.sort(null);
			assertEquals(size - 1, (int) indices.get(size - 1));
			assertEquals(size, new java.util.HashSet<Integer>(indices).size());
		}
	}

	@Test
	public void codesPeaksAndIons() throws Exception {
		// P is 15 and K is 10 counting from A as 0, so the first and last residues give 15*26 +
		// 10.
		assertEquals(15 * 26 + 10, SLib.getAACode("PEPTIDEK"));

		// The first non-internal b/y entry is taken, here b3^2 with -1.5 ppm; a precursor-only
		// annotation leaves type null.
		TPeak tp = new TPeak(1, 2, "\"int-y2/0.3ppm,b3^2/-1.5ppm,y4/2ppm\"");
		assertEquals("b3^2", tp.type);
		assertEquals(-1.5, tp.ppm, 0);
		assertNull(new TPeak(1, 2, "\"p^2/1.0ppm\"").type);

		TreeMap<Integer, Double> acetyl = new TreeMap<Integer, Double>();
		acetyl.put(0, 42.010565);
		// With acetyl on the first residue, GAK at charge 2 gives b1, b2, y1 and y2 at charges 1
		// and 2, eight ions sorted by m/z.
		ArrayList<LabeledMass> ions = LabeledMass.getIonMz("GAK", 2, acetyl);
		assertEquals(8, ions.size());
		HashMap<String, LabeledMass> byLabel = new HashMap<String, LabeledMass>();
		for (int i = 0; i < ions.size(); i++) {
			byLabel.put(ions.get(i).label, ions.get(i));
			if (i > 0)
				assertTrue(ions.get(i - 1).mz <= ions.get(i).mz);
		}
		// b1 is G plus acetyl plus a proton, y1 is K plus water plus a proton, and the doubly
		// charged form adds a second proton and then halves.
		double b1 = 57.02146 + 42.010565 + 1.007276035, y1 = 128.09496 + 18.0105647 + 1.007276035;
		assertEquals(b1, byLabel.get("b1").mz, 1e-6);
		assertEquals((b1 + 1.007276035) / 2, byLabel.get("b1^2").mz, 1e-6);
		assertEquals(y1, byLabel.get("y1").mz, 1e-6);
		assertEquals(y1 + 71.03711, byLabel.get("y2").mz, 1e-6);
	}
}
