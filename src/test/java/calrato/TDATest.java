/*
 * Tests target-decoy filtering in TDA. It checks the threshold rule on QScore lists, the file
 * filter run through execute with its output naming, and the second pass that leaves out scans
 * named by a first search.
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

public class TDATest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String HEADER = "File\tIndex\tScanNo\tTitle\tPMZ\tCharge\tPeptide\tCalcMass\tSA\tQScore\t#Ions\t#Sig\tppmError\tC13\tExpRatio\tProtSites";

	/**
	 * Rows differ only in title, QScore and sites, so the kept rows show which scores passed.
	 */
	static String row(String title, double qscore, String sites) {
		return "f.mgf\t1\t7\t" + title + "\t500.000\t2\tPEPTIDEK\t998.000\t0.9\t" + qscore + "\t5\t3\t1.00\t0\t0.500\t" + sites;
	}

	@Test
	public void filterWritesTargetRowsAtOrAboveThreshold() throws Exception {
		StringBuilder s = new StringBuilder(HEADER + "\n");
		for (int q = 1; q <= 5; q++)
			s.append(row("t" + q, q, "TARGET")).append("\n");
		// Targets score 1 to 5, decoys 2 and 6; at FDR 0.5 the expected output is the header plus
		// targets scoring 2 and above, with no decoy rows.
		s.append(row("d2", 2, "XXX_P1")).append("\n").append(row("d6", 6, "XXX_P2")).append("\n");
		File in = write(tmp.newFile("run_calrato.tsv"), s);

		// Without -o, the output goes beside the input, with its extension replaced by
		// .fdr0.5_id.tsv.
		TDA.execute(new String[] { "-i", in.getPath(), "-fdr", "0.5" });

		List<String> out = read(new File(tmp.getRoot(), "run_calrato.fdr0.5_id.tsv"));
		assertEquals(Arrays.asList(HEADER, row("t2", 2, "TARGET"), row("t3", 3, "TARGET"), row("t4", 4, "TARGET"), row("t5", 5, "TARGET")), out);

		File named = new File(tmp.getRoot(), "named.tsv");
		// -o names the output file directly; its content must match.
		TDA.execute(new String[] { "-i", in.getPath(), "-fdr", "0.5", "-o", named.getPath() });
		assertEquals(out, read(named));

		// a folder gives rows only from files with the result header; a name without a dot is kept whole
		File dir = tmp.newFolder("results");
		write(new File(dir, "run"), s);
		write(new File(dir, "notes.txt"), "Notes\n" + row("n9", 9, "TARGET") + "\n");
		TDA.execute(new String[] { "-i", dir.getPath(), "-fdr", "0.5" });
		// For a folder, the output is written beside it as the folder name plus .fdr0.5_id.tsv.
		assertEquals(out, read(new File(tmp.getRoot(), "results.fdr0.5_id.tsv")));
		TDA.execute(new String[] { "-i", new File(dir, "run").getPath(), "-fdr", "0.5" });
		assertEquals(out, read(new File(dir, "run.fdr0.5_id.tsv")));
	}

	@Test
	public void secondPassLeavesOutScansOfTheFirstSearch() throws Exception {
		// The first-search file names scans sA and sE in its last column; those scans must be left
		// out of the second pass.
		File first = write(tmp.newFile(), "h\n0\tPEPS+79.966K\t2\t3\t4\t5\t6\t7\t8\t9\tsA\n0\tK\t2\t3\t4\t5\t6\t7\t8\t9\tsE\n");
		File results = write(tmp.newFile(), HEADER + "\n" + row("sB", 5, "TARGET") + "\n" + row("sD", 3, "TARGET") + "\n"
				+ row("sC", 1, "XXX_P") + "\n" + row("sA", 10, "XXX_P") + "\n" + row("sE", 9, "TARGET") + "\n");
		File out = tmp.newFile();

		// with sA's decoy scored, nothing would pass at FDR 0
		assertEquals(1.0, TDA.runSecondfdr(first.getPath(), results.getPath(), 0.0, out.getPath()), 0);
		// runSecondfdr returns 1.0 and writes the header with only the target rows sB and sD.
		assertEquals(Arrays.asList(HEADER, row("sB", 5, "TARGET"), row("sD", 3, "TARGET")), read(out));
	}

	static ArrayList<Double> list(Double... values) {
		return new ArrayList<Double>(Arrays.asList(values));
	}

	@Test
	public void thresholdRules() {
		// Expected thresholds: 2 for targets 1 to 5 against decoys 2 and 6 at 0.5, 0 with no
		// decoys, 1000 with no targets, and infinity when both decoys outscore the only target.
		assertEquals(2.0, TDA.getXThreshold(list(1.0, 2.0, 3.0, 4.0, 5.0), list(2.0, 6.0), 0.5), 0);
		assertEquals(0.0, TDA.getXThreshold(list(1.0), list(), 0.01), 0);
		assertEquals(1000.0, TDA.getXThreshold(list(), list(1.0), 0.01), 0);
		assertEquals(Double.POSITIVE_INFINITY, TDA.getXThreshold(list(1.0), list(2.0, 3.0), 0.1), 0);
	}
}
