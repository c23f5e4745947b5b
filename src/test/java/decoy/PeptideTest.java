/*
 * Tests Peptide: the output of its main, where modifications parsed from a NIST Mods string land,
 * and the decoy sequence generators. Residues are read back through Peptide's iteration.
 */
package decoy;

import static decoy.Fixtures.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PeptideTest {
	static String sequence(Peptide p) {
		StringBuilder s = new StringBuilder();
		for (AminoAcid aa : p)
			s.append(aa.AA);
		return s.toString();
	}

	@Test
	public void mainPrintsAShuffledPeptideWithItsMods() throws Exception {
		// One residue per line with its modification; A and G keep their ends while B to F may
		// come in any order.
		String[] lines = capture(() -> Peptide.main(new String[0])).split("\n");

		assertEquals(7, lines.length);
		assertEquals("A Acetyl)", lines[0]);
		assertEquals("G null", lines[6]);
		assertEquals(new HashSet<String>(Arrays.asList("B Oxidation)", "C null", "D null", "E null", "F null")),
				new HashSet<String>(Arrays.asList(lines).subList(1, 6)));
	}

	@Test
	public void decoyPatternsKeepTheEndsAndTheirFixedResidues() {
		// Mods "1(4,C,CAM)" puts one modification on the C at index 4; the stored name keeps the
		// closing parenthesis.
		Peptide p = new Peptide("PEPTCDEK", "1(4,C,CAM)");
		assertEquals("CAM)", p.get(4).modification);
		assertNull(p.get(3).modification);
		Peptide rev = p.getInnerRevDecoy();
		// Inner reversal moves the C to index 3, and its modification moves with it.
		assertEquals("PEDCTPEK", sequence(rev));
		assertEquals("CAM)", rev.get(3).modification);

		assertEquals("APKSLRTK", sequence(new Peptide("APKTLRSK", "0").get1PKRfixDecoy()));
		assertEquals("ASKLTRPK", sequence(new Peptide("APKTLRSK", "0").getPos1KRfixDecoy()));
		assertEquals("PEPITDEK", sequence(new Peptide("PEPTIDEK", "0").getMinShuffle()));

		// A random shuffle must keep the first and last residues and the same residues overall.
		char[] shuffled = sequence(new Peptide("PEPTIDEKR", "0").getShuffle()).toCharArray();
		assertEquals('P', shuffled[0]);
		assertEquals('R', shuffled[8]);
		Arrays.sort(shuffled);
		assertEquals("DEEIKPPRT", new String(shuffled));
	}
}
