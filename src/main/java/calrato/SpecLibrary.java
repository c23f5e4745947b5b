/*
 * Builds an in-memory library of predicted spectra from text library files, merging peaks closer
 * than 0.001 in m/z and sorting the list once loading ends. search relies on that sorted order,
 * since its binary search and upward scan assume ascending peptMass. Matches are scored through
 * PredSpectrum.getSimilarity and returned as sorted SSM lists. The class can also dump predicted
 * peaks, collect bare sequences, and write a decoy library whose precursor masses are swapped
 * between entries.
 */
package calrato;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.StringTokenizer;

public class SpecLibrary extends ArrayList<PredSpectrum> implements Serializable {
	private static final long serialVersionUID = 1234L;

	public SpecLibrary() {
	}

	/**
	 * Reads blocks from a BEGIN line to an END line: key=value header lines first, then one peak
	 * per line with m/z before intensity.
	 */
	public SpecLibrary(String libfile, boolean isTarget, int maxModNum, boolean doSqrtNorm, boolean usePmz)
			throws Exception {
		System.out.println(libfile);
		System.out.println("Reading Spectral Library...");
		System.out.println("Sqrt(Intensity): " + doSqrtNorm + " / " + "MaxModNum: " + maxModNum);
		String buf;
		// split("\\+79.") yields one more piece than there are matches, so the limit is raised by
		// one to compare against piece counts. With maxModNum 2, a peptide with two "+79." marks
		// splits into 3 pieces and is kept.
		maxModNum++;

		BufferedReader fin = new BufferedReader(new FileReader(libfile));
		while ((buf = fin.readLine()) != null) {
			if (buf.startsWith("BEGIN")) {
				double pmz = -1;
				int charge = 0;
				String peptide = "";
				String sites = (isTarget) ? "TARGET" : "XXX_DECOY"; // default sites

				// The header loop stops at the first line without '=', which is the first peak
				// line; buf still holds it, so the peak loop below parses it rather than losing
				// it.
				while ((buf = fin.readLine()) != null && buf.contains("=")) {
					if (buf.startsWith("CHARGE=")) {
						// When several fields parse as integers, the last one wins; "CHARGE=2+"
						// gives 2.
						String csval[] = buf.substring(buf.indexOf("=") + 1).split("[,+ \t:;-]");
						for (int i = 0; i < csval.length; i++)
							try {
								charge = Integer.parseInt(csval[i]);
							} catch (NumberFormatException e) {
							}
					} else if (buf.startsWith("PEPMASS=")) {
						// Only the first token is used; if the value is missing, pmz stays -1.
						StringTokenizer token = new StringTokenizer(buf.substring(buf.indexOf("=") + 1));
						if (token.countTokens() != 0)
							pmz = Double.parseDouble(token.nextToken());
					} else if (buf.startsWith("SEQ=")) {
						peptide = buf.substring(buf.indexOf("=") + 1);
					} else if (buf.startsWith("SITES=")) {
						sites = buf.substring(buf.indexOf("=") + 1);
					}
				}
				ArrayList<RawPeak> peakList = new ArrayList<RawPeak>();
				while (buf.startsWith("END") == false) {
					StringTokenizer token = new StringTokenizer(buf);
					if (token.countTokens() > 1) {
						peakList.add(new RawPeak(Double.parseDouble(token.nextToken()), Double.parseDouble(token
								.nextToken())));
					}
					if ((buf = fin.readLine()) == null)
						break;
				}
				// merge peaks closer than 0.001 into their intensity-weighted mean
				Collections.sort(peakList);
				// Each peak is compared with the running mean of the current group, so a chain of
				// close peaks can keep extending one group. Example: 100.0000 (intensity 1) then
				// 100.0005 (intensity 3) merge to 100.000375 with intensity 4.
				ArrayList<RawPeak> refineList = new ArrayList<RawPeak>();
				int index = 0;
				double tarMass = 0.0, tarInten = 0.0, mass, intensity, sum;
				for (RawPeak rp : peakList) {
					mass = rp.mz;
					intensity = rp.it;
					if (mass - tarMass < 0.001) {
						sum = tarInten + intensity;
						tarMass = tarMass * (tarInten / sum) + mass * (intensity / sum);
						tarInten += intensity;
						refineList.get(index - 1).set(tarMass, tarInten);
					} else {
						refineList.add(new RawPeak(mass, intensity));
						tarMass = mass;
						tarInten = intensity;
						index++;
					}
				}
				peakList = refineList;

				// A charge 2 block opens a new entry. A block of any other charge must name the
				// same peptide as the last entry and is added to it, or the program exits. Blocks
				// over the modification limit are skipped whatever their charge.
				if (maxModNum >= peptide.split("\\+79.").length) { // contract the same peptide from different charges
					if (charge == 2) {
						add(new PredSpectrum(peptide, sites, pmz, charge, peakList, doSqrtNorm, usePmz));
						if (size() % 100000 == 0)
							System.out.println("Reading: " + size());
					} else {
						if (peptide.compareTo(get(size() - 1).peptide) == 0) {
							get(size() - 1).add(charge, peakList, doSqrtNorm);
						} else {
							System.out.println("ERROR: " + size() + " " + peptide);
							System.exit(1);
						}
					}
				}
			}
		}
		fin.close();
		// Sorting here is what binarySearch and search depend on.
		Collections.sort(this);
		System.out.println("#Peptide: " + size());
	}

