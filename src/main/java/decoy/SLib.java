/*
 * Builds spectral-library files from target libraries. Each library is read and written in a text
 * format of records: a Name line, an MW line, a comment line, a Num peaks line, then tab-separated
 * m/z, intensity and label lines. The create methods parse target records one at a time and group
 * peaks by ion label. They compute ion labels and m/z for an output sequence with
 * LabeledMass.getIonMz, rewrite the comment fields and write the peaks. Three methods write
 * decoys: createDecoyBasedOnPattern reverses the inner residues itself, while the other two use
 * Peptide.getInnerRevDecoy. createLibraryBasedOnPattern instead keeps the target sequence and
 * takes intensities from a predicted library loaded by getPredSLib; createSwapFragments holds
 * every target in memory and pairs spectra within groups formed by getAACode and permuted by
 * shuffleArrayFromTo.
 */
package decoy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static methods only; the create methods read and write the files named by their arguments and
 * report counts on standard output.
 */
public class SLib
{

	/**
	 * Names of modifications treated as N-terminal, kept with their closing parenthesis; refilled
	 * at the start of createDecoyBasedOnPattern and createLibraryBasedOnPattern and passed on to
	 * getReverseMods.
	 */
	static HashSet<String> ntermMods;

	/**
	 * Runs only the swap-based decoy build: three target libraries in, one decoy library and one
	 * CSV sequence list out.
	 */
	public static void main(String[] args)  throws Exception
	{
		ArrayList<String> targetLibList = new ArrayList<String>();
		targetLibList.add("E:\\speclib\\human_hcd_tryp_good_byfilt.msp");
		targetLibList.add("E:\\speclib\\human_hcd_tryp_best_byfilt.msp");
		targetLibList.add("E:\\speclib\\human_hcd_semitryp_byfilt.msp");
		createSwapFragments(targetLibList, "E:\\speclib\\nist_swfrag.msp", "E:\\speclib\\nist_swfrag_prosit.csv");
		System.out.println("BYE!");
	}



