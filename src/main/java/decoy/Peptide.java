/*
 * A peptide as an ordered list of residues with optional modification names, plus ways to build
 * decoy sequences from it. The four methods returning a new Peptide keep the first and last
 * residues fixed and rearrange the inner ones. They share the same AminoAcid objects, so changing
 * a residue in a decoy changes the source too. getMinShuffle instead swaps two inner residues of
 * this peptide in place.
 */
package decoy;

import calrato.Mass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Peptide extends ArrayList<AminoAcid> {
	public static void main(String[] args) throws Exception {
		// Demo that prints a shuffled decoy of a sample peptide.
		Peptide pp = new Peptide("ABCDEFG", "2(0,A,Acetyl)(1,M,Oxidation)");
		Peptide decoy1 = pp.getShuffle();

		for (int i = 0; i < decoy1.size(); i++) {
			System.out.println(decoy1.get(i).AA + " " + decoy1.get(i).modification);
		}
	}

	public Peptide() {
	}

	/**
	 * 
	 * @param seq pept
	 * @param modstr (pos=,aa=,mod=),,,,
	 */
	public Peptide(String seq, String modstr) {
		HashMap<Integer, String> modifications = new HashMap<>();
		// A string starting with 0 means no modifications; otherwise text before the first '(' is
		// skipped and each later group gives a position and a name.
		if (!modstr.startsWith("0")) {
			String[] mods = modstr.split("[(]");
			for (int i = 1; i < mods.length; i++) {
				String[] t = mods[i].split(",");
				// The name is the third field as split, so it keeps the closing parenthesis, e.g.
				// "Acetyl)".
				modifications.put(Integer.parseInt(t[0]), t[2]);
			}
		}
		for (int i = 0; i < seq.length(); i++) {
			// Positions without an entry get a null modification.
			add(new AminoAcid(seq.charAt(i), modifications.get(i)));
		}
	}

	public Peptide getMinShuffle() {
		// Starts from the two middle residues, e.g. size 8 gives f=3 and b=4, and moves outward
		// until a pair differing by more than 0.1 in mass is swapped; the end residues are never
		// touched.
		int f = (size() / 2) - 1;
		int b = f + 1;
		while (f > 0 && b < size() - 1) {
			if (Math.abs(Mass.getAAMass(this.get(f).AA) - Mass.getAAMass(this.get(b).AA)) > 0.1) {
				AminoAcid temp = new AminoAcid(this.get(b).AA, this.get(b).modification);
				this.get(b).AA = this.get(f).AA;
				this.get(b).modification = this.get(f).modification;
				
				this.get(f).AA = temp.AA;
				this.get(f).modification = temp.modification;
				
				break;
			}

			// The steps alternate, the first one on the left when size() / 2 is even.
			if ((b - f + size() / 2) % 2 == 1) {
				f--;
			} else {
				b++;
			}
		}
		// Returns this peptide itself, already modified.
		return this;
	}

	public Peptide get1PKRfixDecoy() {
		Peptide decoy1 = new Peptide();
		decoy1.add(get(0));
		int revIndex = this.size() - 2;

		// Inner K, R and P stay in place; each other inner slot takes the next non-PKR residue,
		// scanning back from the end, e.g. AKDEFR gives AKFEDR.
		for (int i = 1; i < size() - 1; i++) {
			char aa = get(i).AA;
			if (aa == 'P' || aa == 'K' || aa == 'R') {
				decoy1.add(get(i));
			} else {
				for (; revIndex > -1; revIndex--) {
					aa = get(revIndex).AA;
					if (aa == 'P' || aa == 'K' || aa == 'R') {
						continue;
					}
					// The post-decrement moves past the residue just used, so the next slot starts
					// one further left.
					decoy1.add(get(revIndex--));
					break;
				}
			}
		}
		decoy1.add(get(size() - 1));
		return decoy1;
	}

	/**
	 * Works like get1PKRfixDecoy, but only K and R stay in place.
	 */
	public Peptide getPos1KRfixDecoy() {
		Peptide decoy1 = new Peptide();
		decoy1.add(get(0));
		int revIndex = this.size() - 2;

		for (int i = 1; i < size() - 1; i++) {
			char aa = get(i).AA;
			if (aa == 'K' || aa == 'R') {
				decoy1.add(get(i));
			} else {
				for (; revIndex > -1; revIndex--) {
					aa = get(revIndex).AA;
					if (aa == 'K' || aa == 'R') {
						continue;
					}
					decoy1.add(get(revIndex--));
					break;
				}
			}
		}
		decoy1.add(get(size() - 1));
		return decoy1;
	}

	public Peptide getInnerRevDecoy() {
		Peptide decoy1 = new Peptide();
		decoy1.add(get(0));
		// Reverses the inner residues, e.g. ABCDE gives ADCBE.
		for (int i = size() - 2; i > 0; i--) {
			decoy1.add(get(i));
		}
		decoy1.add(get(size() - 1));
		return decoy1;
	}

	public Peptide getShuffle() {
		Peptide decoy1 = new Peptide();
		for (int i = 1; i < size() - 1; i++) {
			decoy1.add(get(i));
		}
		// Shuffles only the inner residues with the default random source, then puts the termini
		// back.
		Collections.shuffle(decoy1);
		decoy1.add(0, get(0));
		decoy1.add(get(size() - 1));
		return decoy1;
	}

}