	/**
	 * Returns the first index whose peptMass is at least left, keeping get(L) < left <= get(R)
	 * while narrowing. Masses [500, 600, 700] with left 550 give 1. If left exceeds every mass,
	 * the last index is returned and the caller's tolerance check rejects it.
	 */
	private int binarySearch(double left) {
		if (left <= get(0).peptMass)
			return 0;
		if (left > get(size() - 1).peptMass)
			return size() - 1;

		int R = size() - 1, L = 0, M;
		while (R - L > 1) {
			M = (L + R) / 2;
			if (left <= get(M).peptMass)
				R = M;
			else
				L = M;
		}
		return R;
	}

	public ArrayList<SSM> search(ArrayList<RawPeak> expSpectrum, int cs, double obMass, double peptTol, double fragTol,
			int left13C, int right13C, double TIC, double sigCut) {
		ArrayList<SSM> results = new ArrayList<SSM>();
		for (int iso = left13C; iso <= right13C; iso++) {
			// Each iso shifts the observed mass by whole isotope spacings before candidates are
			// looked up.
			double recalMass = obMass - iso * Mass.IsotopeSpace;

			int index = binarySearch(recalMass - peptTol);

			// Entries ascend in mass, so the walk stops at the first one more than peptTol above
			// recalMass. The ppm error below is taken relative to obMass, not recalMass.
			for (double err = recalMass - get(index).peptMass; Math.abs(err) <= peptTol; err = recalMass
					- get(index).peptMass) {
				PredSpectrum pdSpec = get(index);
				double[] score = pdSpec.getSimilarity(expSpectrum, cs, fragTol, sigCut);
				if (score != null)
					results.add(new SSM(pdSpec.peptide, pdSpec.protSites, pdSpec.peptMass, score[0], (int) score[1],
							(int) score[2], (err * 1000000) / obMass, iso, score[3] / TIC));

				index++;
				if (index == size())
					break;
			}
		}
		Collections.sort(results);
		return results;
	}

	/**
	 * Modified forms of one peptide collapse to a single letter-only sequence.
	 */
	public HashSet<String> getAllSequences() {
		HashSet<String> seqSet = new HashSet<String>();
		for (PredSpectrum ps : this)
			seqSet.add(Utils.getPeptideSequence(ps.peptide));
		return seqSet;
	}

	public void print(String outputFile) throws IOException {
		// One "m/z<TAB>intensity" line per peak, with nothing separating entries or charges.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
		for (PredSpectrum ps : this) {
			// Only charges 2 to 4 are written, those that the entry holds.
			for (int cs = 2; cs < 5; cs++) {
				if (ps.predictedPeaks[cs] == null) continue;
				for (int i = 0; i < ps.predictedPeaks[cs].length; i++)
					out.println(ps.predictedPeaks[cs][i][0] + "\t" + ps.predictedPeaks[cs][i][1]);
			}
		}
		out.close();
	}

