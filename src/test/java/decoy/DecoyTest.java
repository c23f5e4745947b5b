/*
 * Tests the decoy tools: filtering an MSP library to b/y peaks under a decoy protein name, and
 * reversing Prosit input sequences. It also runs two mains that read fixed absolute paths and
 * print tallies; the tests create those files and delete them afterwards.
 */
package decoy;

import static decoy.Fixtures.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecoyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void retainByKeepsOnlyByPeaksAndMarksTheProteinDecoy() throws Exception {
		String comment = "Comment: Spec=Consensus Fullname=K.PEPTIDEK.A/2 Mods=0 Parent=464.7347 Protein=\"%s\" NCE=30.0 Pep=Tryptic";
		// Six peaks: b1, an unannotated one, a b2-H2O loss, a precursor p^2, one annotated first
		// as internal and then as y2^2, and y1.
		write(new File(tmp.getRoot(), "lib.msp"), "Name: PEPTIDEK/2_0\nMW: 1.0\n" + String.format(comment, "sp|P10001|ALPHA_HUMAN")
				+ "\nNum peaks: 6\n98.06\t100\t\"b1/1.2ppm\"\n110.0\t50\t\"?\"\n140.0\t40\t\"b2-H2O/2.0ppm\"\n"
				+ "160.0\t30\t\"p^2/1.0ppm\"\n170.0\t20\t\"int-y2/0.3ppm,y2^2/0.5ppm\"\n147.11\t200\t\"y1/-0.8ppm\"\n\n");

		// The result for lib.msp is written to lib_byfilt.msp in the same folder.
		Decoy.retainBY(tmp.getRoot().getPath(), ".msp");

		// MW becomes the comment's Parent value, Num peaks is recounted to 3, XXX_ goes before the
		// protein, and only the y2^2 entry of the mixed annotation remains.
		assertEquals(Arrays.asList("Name: PEPTIDEK/2_0", "MW: 464.7347", String.format(comment, "XXX_sp|P10001|ALPHA_HUMAN"),
				"Num peaks: 3", "98.06\t100\t\"b1/1.2ppm\"", "170.0\t20\t\"y2^2/0.5ppm\"", "147.11\t200\t\"y1/-0.8ppm\"", ""),
				read(new File(tmp.getRoot(), "lib_byfilt.msp")));
	}

	@Test
	public void prositDecoyReversesTheInnerSequence() throws Exception {
		File csv = write(tmp.newFile(), "modified_sequence,collision_energy,precursor_charge\nPEPTIDEK,30,2\nGGK,25,3\n");
		File out = tmp.newFile();

		Decoy.getPrositDecoy(csv.getPath(), out.getPath());

		// PEPTIDEK becomes PEDITPEK; GGK stays as it is, since its inner part is one residue.
		assertEquals(Arrays.asList("modified_sequence,collision_energy,precursor_charge", "PEDITPEK,30,2", "GGK,25,3"), read(out));
	}

	static String row(double score, String sites) {
		return "f\t1\t7\tt\t500.0\t2\tPEPTIDEK\t998.0\t0.9\t" + score + "\t5\t3\t1.0\t0\t0.5\t" + sites + "\n";
	}

	@Test
	public void mainCountsDecoysAndTargetsPerHalfUnitOfScore() throws Exception {
		// Decoy.main reads this fixed absolute path, so the test writes the file there and deletes
		// it afterwards.
		File results = new File("E:\\decoylib\\swfrag22.tsv");
		try {
			write(results, "header\n" + row(3.3, "XXX_P1") + row(3.3, "TARGET") + row(3.6, "TARGET") + row(12, "TARGET"));
			String out = capture(() -> Decoy.main(new String[0]));
			// Both 3.3 and 3.6 are counted in the 3.5 bin, one decoy and two targets; score 12 is
			// expected in the 10.0 bin.
			assertTrue(out.contains("\n3.5\t1\t2\n"));
			assertTrue(out.contains("\n10.0\t0\t1\n"));
		} finally {
			results.delete();
		}
	}

	@Test
	public void zzmainComparesProteotypicityOfTargetsAndDecoys() throws Exception {
		File target = new File("F:\\NIST_Lib\\Prosit\\human_hcd_tryp_best.msp");
		File decoy = new File("F:\\NIST_Lib\\Prosit\\human_hcd_tryp_best_intrev.msp");
		try {
			// Both files sit at fixed paths read by zzmain; targets are counted in the first
			// column and decoys in the second, per proteotypicity value.
			write(target, "Name: PEPTIDEK/2\nComment: Collision_energy=30.0 proteotypicity=0.5\n");
			write(decoy, "Name: PEDITPEK/2\nComment: Collision_energy=30.0 proteotypicity=-1.2\n");
			String out = capture(() -> Decoy.zzmain(new String[0]));
			assertTrue(out.contains("\n0.5\t1\t0\n"));
			assertTrue(out.contains("\n-1.2\t0\t1\n"));
		} finally {
			target.delete();
			decoy.delete();
		}
	}
}