	/**
	 * Writes one decoy per target spectrum that has at least three peaks and at least one peak
	 * outside the length-one ions. The decoy sequence keeps both end residues and reverses the
	 * rest. When a prediction exists for the decoy sequence and charge, target intensities are
	 * handed out in the prediction's peak order; otherwise the target peaks are carried over label
	 * by label.
	 */
	public static void createDecoyBasedOnPattern(String targetLib, String prositLib, String decoyLib) throws Exception
	{
		System.out.println("targetLib:: "+targetLib);

		// Keys keep the closing parenthesis because modification strings are split on '(' only, so
		// a name field reads like "CAM)"; the masses are passed per site to LabeledMass.getIonMz.
		HashMap<String, Double> modsMass = new HashMap<String, Double>();
		modsMass.put("Acetyl)", 42.010565);
		modsMass.put("Oxidation)", 15.994915);
		modsMass.put("CAM)", 57.021464);
		modsMass.put("Pyro_glu)", -18.010565);
		modsMass.put("Pyro-glu)", -17.026549);

		ntermMods = new HashSet<String>();
		ntermMods.add("Acetyl)");
		ntermMods.add("Pyro_glu)");
		ntermMods.add("Pyro-glu)");


		HashMap<String, ArrayList<MS2Spec>> predDecoyLib = getPredSLib(prositLib);
		System.out.println("prositLib.size() "+predDecoyLib.size());

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(decoyLib)));

		int sizeOfLib = 0;
		int recreated = 0;

		String buf;
		BufferedReader in = new BufferedReader(new FileReader(targetLib));
		while((buf = in.readLine()) != null)
		{
			if(buf.startsWith("Name:"))
			{
				// From "Name: PEPTIDEK/2_1(3,T,Oxidation)" this gives pept PEPTIDEK, charge 2 and
				// modstr 1(3,T,Oxidation); the sequence ends at the last '/' and the charge at the
				// first '_'.
				String pept = buf.substring(buf.indexOf(' ') + 1, buf.lastIndexOf('/'));
				int charge = Integer.parseInt(buf.substring(buf.lastIndexOf('/') + 1, buf.indexOf('_')));
				String modstr = buf.substring(buf.indexOf('_') + 1);

				buf = in.readLine();
				double mw = Double.parseDouble(buf.substring(buf.indexOf(' ') + 1));

				String comment = in.readLine();
				// NCE is the text after "NCE=" up to the next space; a value below 0.1 is replaced
				// by 35 before it is compared with predicted energies.
				int index = comment.indexOf("NCE=") + 4;
				double nce = Double.parseDouble(comment.substring(index, comment.indexOf(' ', index)));
				if(nce < 0.1) nce = 35;

				buf = in.readLine();
				// Records with fewer than three peaks are dropped before their peaks are read; the
				// outer loop then passes over those peak lines because none of them starts with
				// "Name:".
				int peaknum = Integer.parseInt(buf.substring(buf.lastIndexOf(' ') + 1));
				if(peaknum < 3) continue;

				HashMap<String, ArrayList<TPeak>> targetPeaks = new HashMap<String, ArrayList<TPeak>>();
				ArrayList<TPeak> intensityPool = new ArrayList<TPeak>();

				// Length-one ions are kept apart and keep their own intensities in the decoy,
				// while every other peak goes into intensityPool to be redistributed.
				HashMap<String, ArrayList<TPeak>> lengthOneIons = new HashMap<String, ArrayList<TPeak>>();

				int readnum = 0;
				// Reads exactly peaknum lines, or stops at end of file; each line is m/z,
				// intensity and label separated by tabs.
				while((buf = in.readLine()) != null)
				{
					String[] tok = buf.split("\t");
					TPeak tp = new TPeak(Double.parseDouble(tok[0]), Double.parseDouble(tok[1]), tok[2]);
					ArrayList<TPeak> tplist = targetPeaks.get(tp.type);
					if(tplist == null)
					{
						tplist = new ArrayList<TPeak>();
						targetPeaks.put(tp.type, tplist);
					}
					tplist.add(tp);

					if(tp.isLengthOneIon() == false)
					{
						intensityPool.add(tp);
					}
					else
					{
						ArrayList<TPeak> onelist = lengthOneIons.get(tp.type);
						if(onelist == null)
						{
							onelist = new ArrayList<TPeak>();
							lengthOneIons.put(tp.type, onelist);
						}
						onelist.add(tp);
					}

					if(peaknum == ++readnum) break;
				}

				// A spectrum made only of length-one ions is skipped and not counted in sizeOfLib.
				if(intensityPool.size() == 0) continue;

				// Sorted in TPeak's natural order, which decides which intensity each predicted
				// label receives.
				Collections.sort(intensityPool);

				sizeOfLib++;

				// Keeps the first and last residue and reverses the inner ones, so PEPTIDEK
				// becomes PEDITPEK.
				StringBuffer rev = new StringBuffer();
				rev.append(pept.charAt(0));
				for(int i=pept.length()-2; i>0; i--) rev.append(pept.charAt(i));
				rev.append(pept.charAt(pept.length()-1));

				// The predicted library is keyed by sequence and charge, e.g. "PEDITPEK/2", the
				// last token of its Name lines.
				ArrayList<MS2Spec> predList = predDecoyLib.get(rev+"/"+charge);
				if(predList != null)
				{
					MS2Spec decoyPredSpec = null;
					// Picks the prediction whose collision energy is nearest the target's; the
					// strict test keeps the earlier one on a tie, so with target 30 and
					// predictions at 25 then 35 the one at 25 is used.
					double min = Double.POSITIVE_INFINITY;
					for(MS2Spec pms2 : predList)
					{
						double nd = Math.abs(pms2.NCE - nce);
						if(nd < min)
						{
							min = nd;
							decoyPredSpec = pms2;
						}
					}

					int reassigned = 0;
					HashMap<String, ArrayList<TPeak>> reassignedPeaks = new HashMap<String, ArrayList<TPeak>>();
					// Walks predicted decoy peaks in the MS2Spec sort order and hands out target
					// intensities from intensityPool in its sort order. Each predicted ion type
					// takes as many values as the target has peaks of that type; length-one ions
					// keep their own peaks and take none.
					for(TPeak tp : decoyPredSpec)
					{
						// Labels the target lacks are skipped, so the count each label takes is
						// the target's count for that label, not the prediction's.
						ArrayList<TPeak> tplist = targetPeaks.get(tp.type);
						if(tplist == null || tp.isLengthOneIon()) continue;

						ArrayList<TPeak> relist = new ArrayList<TPeak>();
						int size = tplist.size();
						// A label that repeats in the prediction takes its values again, so it can
						// read past the end of intensityPool; the check below only catches an exact hit.
						for(int i=0; i<size; i++) relist.add(intensityPool.get(reassigned++));
						reassignedPeaks.put(tp.type, relist);

						if(reassigned == intensityPool.size()) break;
					}

					// Only a full, exact hand-out of the pool rebuilds the spectrum, with the
					// length-one ions added as they are. Otherwise the target's own peaks are
					// written under the reversed labels.
					if(reassigned == intensityPool.size())
					{
						reassignedPeaks.putAll(lengthOneIons);

						// A size mismatch means a predicted label was repeated, so some peaks drop
						// out; it is only logged.
						if(targetPeaks.size() != reassignedPeaks.size())
						{
							System.out.println(targetPeaks.size()+" "+peaknum+" "+intensityPool.size()+" "+comment);
						}

						// From here the decoy peaks are the reassigned values, keyed by the
						// predicted labels.
						targetPeaks = reassignedPeaks;

						recreated++;
					}
				}

				// Modification sites are moved to their places in the reversed sequence by
				// getReverseMods.
				TreeMap<Integer, String> reversedMods = getReverseMods(pept, modstr, ntermMods);

				// Built as the site count followed by one "(site,residue,name" group per site,
				// e.g. 1(4,T,Oxidation); no ')' is appended because each name already ends in one.
				StringBuffer revModStr = new StringBuffer();
				revModStr.append(reversedMods.size());
				for(Map.Entry<Integer, String> entry : reversedMods.entrySet())
					revModStr.append(String.format("(%d,%c,%s", entry.getKey(), rev.charAt(entry.getKey()), entry.getValue()));

				// Site-to-mass map keyed by position in the reversed sequence, read by getIonMz.
				TreeMap<Integer, Double> siteMods = new TreeMap<Integer, Double>();
				for(Map.Entry<Integer, String> entry : reversedMods.entrySet())
					siteMods.put(entry.getKey(), modsMass.get(entry.getValue()));

				// Ion labels and m/z values for the reversed sequence; only labels also present in
				// targetPeaks produce output lines below.
				ArrayList<LabeledMass> revIonsMZ = LabeledMass.getIonMz(rev.toString(), charge, siteMods);

				out.println(String.format("Name: %s/%d_%s", rev, charge, revModStr));
				out.println(String.format("MW: %.4f", mw));
				// The comment is rewritten in three places: the Mods= value up to the next space
				// becomes revModStr, the text from two characters after Fullname= up to the next
				// '.' becomes the reversed sequence, and the Protein= value, from one character
				// after '=', gets an XXX_ prefix. String.replace changes every occurrence of the
				// old text in the line.
				index = comment.indexOf("Mods=") + 5;
				String temp = comment.substring(index, comment.indexOf(' ', index));
				comment = comment.replace(temp, revModStr);
				index = comment.indexOf("Fullname=") + 11;
				temp = comment.substring(index, comment.indexOf('.', index));
				comment = comment.replace(temp, rev);
				index = comment.indexOf("Protein=") + 9;
				temp = comment.substring(index, comment.indexOf(' ', index));
				comment = comment.replace(temp, "XXX_"+temp);
				out.println(comment);
				// The header repeats the target's peak count, while fewer lines may be written
				// below; the difference is printed after the record.
				out.println(String.format("Num peaks: %d", peaknum));

				int written = 0;
				// Walks ions in getIonMz's order; each label's peaks are sorted by ppm, keep their
				// intensity and ppm, and take their m/z from that label's getPPMShiftMass.
				for(LabeledMass lm : revIonsMZ)
				{
					ArrayList<TPeak> tplist = targetPeaks.get(lm.label);
					if(tplist == null) continue;

					if(tplist.size() > 1) Collections.sort(tplist, new Comparator<TPeak>()
					{
						public int compare(TPeak o1, TPeak o2)
						{
							if(o1.ppm < o2.ppm) return -1;
							if(o1.ppm > o2.ppm) return 1;
							return 0;
						}
					});

					for(TPeak tp : tplist)
					{
						out.println(String.format("%.6f\t%.6f\t\"%s/%.1fppm\"", lm.getPPMShiftMass(tp.ppm), tp.intensity, lm.label, tp.ppm));
						written++;
					}
				}
				out.println();

				if(peaknum != written) System.out.println(pept+" "+peaknum+" "+written);
			}
		}

		in.close();
		out.close();

		System.out.println("sizeOfLib:: "+sizeOfLib+", recreated:: "+recreated);
	}

	/**
	 * Writes a decoy for every target spectrum with at least three peaks, using the sequence and
	 * modification sites given by Peptide.getInnerRevDecoy and the target's own peaks under the
	 * decoy's labels. It also lists each decoy sequence with its energy and charge in a CSV file.
	 */
	public static void createPositionFixDecoy(String targetLib, String decoyLib, String decoySeqList) throws Exception
	{
		System.out.println("targetLib:: "+targetLib);

		HashMap<String, Double> modsMass = new HashMap<String, Double>();
		modsMass.put("Acetyl)", 42.010565);
		modsMass.put("Oxidation)", 15.994915);
		modsMass.put("CAM)", 57.021464);
		modsMass.put("Pyro_glu)", -18.010565);
		modsMass.put("Pyro-glu)", -17.026549);

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(decoyLib)));
		PrintWriter outlist = new PrintWriter(new BufferedWriter(new FileWriter(decoySeqList)));
		outlist.println("modified_sequence,collision_energy,precursor_charge");

		int sizeOfLib = 0;
		int recreated = 0;

		String buf;
		BufferedReader in = new BufferedReader(new FileReader(targetLib));
		while((buf = in.readLine()) != null)
		{
			if(buf.startsWith("Name:"))
			{
				String pept = buf.substring(buf.indexOf(' ') + 1, buf.lastIndexOf('/'));
				int charge = Integer.parseInt(buf.substring(buf.lastIndexOf('/') + 1, buf.indexOf('_')));
				String modstr = buf.substring(buf.indexOf('_') + 1);

				buf = in.readLine();
				double mw = Double.parseDouble(buf.substring(buf.indexOf(' ') + 1));

				String comment = in.readLine();
				int index = comment.indexOf("NCE=") + 4;
				double nce = Double.parseDouble(comment.substring(index, comment.indexOf(' ', index)));
				if(nce < 0.1) nce = 35;

				buf = in.readLine();
				int peaknum = Integer.parseInt(buf.substring(buf.lastIndexOf(' ') + 1));
				if(peaknum < 3) continue;

				HashMap<String, ArrayList<TPeak>> targetPeaks = new HashMap<String, ArrayList<TPeak>>();
				int readnum = 0;
				while((buf = in.readLine()) != null)
				{
					String[] tok = buf.split("\t");
					TPeak tp = new TPeak(Double.parseDouble(tok[0]), Double.parseDouble(tok[1]), tok[2]);
					ArrayList<TPeak> tplist = targetPeaks.get(tp.type);
					if(tplist == null)
					{
						tplist = new ArrayList<TPeak>();
						targetPeaks.put(tp.type, tplist);
					}
					tplist.add(tp);

					if(peaknum == ++readnum) break;
				}

				sizeOfLib++;

				// The decoy is read residue by residue: its letters form rev, and each modified
				// residue adds a "(site,residue,name" group and a site mass.
				Peptide targetPept = new Peptide(pept, modstr);
				Peptide decoyPept = targetPept.getInnerRevDecoy();

				StringBuffer rev = new StringBuffer();
				StringBuffer revModStr = new StringBuffer();
				TreeMap<Integer, Double> siteMods = new TreeMap<Integer, Double>();
				for(int i=0; i<decoyPept.size(); i++)
				{
					rev.append(decoyPept.get(i).AA);
					if(decoyPept.get(i).modification != null)
					{
						revModStr.append(String.format("(%d,%c,%s", i, decoyPept.get(i).AA, decoyPept.get(i).modification));
						siteMods.put(i, modsMass.get(decoyPept.get(i).modification));
					}
				}
				// The count goes in front only after the loop, once the number of modified sites
				// is known, giving e.g. 1(4,T,Oxidation).
				revModStr.insert(0, siteMods.size());

				ArrayList<LabeledMass> revIonsMZ = LabeledMass.getIonMz(rev.toString(), charge, siteMods);

				out.println(String.format("Name: %s/%d_%s", rev, charge, revModStr));
				out.println(String.format("MW: %.4f", mw));
				index = comment.indexOf("Mods=") + 5;
				String temp = comment.substring(index, comment.indexOf(' ', index));
				comment = comment.replace(temp, revModStr);
				index = comment.indexOf("Fullname=") + 11;
				temp = comment.substring(index, comment.indexOf('.', index));
				comment = comment.replace(temp, rev);
				index = comment.indexOf("Protein=") + 9;
				temp = comment.substring(index, comment.indexOf(' ', index));
				comment = comment.replace(temp, "XXX_"+temp);
				out.println(comment);
				out.println(String.format("Num peaks: %d", peaknum));

				// One CSV row per decoy, holding the sequence, the energy to two decimals and the
				// charge, e.g. PEDITPEK,35.00,2.
				outlist.println(String.format("%s,%.2f,%d", rev, nce, charge));

				int written = 0;
				for(LabeledMass lm : revIonsMZ)
				{
					ArrayList<TPeak> tplist = targetPeaks.get(lm.label);
					if(tplist == null) continue;

					if(tplist.size() > 1) Collections.sort(tplist, new Comparator<TPeak>()
					{
						public int compare(TPeak o1, TPeak o2)
						{
							if(o1.ppm < o2.ppm) return -1;
							if(o1.ppm > o2.ppm) return 1;
							return 0;
						}
					});

					for(TPeak tp : tplist)
					{
						out.println(String.format("%.6f\t%.6f\t\"%s/%.1fppm\"", lm.getPPMShiftMass(tp.ppm), tp.intensity, lm.label, tp.ppm));
						written++;
					}
				}
				out.println();

				if(peaknum != written) System.out.println(pept+" "+peaknum+" "+written);
			}
		}

		in.close();
		out.close();
		outlist.close();

		System.out.println("sizeOfLib:: "+sizeOfLib+", recreated:: "+recreated);
	}

	/**
	 * Reads all target libraries into memory, then writes one decoy per stored spectrum. Each
	 * decoy's name, sequence and comment come from that spectrum, and its peaks come from a
	 * partner with the same first and last residue, length and charge. Only partner labels that
	 * match the decoy's ion labels are written.
	 */
	public static void createSwapFragments(ArrayList<String> targetLibList, String decoyLib, String decoySeqList) throws Exception
	{
		System.out.println("targetLib:: "+targetLibList);

		HashMap<String, Double> modsMass = new HashMap<String, Double>();
		modsMass.put("Acetyl)", 42.010565);
		modsMass.put("Oxidation)", 15.994915);
		modsMass.put("CAM)", 57.021464);
		modsMass.put("Pyro_glu)", -18.010565);
		modsMass.put("Pyro-glu)", -17.026549);

		ArrayList<IDedSpectra> targetLibSpectra = new ArrayList<IDedSpectra>();

		int sizeOfLib = 0;
		int recreated = 0;

		// The largest length and charge seen size the grouping array, so every stored spectrum has
		// a valid cell.
		int maxLibSeqLen = 0;
		int maxLibCharge = 0;


		for(String targetLib : targetLibList)
		{
			BufferedReader in = new BufferedReader(new FileReader(targetLib));
			String buf;
			while((buf = in.readLine()) != null)
			{
				if(buf.startsWith("Name:"))
				{
					String pept = buf.substring(buf.indexOf(' ') + 1, buf.lastIndexOf('/'));
					int charge = Integer.parseInt(buf.substring(buf.lastIndexOf('/') + 1, buf.indexOf('_')));
					String modstr = buf.substring(buf.indexOf('_') + 1);
					if(maxLibSeqLen < pept.length()) maxLibSeqLen = pept.length();
					if(maxLibCharge < charge) maxLibCharge = charge;

					buf = in.readLine();
					double mw = Double.parseDouble(buf.substring(buf.indexOf(' ') + 1));

					String comment = in.readLine();
					int index = comment.indexOf("NCE=") + 4;
					double nce = Double.parseDouble(comment.substring(index, comment.indexOf(' ', index)));
					if(nce < 0.1) nce = 35;

					buf = in.readLine();
					int peaknum = Integer.parseInt(buf.substring(buf.lastIndexOf(' ') + 1));
					if(peaknum < 3) continue;

					// Holds the header fields and, after addIons, the peak count and the peaks by
					// label for the swap phase.
					IDedSpectra spec = new IDedSpectra(pept, charge, mw, nce, modstr, comment);

					HashMap<String, ArrayList<TPeak>> targetPeaks = new HashMap<String, ArrayList<TPeak>>();
					int readnum = 0;
					while((buf = in.readLine()) != null)
					{
						String[] tok = buf.split("\t");
						TPeak tp = new TPeak(Double.parseDouble(tok[0]), Double.parseDouble(tok[1]), tok[2]);
						ArrayList<TPeak> tplist = targetPeaks.get(tp.type);
						if(tplist == null)
						{
							tplist = new ArrayList<TPeak>();
							targetPeaks.put(tp.type, tplist);
						}
						tplist.add(tp);

						if(peaknum == ++readnum) break;
					}

					// readnum rather than peaknum is stored, so a record cut short by end of file
					// carries the number of peaks actually read.
					spec.addIons(readnum, targetPeaks);
					targetLibSpectra.add(spec);

					sizeOfLib++;
				}
			}
			in.close();
		}

		System.out.println("sizeOfLib:: "+sizeOfLib);
		System.out.println("maxLibSeqLen:: "+maxLibSeqLen+", maxLibCharge:: "+maxLibCharge);

		// spectra are grouped by terminal residue pair, length and charge; swaps happen within a group
		int aa2size = 676;
		@SuppressWarnings("unchecked")
		ArrayList<Integer>[][][] len_cs_peptIndices = (ArrayList<Integer>[][][])new ArrayList[aa2size][maxLibSeqLen+1][maxLibCharge+1];
		for(int aa=0; aa<aa2size; aa++)
			for(int len=0; len<=maxLibSeqLen; len++)
				for(int cs=0; cs<=maxLibCharge; cs++) len_cs_peptIndices[aa][len][cs] = new ArrayList<Integer>();

		// Spectra are added in ascending index order, and the write loop visits them in the same
		// order, which lets a per-group cursor give each spectrum one list entry.
		for(int i=0; i<targetLibSpectra.size(); i++) len_cs_peptIndices[getAACode(targetLibSpectra.get(i).pept)] [targetLibSpectra.get(i).pept.length()] [targetLibSpectra.get(i).charge].add(i);

		int single = 0;
		for(int aa=0; aa<aa2size; aa++)
		{
			for(int len=1; len<=maxLibSeqLen; len++)
			{
				for(int cs=1; cs<=maxLibCharge; cs++)
				{
					ArrayList<Integer> indices = len_cs_peptIndices[aa][len][cs];
					// shuffleArrayFromTo leaves no entry in its starting place, so in a group of
					// two or more each spectrum is paired with a different one; a group of one is
					// not shuffled and its spectrum takes its own peaks.
					if(indices.size() >= 2) shuffleArrayFromTo(indices, 0, indices.size()-1);
				}
			}
		}

		System.out.println("single:: "+single);


		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(decoyLib)));
		PrintWriter outlist = new PrintWriter(new BufferedWriter(new FileWriter(decoySeqList)));
		outlist.println("modified_sequence,collision_energy,precursor_charge");

		// Per-group cursor into the shuffled lists; each group is visited once per member, so the
		// cursor ends at the group size and never runs past it.
		int [][][] currentIndex = new int[aa2size][maxLibSeqLen+1][maxLibCharge+1];
		for(IDedSpectra spec : targetLibSpectra)
		{
			String pept = spec.pept;
			int charge = spec.charge;
			double mw = spec.mw;
			double nce = spec.nce;
			String modstr = spec.modstr;
			String comment = spec.comment;

			Peptide targetPept = new Peptide(pept, modstr);
			Peptide decoyPept = targetPept.getInnerRevDecoy();

			StringBuffer rev = new StringBuffer();
			StringBuffer revModStr = new StringBuffer();
			TreeMap<Integer, Double> siteMods = new TreeMap<Integer, Double>();
			for(int i=0; i<decoyPept.size(); i++)
			{
				rev.append(decoyPept.get(i).AA);
				if(decoyPept.get(i).modification != null)
				{
					revModStr.append(String.format("(%d,%c,%s", i, decoyPept.get(i).AA, decoyPept.get(i).modification));
					siteMods.put(i, modsMass.get(decoyPept.get(i).modification));
				}
			}
			revModStr.insert(0, siteMods.size());

			// Same CSV row as in createPositionFixDecoy: sequence, energy and charge.
			outlist.println(String.format("%s,%.2f,%d", rev, nce, charge));

			ArrayList<LabeledMass> revIonsMZ = LabeledMass.getIonMz(rev.toString(), charge, siteMods);

			out.println(String.format("Name: %s/%d_%s", rev, charge, revModStr));
			out.println(String.format("MW: %.4f", mw));
			int index = comment.indexOf("Mods=") + 5;
			String temp = comment.substring(index, comment.indexOf(' ', index));
			comment = comment.replace(temp, revModStr);
			index = comment.indexOf("Fullname=") + 11;
			temp = comment.substring(index, comment.indexOf('.', index));
			comment = comment.replace(temp, rev);
			index = comment.indexOf("Protein=") + 9;
			temp = comment.substring(index, comment.indexOf(' ', index));
			comment = comment.replace(temp, "XXX_"+temp);
			out.println(comment);

			int aa2code = getAACode(pept);
			// The k-th spectrum of a group in file order takes the k-th shuffled entry; with group
			// [3, 8, 12] shuffled to [8, 12, 3], spectrum 3 takes the peaks of 8, 8 those of 12,
			// and 12 those of 3.
			IDedSpectra swapped = targetLibSpectra.get(len_cs_peptIndices[aa2code] [pept.length()] [charge].get(currentIndex[aa2code] [pept.length()] [charge]++));
			// The Num peaks header comes from the partner spectrum, not from the spectrum that
			// supplies the name.
			int peaknum = swapped.peaknum;
			HashMap<String, ArrayList<TPeak>> swappedPeaks = swapped.annotatedIons;

			out.println(String.format("Num peaks: %d", peaknum));

			int written = 0;
			for(LabeledMass lm : revIonsMZ)
			{
				ArrayList<TPeak> tplist = swappedPeaks.get(lm.label);
				if(tplist == null) continue;

				if(tplist.size() > 1) Collections.sort(tplist, new Comparator<TPeak>()
				{
					public int compare(TPeak o1, TPeak o2)
					{
						if(o1.ppm < o2.ppm) return -1;
						if(o1.ppm > o2.ppm) return 1;
						return 0;
					}
				});

				for(TPeak tp : tplist)
				{
					out.println(String.format("%.6f\t%.6f\t\"%s/%.1fppm\"", lm.getPPMShiftMass(tp.ppm), tp.intensity, lm.label, tp.ppm));
					written++;
				}
			}
			out.println();

			if(peaknum != written) System.out.println(pept+" "+peaknum+" "+written);
		}

		out.close();
		outlist.close();

		System.out.println("sizeOfLib:: "+sizeOfLib+", recreated:: "+recreated);
	}



	/**
	 * Parses a modification string such as 2(0,E,Pyro_glu)(5,C,CAM) into sites and names, then
	 * maps each site onto a sequence that keeps both end residues and reverses the rest; a string
	 * starting with "0" has no sites.
	 */
	public static TreeMap<Integer, String> getReverseMods(String pept, String modstr, HashSet<String> ntermMods) throws Exception
	{
		HashMap<Integer, String> modifications = new HashMap<Integer, String>();
		if(modstr.startsWith("0") == false)
		{
			String[] mods = modstr.split("[(]");	// like 2(0,E,Pyro_glu)(5,C,CAM)
			for(int i=1; i<mods.length; i++)
			{
				String[] t = mods[i].split(",");
				// t[2] keeps the trailing ')', matching the modsMass keys; a repeated site keeps
				// the last name.
				modifications.put(Integer.parseInt(t[0]), t[2]);
			}
		}

		int plen = pept.length();
		TreeMap<Integer, String> reversedMods = new TreeMap<Integer, String>();
		for(Map.Entry<Integer, String> entry : modifications.entrySet())
		{
			int site = entry.getKey();

			// terminal sites stay in place, inner sites are mirrored
			if(site == 0 || plen-1 <= site) reversedMods.put(site, entry.getValue());
			else
			{
				// For an 8-residue peptide, site 3 moves to 8-3-1 = 4, where the same residue sits
				// in PEDITPEK reversed from PEPTIDEK.
				int cvt = plen-site-1;
				reversedMods.put(cvt, entry.getValue());
			}
		}
		return reversedMods;
	}

	/**
	 * Reads a predicted library into lists under a sequence key, e.g. "PEDITPEK/2", the last token
	 * of each Name line; one key can gather spectra at several collision energies, and callers
	 * pick the nearest one.
	 */
	public static HashMap<String, ArrayList<MS2Spec>> getPredSLib(String prosit) throws Exception
	{
		HashMap<String, ArrayList<MS2Spec>> slib = new HashMap<String, ArrayList<MS2Spec>>();

		String buf;
		BufferedReader in = new BufferedReader(new FileReader(prosit));
		while((buf = in.readLine()) != null)
		{
			if(buf.startsWith("Name:"))
			{
				String pept = buf.substring(buf.lastIndexOf(' ') + 1);

				buf = in.readLine();
				String mw = buf.substring(buf.lastIndexOf(' ') + 1);

				buf = in.readLine();
				int index = buf.indexOf("Collision_energy=");
				// "Collision_energy=" is 17 characters long; the value runs from there to the next
				// space.
				String nce = buf.substring(index+17, buf.indexOf(' ', index));

				buf = in.readLine();
				int peaknum = Integer.parseInt(buf.substring(buf.lastIndexOf(' ') + 1));

				int readnum = 0;

				MS2Spec spec = new MS2Spec(Double.parseDouble(mw), Double.parseDouble(nce));
				while((buf = in.readLine()) != null)
				{
					String[] tok = buf.split("\t");
					spec.add(new TPeak(Double.parseDouble(tok[0]), Double.parseDouble(tok[1]), tok[2]));

					// Stops once the spectrum holds peaknum peaks or the file ends.
					if(peaknum == spec.size()) break;
				}
				// Sorted in TPeak's natural order; createDecoyBasedOnPattern relies on this order
				// when it hands out intensities.
				Collections.sort(spec);

				ArrayList<MS2Spec> slist = slib.get(pept);
				if(slist == null)
				{
					slist = new ArrayList<MS2Spec>();
					slib.put(pept, slist);
				}
				slist.add(spec);
			}
		}
		in.close();

		return slib;
	}
	
	/**
	 * For each target spectrum that has a prediction with the same sequence and charge, writes the
	 * target's name, MW and comment with peaks at the target ion m/z, the predicted intensities
	 * and zero ppm. Targets without a prediction are counted in sizeOfLib but not written.
	 */
	public static void createLibraryBasedOnPattern(String targetLib, String prositLib, String newLib) throws Exception
	{
		System.out.println("targetLib:: "+targetLib);

		HashMap<String, Double> modsMass = new HashMap<String, Double>();
		modsMass.put("Acetyl)", 42.010565);
		modsMass.put("Oxidation)", 15.994915);
		modsMass.put("CAM)", 57.021464);
		modsMass.put("Pyro_glu)", -18.010565);
		modsMass.put("Pyro-glu)", -17.026549);

		ntermMods = new HashSet<String>();
		ntermMods.add("Acetyl)");
		ntermMods.add("Pyro_glu)");
		ntermMods.add("Pyro-glu)");


		HashMap<String, ArrayList<MS2Spec>> predLib = getPredSLib(prositLib);
		System.out.println("prositLib.size() "+predLib.size());

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(newLib)));

		int sizeOfLib = 0;
		int recreated = 0;

		String buf;
		BufferedReader in = new BufferedReader(new FileReader(targetLib));
		while((buf = in.readLine()) != null)
		{
			if(buf.startsWith("Name:"))
			{
				String pept = buf.substring(buf.indexOf(' ') + 1, buf.lastIndexOf('/'));
				int charge = Integer.parseInt(buf.substring(buf.lastIndexOf('/') + 1, buf.indexOf('_')));
				String modstr = buf.substring(buf.indexOf('_') + 1);

				buf = in.readLine();
				double mw = Double.parseDouble(buf.substring(buf.indexOf(' ') + 1));

				String comment = in.readLine();
				int index = comment.indexOf("NCE=") + 4;
				double nce = Double.parseDouble(comment.substring(index, comment.indexOf(' ', index)));
				if(nce < 0.1) nce = 35;

				buf = in.readLine();
				int peaknum = Integer.parseInt(buf.substring(buf.lastIndexOf(' ') + 1));
				// Only an empty spectrum is skipped here, unlike the three-peak minimum of the
				// decoy methods.
				if(peaknum == 0) continue;

				// skip the peak lines of the target spectrum
				int readnum = 0;
				while((buf = in.readLine()) != null)
				{
					if(peaknum == ++readnum) break;
				}

				sizeOfLib++;

				ArrayList<MS2Spec> predList = predLib.get(pept+"/"+charge);
				if(predList == null) continue;
				
				MS2Spec predSpec = null;
				double min = Double.POSITIVE_INFINITY;
				for(MS2Spec pms2 : predList)
				{
					double nd = Math.abs(pms2.NCE - nce);
					if(nd < min)
					{
						min = nd;
						predSpec = pms2;
					}
				}

				HashMap<Integer, String> modifications = new HashMap<Integer, String>();
				// Parsed as in getReverseMods, but the sites stay where they are because the
				// target sequence is kept.
				if(modstr.startsWith("0") == false)
				{
					String[] mods = modstr.split("[(]");	// like 2(0,E,Pyro_glu)(5,C,CAM)
					for(int i=1; i<mods.length; i++)
					{
						String[] t = mods[i].split(",");
						modifications.put(Integer.parseInt(t[0]), t[2]);
					}
				}
				
				TreeMap<Integer, Double> siteMods = new TreeMap<Integer, Double>();
				for(Map.Entry<Integer, String> entry : modifications.entrySet())
					siteMods.put(entry.getKey(), modsMass.get(entry.getValue()));

				ArrayList<LabeledMass> ionsMZ = LabeledMass.getIonMz(pept, charge, siteMods);

				out.println(String.format("Name: %s/%d_%s", pept, charge, modstr));
				out.println(String.format("MW: %.4f", mw));
				out.println(comment);

				// Maps each predicted label with positive intensity to that intensity; a label
				// that repeats keeps its last value.
				HashMap<String, Double> typeIntensity = new HashMap<String, Double>();
				for(TPeak tp : predSpec)
					if(tp.intensity > 0) typeIntensity.put(tp.type, tp.intensity);
				
				// The header counts predicted labels, but a line is written only for labels also
				// found in ionsMZ.
				out.println(String.format("Num peaks: %d", typeIntensity.size()));

				int written = 0;
				for(LabeledMass lm : ionsMZ)
				{
					Double intensity = typeIntensity.get(lm.label);
					if(intensity == null) continue;
					// m/z is the computed ion value to four decimals, and the ppm field is written
					// as 0.0.
					out.println(String.format("%.4f\t%.6f\t\"%s/%.1fppm\"", lm.mz, intensity, lm.label, 0d));
					written++;
				}
				out.println();
			}
		}

		in.close();
		out.close();

		System.out.println("sizeOfLib:: "+sizeOfLib+", recreated:: "+recreated);
	}
	
	// index built from the first and last residue letters (26 x 26)
	public static int getAACode(String pept) throws Exception
	{
		// PEPTIDEK gives 15*26 + 10 = 400; uppercase letters keep the code within 0 to 675, the
		// size of the first dimension in createSwapFragments.
		return (pept.charAt(0) - 'A') * 26 + (pept.charAt(pept.length()-1) - 'A');
	}
	
	/**
	 * Shuffles indices from start to end in place, both ends included. Below 1000 it runs one swap
	 * pass in which each position exchanges with a random later one, which leaves no element where
	 * it started. Larger ranges are split at the midpoint and each half is shuffled on its own, so
	 * no element crosses the midpoint.
	 */
	public static void shuffleArrayFromTo(ArrayList<Integer> indices, int start, int end) throws IOException
	{
		int range = end - start;
		if(range < 1000)
		{
			for(int i=start; i<end; i++)
			{
				// range counts down with i, so b stays in i+1..end: for start 0 and end 3, b is
				// drawn from 1..3, then 2..3, then is 3. Math.random() is below 1, so b never
				// passes end.
				int a = i, b = i + 1 + (int) (Math.random() * (range--));
				int x = indices.get(a), y = indices.get(b);
				indices.set(a, y);
				indices.set(b, x);
			}
			return;
		}
		else
		{
			// (start+end)/2 ends the first half and the next index starts the second, so the
			// halves cover the range without overlap.
			shuffleArrayFromTo(indices, start, (start+end)/2);
			shuffleArrayFromTo(indices, (start+end)/2 + 1, end);
		}
	}
}