	/**
	 * Appends to this list from MSP-style files: "Name: PEPTIDE/charge[_suffix]", the precursor
	 * m/z on the next line, then three-column tab-separated peaks. maxModNum is only printed here,
	 * and each entry becomes its own PredSpectrum.
	 */
	public void cSpecLibrary(ArrayList<String> libpool, boolean isTarget, int maxModNum, boolean doSqrtNorm,
			boolean usePmz) throws Exception {
		for (String libfile : libpool) {
			System.out.println(libfile);
			System.out.println("Reading Spectral Library...");
			System.out.println("Sqrt(Intensity): " + doSqrtNorm + " / " + "MaxModNum: " + maxModNum);
			String buf;
			BufferedReader fin = new BufferedReader(new FileReader(libfile));
			buf = fin.readLine();
			while (buf != null) {
				if (buf.startsWith("Name:")) {
					String sites = (isTarget) ? "TARGET" : "XXX_DECOY"; // default sites
					// "Name: AAK/2_0" gives peptide "AAK" and charge text "2_0", cut to "2" below.
					String peptide = buf.substring(buf.indexOf(' ') + 1, buf.indexOf('/'));
					String cstr = buf.substring(buf.indexOf('/') + 1);
					int x;
					if ((x = cstr.indexOf('_')) > 0)
						cstr = cstr.substring(0, x);
					int charge = Integer.parseInt(cstr);
					double pmz = -1;
					buf = fin.readLine();
					pmz = Double.parseDouble(buf.substring(buf.indexOf(' ') + 1));

					ArrayList<RawPeak> peakList = new ArrayList<RawPeak>();
					// The loop ends on the next Name: line, which stays in buf; the continue at
					// the end of the branch lets the outer loop handle it without reading another
					// line.
					while ((buf = fin.readLine()) != null && !buf.startsWith("Name:")) {
						String tok[] = buf.split("\t");
						if (tok.length != 3)
							continue;

						// remove low-intensity peaks
						double intensity = Double.parseDouble(tok[1]);
						if (intensity < 1E-6)
							continue;

						peakList.add(new RawPeak(Double.parseDouble(tok[0]), intensity));
					}
					Collections.sort(peakList);

					if (peakList.size() == 0)
						continue;
					ArrayList<RawPeak> refineList = new ArrayList<RawPeak>();
					int index = 0;
					double tarMass = 0.0, tarInten = 0.0, mass, intensity, sum;
					for (RawPeak rp : peakList) {
						mass = rp.mz;
						intensity = rp.it;
						if (mass - tarMass < 0.001) {
							sum = tarInten + intensity;
							tarMass = tarMass * (tarInten / sum) + mass * (intensity / sum);
							tarInten += intensity;
							refineList.get(index - 1).set(tarMass, tarInten);
						} else {
							refineList.add(new RawPeak(mass, intensity));
							tarMass = mass;
							tarInten = intensity;
							index++;
						}
					}
					peakList = refineList;

					// An entry is kept only with charge at most 6, a non-negative precursor m/z
					// and at least three merged peaks.
					if (charge <= 6 && pmz < 0 == false && peakList.size() >= 3) {
						add(new PredSpectrum(peptide, sites, pmz, charge, peakList, doSqrtNorm, usePmz));
						if (size() % 100000 == 0)
							System.out.println("Reading: " + size());
					}
					continue;
				} else
					buf = fin.readLine();
			}
			fin.close();
		}
		Collections.sort(this);
		System.out.println("#Peptide: " + size());
	}

	/**
	 * Gives each entry the mass of a partner at least delta away, then writes every entry in MSP
	 * form with that mass. An entry left without a partner is written with swapMass 0.0.
	 */
	public void generatePrecursorSwapDecoy(String fname, double delta) throws IOException {
		System.out.println("Generating PepMass-Swap Decoy Library... ");
		boolean[] swapped = new boolean[size()];
		double[] swapMass = new double[size()];
		int swappedSpec = 0;
		for (int i = 0; i < size(); i++) {
			if (i % 100000 == 0)
				System.out.println("Swapping... " + (i + 1));
			if (swapped[i])
				continue;
			double pm = get(i).peptMass;
			Utils.getPeptideSequence(get(i).peptide);

			// Only later entries at least delta heavier are tried, each accepted with probability
			// 0.5, so pairings differ from run to run.
			for (int k = i + 1; k < size(); k++)
				if (!swapped[k] && get(k).peptMass - pm >= delta && Math.random() < 0.5) {
					swapped[k] = true;
					swapped[i] = true;
					swapMass[i] = get(k).peptMass;
					swapMass[k] = pm;
					swappedSpec += 2;
					break;
				}
			if (swapped[i])
				continue;

			// Fallback scanning from the heaviest entry, skipping any whose own or assigned mass
			// is within delta of pm. An entry already swapped hands its assigned mass to i and
			// takes pm, a three-way rotation that counts one new spectrum.
			for (int k = size() - 1; k > -1; k--)
				if (Math.abs(get(k).peptMass - pm) < delta || Math.abs(swapMass[k] - pm) < delta)
					continue;
				else if (swapped[k]) {
					swapped[i] = true;
					swapMass[i] = swapMass[k];
					swapMass[k] = pm;
					swappedSpec++;
					break;
				} else {
					swapped[k] = true;
					swapped[i] = true;
					swapMass[i] = get(k).peptMass;
					swapMass[k] = pm;
					swappedSpec += 2;
					break;
				}
		}

		System.out.println("swappedSpec:: " + swappedSpec);
		int count = 0;
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fname)));
		for (PredSpectrum ps : this) {
			// report spectra left without a swap partner
			if (!swapped[count]) {
				System.out.println(ps.peptide + " ... " + count);
			}
			ps.writeSpectraInMSP(out, swapMass[count]);
			if (count++ % 100000 == 0)
				System.out.println("Processing... " + count);
		}
		out.close();
	}
}
