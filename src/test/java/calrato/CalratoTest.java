/*
 * Tests the search end to end and in parts. Each test writes MSP libraries and MGF spectra built
 * by Fixtures into a JUnit temporary folder. It then runs Calrato, SpecLibrary, ScanIterator or
 * the reporter-ion filter on them and reads the written rows back. Result rows are tab-separated
 * with 16 columns. The tests read column 3 as the title, 6 as the peptide, 14 as ExpRatio and 15
 * as the sites, which hold TARGET or an XXX_-prefixed name.
 */
package calrato;

import static calrato.Fixtures.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scaniter.MSMScan;
import scaniter.ScanIterator;

public class CalratoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keeps the first and last residue and reverses those between, so PEPTIDEK becomes PEDITPEK;
	 * the argument needs at least two characters, or substring(1, length - 1) fails.
	 */
	static String innerReverse(String p) {
		return p.charAt(0) + new StringBuilder(p.substring(1, p.length() - 1)).reverse().toString() + p.charAt(p.length() - 1);
	}

	/**
	 * Writes the MSP text to a fresh temp file and loads it as a one-file library.
	 */
	SpecLibrary library(String msp) throws Exception {
		SpecLibrary lib = new SpecLibrary();
		lib.cSpecLibrary(new ArrayList<String>(Arrays.asList(write(tmp.newFile(), msp).getPath())), true, 2, true, true);
		return lib;
	}

	@Test
	public void searchNamesTheTargetPeptideOfEachSpectrum() throws Exception {
		String[] peptides = { "PEPTIDEK", "SAMPLERK", "LVNELTEFAK" };
		StringBuilder target = new StringBuilder(), decoy = new StringBuilder(), spectra = new StringBuilder();
		for (int i = 0; i < peptides.length; i++) {
			String p = peptides[i], d = innerReverse(p);
			// The target, its decoy and the spectrum share this charge-2 m/z, so both library
			// entries compete for the same spectrum.
			double pmz = mz(Mass.getMolecularWeight(p), 2);
			target.append(msp(p, pmz, ions(p)));
			decoy.append(msp(d, pmz, ions(d)));
			// Each spectrum carries exactly the target's b/y ions, so the target should outscore
			// its reversed decoy.
			spectra.append(mgf("scan" + i, pmz, "2+", ions(p)));
		}
		File dir = tmp.newFolder("spectra");
		File mgf = write(new File(dir, "run1.mgf"), spectra);
		File project = new File(tmp.getRoot(), "project.txt");
		// Spectra names a folder; each MGF in it is expected to get its result beside it as
		// name_calrato.tsv.
		File params = write(tmp.newFile("params.txt"), "Project=" + project + "\nTargetLib=" + write(tmp.newFile("t.msp"), target)
				+ "\nDecoyLib=" + write(tmp.newFile("d.msp"), decoy) + "\nSpectra=" + dir + "\nPeptTolerance=10\nFragTolerance=0.05\n");

		Calrato.main(new String[] { "-i", params.getPath() });

		File result = new File(dir, "run1_calrato.tsv");
		List<String> rows = read(result);
		// One header row plus one match per spectrum: three spectra give four rows, in spectrum
		// order.
		assertEquals(4, rows.size());
		for (int i = 0; i < peptides.length; i++) {
			String[] tok = rows.get(i + 1).split("\t");
			assertEquals(16, tok.length);
			assertEquals("scan" + i, tok[3]);
			assertEquals(peptides[i], tok[6]);
			assertEquals("TARGET", tok[15]);
		}
		// The project file records each analysed MGF with its result path after "Analysis= ".
		assertTrue(read(project).contains("Analysis= " + mgf + ", " + result));
		// Afterwards only the MGF and its result are in the spectra folder.
		assertEquals(2, dir.list().length);
	}

	@Test
	public void shiftedSearchMatchesEntriesTenDaltonsHeavier() throws Exception {
		String p = "PEPTIDEK";
		// The library precursor is 10 Da heavier than the spectrum's, so only a search that allows
		// that offset can match.
		SpecLibrary lib = library(msp(p, mz(Mass.getMolecularWeight(p) + 10, 2), ions(p)));
		File mgf = write(tmp.newFile("run.mgf"), mgf("s1", mz(Mass.getMolecularWeight(p), 2), "2+", ions(p)));
		File shifted = tmp.newFile(), plain = tmp.newFile();

		Calrato.X_run(lib, mgf.getPath(), "none", 10, 0.05, 0, 0, 0.1, shifted.getPath());
		Calrato.calrato_search(lib, mgf.getPath(), "none", 10, 0.05, 0, 0, 0.1, plain.getPath());

		assertEquals(p, read(shifted).get(1).split("\t")[6]);
		// With no match, the plain search leaves the output file empty, without even a header.
		assertTrue(read(plain).isEmpty());
	}

	@Test
	public void tmtproSearchDropsReporterPeaks() throws Exception {
		String p = "PEPTIDEK";
		double pmz = mz(Mass.getMolecularWeight(p), 2);
		SpecLibrary lib = library(msp(p, pmz, ions(p)));
		ArrayList<Double> peaks = ions(p);
		// Index 0 is the tag mass, so only the 18 reporter m/z are added, each at intensity 100
		// like the b/y ions.
		double[] tmtpro = IsobaricTag.getReporterMasses("TMTpro");
		for (int i = 1; i < tmtpro.length; i++)
			peaks.add(tmtpro[i]);
		File mgf = write(tmp.newFile("run.mgf"), mgf("s1", pmz, "2+", peaks));
		File removed = tmp.newFile(), kept = tmp.newFile();

		// calrato_search writes rows without a header, so row 0 is the match; the unknown label
		// "xxxTMTpro" gives no reporter masses and keeps every peak.
		Calrato.calrato_search(lib, mgf.getPath(), "TMTpro", 10, 0.05, 0, 0, 0.1, removed.getPath());
		Calrato.calrato_search(lib, mgf.getPath(), "xxxTMTpro", 10, 0.05, 0, 0, 0.1, kept.getPath());

		// ExpRatio is the matched intensity over all that is left: 14 b/y peaks of 100, 18 reporters
		assertEquals(1.0, Double.parseDouble(read(removed).get(0).split("\t")[14]), 1e-3);
		assertEquals(14 / 32.0, Double.parseDouble(read(kept).get(0).split("\t")[14]), 1e-3);
	}

	/**
	 * Only the index, QScore and sites vary; the fixed columns make rows equal exactly when merge
	 * should keep them unchanged.
	 */
	static String row(int index, double qscore, String sites) {
		return "f.mgf\t" + index + "\t7\tt\t500.000\t2\tPEPTIDEK\t998.000\t0.9\t" + qscore + "\t5\t3\t1.00\t0\t0.500\t" + sites;
	}

	@Test
	public void mergeKeepsTheBetterMatchPerSpectrum() throws Exception {
		// Per index the higher QScore wins: target for 1 (10 over 5), decoy for 2 (8 over 3), and
		// the target for 3, where both score 7.
		File target = write(tmp.newFile(), row(1, 10, "TARGET") + "\n" + row(2, 3, "TARGET") + "\n" + row(3, 7, "TARGET") + "\n");
		// Index 4 exists only among the decoys, and the two-column line is expected to be dropped.
		File decoy = write(tmp.newFile(), row(1, 5, "XXX_D") + "\n" + row(2, 8, "XXX_D") + "\n" + row(3, 7, "XXX_D") + "\n"
				+ row(4, 1, "XXX_D") + "\nshort\trow\n");
		File out = tmp.newFile();

		// merge returns the rows written, 4, after a header; kept targets come before kept decoys.
		assertEquals(4, Calrato.merge(target.getPath(), decoy.getPath(), out.getPath()));
		List<String> rows = read(out);
		assertTrue(rows.get(0).startsWith("File\tIndex"));
		assertEquals(Arrays.asList(row(1, 10, "TARGET"), row(3, 7, "TARGET"), row(2, 8, "XXX_D"), row(4, 1, "XXX_D")),
				rows.subList(1, rows.size()));

		// With one side null every row of the other file is written: 3 targets plus header make 4
		// lines, 4 decoys plus header make 5.
		assertEquals(3, Calrato.merge(target.getPath(), null, out.getPath()));
		assertEquals(4, read(out).size());
		assertEquals(4, Calrato.merge(null, decoy.getPath(), out.getPath()));
		assertEquals(5, read(out).size());
	}

	@Test
	public void parameterFileRules() throws Exception {
		// The # line is skipped and Spectra=x=y leaves ms2_file empty; C13Isotope 1,3 is expected
		// as 0..3 and -2,-1 as -2..0, while 2,1 below stays 2 and 1.
		Calrato c = new Calrato(write(tmp.newFile(), "#TargetLib=skipped\nTargetLib=a.msp\nSpectra=x=y\nC13Isotope=1,3\n").getPath());
		assertEquals(Arrays.asList("a.msp"), c.target_calrato_library);
		assertTrue(c.ms2_file.isEmpty());
		assertEquals(0, c.left13C);
		assertEquals(3, c.right13C);

		c = new Calrato(write(tmp.newFile(), "C13Isotope=-2,-1\n").getPath());
		assertEquals(-2, c.left13C);
		assertEquals(0, c.right13C);

		c = new Calrato(write(tmp.newFile(), "C13Isotope=2,1\nFragTolerance=0.5\nTargetLib=a.msp\n").getPath());
		assertEquals(2, c.left13C);
		assertEquals(1, c.right13C);
		// FragTolerance=0.5 does not replace 0.05, and validateParams returns false for this file.
		assertEquals(0.05, c.fragmentTolerance, 0);
		assertFalse(c.validateParams());
	}

	@Test
	public void mgfBlocksGiveOneCandidatePerSearchableCharge() throws Exception {
		ArrayList<Double> peaks = ions("PEPTIDEK");
		// Five blocks: charges 2 and 3 on one CHARGE line, charge 1, charge 5, a block with no
		// PEPMASS (pmz stays -1), and charge 4.
		File mgf = write(tmp.newFile("a.mgf"), mgf("two", 500, "2+ and 3+", peaks) + mgf("one", 500, "1+", peaks)
				+ mgf("five", 500, "5+", peaks) + "BEGIN IONS\nTITLE=nomass\nCHARGE=2+\n100.0 1\nEND IONS\n" + mgf("last", 500, "4+", peaks));
		ScanIterator it = ScanIterator.get(mgf.getPath());
		// size counts BEGIN lines before any block is read.
		assertEquals(5, it.size());

		ArrayList<MSMScan> first = it.getNext(null, 0.05);
		assertEquals(2, first.size());
		// Index is the 1-based block number, 7 comes from SCANS, and the m/z is printed to three
		// decimals.
		assertEquals("1\t7\ttwo\t500.000\t2", first.get(0).toString());
		assertEquals("1\t7\ttwo\t500.000\t3", first.get(1).toString());
		// The charge-1, charge-5 and massless blocks each advance the index but yield no scan.
		for (int i = 0; i < 3; i++)
			assertTrue(it.getNext(null, 0.05).isEmpty());
		assertEquals("5\t7\tlast\t500.000\t4", it.getNext(null, 0.05).get(0).toString());
		assertFalse(it.hasNext());

		// A missing MGF makes calrato_search return false.
		assertFalse(Calrato.calrato_search(new SpecLibrary(), tmp.getRoot() + "/none.mgf", "TMT", 10, 0.05, 0, 0, 0.1,
				tmp.getRoot() + "/none.tsv"));
	}

	@Test
	public void reporterRemovalTakesTagAndComplementaryIons() {
		double[] tmt = IsobaricTag.getReporterMasses("TMT");
		// comp1 and comp2 are the singly and doubly charged m/z of the 1500 Da precursor minus the
		// tag; comp1 is about 1271.84.
		double mw = 1500, comp1 = mw - tmt[0] + Mass.Proton, comp2 = (mw - tmt[0] + 2 * Mass.Proton) / 2;
		// The reporter, the protonated tag, both complementary ions and their shifted copies (one
		// spacing below comp2, half a spacing above it, three above comp1) must go; 200, 700 and
		// 1276 remain in order.
		ArrayList<RawPeak> peaks = peaks(Arrays.asList(126.127726, 200.0, tmt[0] + Mass.Proton, comp2 - Mass.IsotopeSpace,
				comp2 + Mass.IsotopeSpace / 2, 700.0, comp1, comp1 + 3 * Mass.IsotopeSpace, 1276.0));

		Calrato.removeReporterIons(peaks, mw, 3, tmt, 0.01);

		assertEquals(3, peaks.size());
		assertEquals(200.0, peaks.get(0).mz, 0);
		assertEquals(700.0, peaks.get(1).mz, 0);
		assertEquals(1276.0, peaks.get(2).mz, 0);
	}
}
