/*
 * Pairs one residue letter with its modification name, null when unmodified.
 */
package decoy;

public class AminoAcid {
	char AA;
	String modification;

	public AminoAcid(char aa, String mod) {
		AA = aa;
		modification = mod;
	}
}
