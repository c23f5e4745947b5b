/*
 * Tests SpecLibrary loading, decoy writing and search, PredSpectrum similarity, and the Mass and
 * Utils sequence helpers. The entries are built in memory or written to a temp folder. Search
 * results are read through SSM fields, with protSites used as a tag to tell entries apart.
 */
package calrato;

import static calrato.Fixtures.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpecLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Turns the MW line after each Name line, a charge-2 m/z, back into a neutral mass; it relies
	 * on MW directly following Name, as Fixtures.msp writes it.
	 */
	static HashMap<String, Double> neutralMasses(File msp) throws Exception {
		HashMap<String, Double> masses = new HashMap<String, Double>();
		List<String> lines = read(msp);
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).startsWith("Name: ")) {
				String name = lines.get(i).substring(6, lines.get(i).indexOf('/'));
				masses.put(name, (Double.parseDouble(lines.get(i + 1).substring(4)) - Mass.Proton) * 2);
			}
		return masses;
	}

	@Test
	public void precursorSwapMovesEveryMassByAtLeastDelta() throws Exception {
		String[] peptides = { "PEPTIDEK", "SAMPLERK", "LVNELTEFAK", "GGGGGK" };
		StringBuilder s = new StringBuilder();
		for (String p : peptides)
			s.append(msp(p, mz(Mass.getMolecularWeight(p), 2), ions(p)));
		File lib = write(tmp.newFile("lib.msp"), s), decoy = tmp.newFile("swap.msp");
		SpecLibrary speclib = new SpecLibrary();
		speclib.cSpecLibrary(new ArrayList<String>(Arrays.asList(lib.getPath())), false, 2, false, true);

		// Each entry must keep its peptide but move its neutral mass by at least 8 Da, and the
		// written file must load back with all entries.
		speclib.generatePrecursorSwapDecoy(decoy.getPath(), 8.0);

		HashMap<String, Double> before = neutralMasses(lib), after = neutralMasses(decoy);
		assertEquals(before.keySet(), after.keySet());
		for (String p : peptides)
			assertTrue(p, Math.abs(after.get(p) - before.get(p)) >= 8.0);
		SpecLibrary back = new SpecLibrary();
		back.cSpecLibrary(new ArrayList<String>(Arrays.asList(decoy.getPath())), false, 2, false, true);
		assertEquals(peptides.length, back.size());
	}

	static String block(String peptide, int charge, double pmz, List<Double> peaks) {
		// An MGF-style library block with sequence, charge, precursor m/z, a fixed SITES value and
		// peaks at intensity 100.
		StringBuilder s = new StringBuilder(String.format("BEGIN IONS\nSEQ=%s\nCHARGE=%d+\nPEPMASS=%.5f\nSITES=sp|P1\n", peptide, charge, pmz));
		for (double p : peaks)
			s.append(String.format("%.5f 100\n", p));
		return s.append("END IONS\n").toString();
	}

	@Test
	public void mgfLibraryFoldsChargesIntoOneEntry() throws Exception {
		String p = "PEPTIDEK";
		double mass = Mass.getMolecularWeight(p);
		ArrayList<Double> charge3 = new ArrayList<Double>();
		for (double ion : ions(p))
			charge3.add(mz(ion - Mass.Proton, 2) + 1000);
		// PEPTIDEK at charges 2, 3 and 4 and a modified ASPTK at 2 and 3 must fold into 2 entries,
		// with the modification dropped from the sequence.
		File lib = write(tmp.newFile(), block(p, 2, mz(mass, 2), ions(p)) + block(p, 3, mz(mass, 3), charge3)
				+ block(p, 4, mz(mass, 4), charge3.subList(0, 3)) + block("AS+79.966PTK", 2, 300, ions("ASPTK"))
				+ block("AS+79.966PTK", 3, 200, charge3.subList(0, 3)));
		SpecLibrary speclib = new SpecLibrary(lib.getPath(), true, 2, true, true);
		assertEquals(2, speclib.size());

		// A charge-3 search with the charge-3 peaks must find PEPTIDEK and report its SITES.
		ArrayList<SSM> results = speclib.search(peaks(charge3), 3, mass, 0.01, 0.05, 0, 0, 1400, 0.1);
		assertEquals(1, results.size());
		assertEquals(p, results.get(0).peptide);
		assertEquals("sp|P1", results.get(0).protSites);
		assertEquals(new HashSet<String>(Arrays.asList(p, "ASPTK")), speclib.getAllSequences());

		File printed = tmp.newFile();
		// The printed line count is the sum of peaks over every stored charge: 14, 14 and 3 for
		// PEPTIDEK, 8 and 3 for ASPTK.
		speclib.print(printed.getPath());
		// ASPTK has no charge-4 spectrum
		assertEquals(14 + 14 + 3 + 8 + 3, read(printed).size());
	}

	@Test
	public void searchKeepsThePpmWindowAndIsotopesAndOrdersBestFirst() {
		String p = "PEPTIDEK";
		double mass = Mass.getMolecularWeight(p);
		ArrayList<Double> ions = ions(p);
		SpecLibrary speclib = new SpecLibrary();
		// Candidates: half the ions under another name, all ions, and all ions with a neutral mass
		// 0.05 Da heavier.
		speclib.add(new PredSpectrum("PEPTLDEK", "half", mz(mass, 2), 2, peaks(ions.subList(0, 7)), true, true));
		speclib.add(new PredSpectrum(p, "full", mz(mass, 2), 2, peaks(ions), true, true));
		speclib.add(new PredSpectrum("PEPTIDER", "far", mz(mass + 0.05, 2), 2, peaks(ions), true, true));
		speclib.sort(null);

		// The window is 10 ppm of the mass in Da, under 0.01 Da here, so the 0.05 Da entry is out;
		// the full match ranks above the half.
		ArrayList<SSM> results = speclib.search(peaks(ions), 2, mass, mass / 1e6 * 10, 0.05, 0, 0, 1400, 0.1);
		assertEquals(2, results.size());
		assertEquals("full", results.get(0).protSites);
		assertEquals("half", results.get(1).protSites);

		// A precursor one isotope spacing heavier matches within 1 ppm only when the 13C range
		// reaches +1, and then reports c13 = 1; with range 0 nothing matches even at 10 ppm.
		results = speclib.search(peaks(ions), 2, mass + Mass.IsotopeSpace, mass / 1e6, 0.05, 0, 1, 1400, 0.1);
		assertEquals(2, results.size());
		assertEquals(1, results.get(0).c13);
		assertTrue(speclib.search(peaks(ions), 2, mass + Mass.IsotopeSpace, mass / 1e6 * 10, 0.05, 0, 0, 1400, 0.1).isEmpty());
	}

	@Test
	public void similarityScoresAndPairsEachPeakOnce() {
		ArrayList<Double> ions = ions("PEPTIDEK");
		PredSpectrum ps = new PredSpectrum("PEPTIDEK", "T", 500, 2, peaks(ions), true, true);
		// Identical peaks score 1 in the first value; no peak within tolerance, or a charge other
		// than the entry's, gives null.
		assertEquals(1.0, ps.getSimilarity(peaks(ions), 2, 0.05, 0.1)[0], 1e-3);
		assertNull(ps.getSimilarity(peaks(Arrays.asList(50.0, 60.0)), 2, 0.05, 0.1));
		assertNull(ps.getSimilarity(peaks(ions), 3, 0.05, 0.1));

		PredSpectrum pair = new PredSpectrum("PEPTIDEK", "T", 500, 2, peaks(Arrays.asList(100.0, 100.02)), true, true);
		// Two predicted peaks lie within 0.05 of one observed peak, and the second value must be
		// exactly 1.01.
		assertEquals(1.01, pair.getSimilarity(peaks(Arrays.asList(100.01)), 2, 0.05, 0.1)[1], 1e-9);
	}

	@Test
	public void massesAndSequences() {
		// An unknown residue letter makes both mass functions return -1; molecular weight is
		// residue masses plus water.
		assertEquals(-1, Mass.getPepMass("PEPBK"), 0);
		assertEquals(-1, Mass.getMolecularWeight("PEPBK"), 0);
		assertEquals(57.02146 + 71.03711 + Mass.H2O, Mass.getMolecularWeight("GA"), 1e-9);
		// Flanking residues around dots and +mass modifications are removed.
		assertEquals("PEPSTIDEK", Utils.getPeptideSequence("K.PEPS+79.966TIDEK.R"));
		assertEquals("CPEK", Utils.getPeptideSequence("C+57.021PEK"));
	}
}
