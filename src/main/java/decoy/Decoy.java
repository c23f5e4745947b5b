/*
 * Utilities for spectral libraries and decoy peptides. main counts tab-separated rows into
 * half-unit score bins, split by whether field 15 starts with XXX. zzmain bins the last Comment
 * value of two MSP files into tenth-unit bins. Both print a histogram table. retainBY rewrites
 * each library file with a given extension in a directory: it moves the Parent mass into an MW
 * line, prefixes the protein with XXX_ and keeps only peaks with b or y annotations.
 * getPrositDecoy writes a CSV whose first column has its inner residues reversed.
 */
package decoy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

public class Decoy {
	public static void main(String[] args) throws Exception {
		// Row 0 holds decoy counts and row 1 target counts; 21 bins cover 0 to 10 in steps of 0.5.
		int[][] scoreDist = new int[2][21];

		BufferedReader fin = new BufferedReader(new FileReader("E:\\decoylib\\swfrag22.tsv"));
		// Skips the header row.
		fin.readLine();
		String buf;
		while ((buf = fin.readLine()) != null) {
			String[] tok = buf.split("\t");
			// Rounds twice the score, so 3.3 gives 6.6, rounded to 7, printed as 3.5; scores above
			// 10 fall into the last bin.
			int bin = (int) Math.round(Double.parseDouble(tok[9]) * 2);
			if (bin > 20)
				bin = 20;
			if (tok[15].startsWith("XXX")) {
				scoreDist[0][bin]++;
			} else {
				scoreDist[1][bin]++;
			}
		}
		fin.close();
		System.out.println("Score\tDecoy\tTarget");
		for (int i = 0; i < scoreDist[0].length; i++) {
			System.out.println((i / 2.0) + "\t" + scoreDist[0][i] + "\t" + scoreDist[1][i]);
		}
		System.out.println("BYE");
	}

	/**
	 * Matches a b or y label whose ion number does not start with 0, with an optional ^2 to ^9
	 * charge, followed by a slash, as in y12^2/...; TPeak uses the same pattern.
	 */
	static String byreq = "^[by][1-9][0-9]*(\\^[2-9])?/.*";

	public static void retainBY(String source, String extension) throws Exception {
		System.out.println(source);
		File sourceDir = new File(source);
		if (!sourceDir.isDirectory()) {
			System.out.println("Not Directory!!");
			return;
		}
		ArrayList<String> libFiles = new ArrayList<String>();
		for (File file : sourceDir.listFiles()) {
			if (file.getName().endsWith(extension)) {
				libFiles.add(file.getPath());
			}
		}
		// Sorted so files are processed in path order.
		Collections.sort(libFiles);
		for (String msp : libFiles) {
			System.out.println(msp);
			// Output goes next to the input, e.g. lib.msp becomes lib_byfilt.msp; every occurrence
			// of the extension in the path is replaced.
			PrintWriter out = new PrintWriter(
					new BufferedWriter(new FileWriter(msp.replace(extension, "_byfilt" + extension))));

			BufferedReader fin = new BufferedReader(new FileReader(msp));

			String buf;
			while ((buf = fin.readLine()) != null) {
				// Existing MW lines are dropped because a new one is built from the Comment line.
				if (buf.startsWith("MW:")) {
					continue;
				}
				if (buf.startsWith("Comment:")) {
					/* Parent */
					int index = buf.indexOf("Parent=");
					// Takes the text between Parent= and the next space as the new MW value.
					String mw = buf.substring(index + 7, buf.indexOf(' ', index));
					out.println("MW: " + mw);
					/* Protein */
					index = buf.indexOf("Protein=");
					// Skips 9 characters, one past "Protein=", so the leading quote stays in place
					// and XXX_ goes right after it.
					String protein = buf.substring(index + 9, buf.indexOf(' ', index));
					// Every occurrence of the protein text in the line gets the prefix, not just
					// the one after Protein=.
					buf = buf.replace(protein, "XXX_" + protein);
					out.println(buf);
					continue;
				}
				// The stored count is ignored; peaks are counted again after filtering.
				if (buf.startsWith("Num peaks:")) {
					int numPeak = 0;
					StringBuffer peaksLines = new StringBuffer();
					// Reads peak lines until one does not split into exactly three tab fields.
					// That line itself is not copied, but peaksLines ends with a line break, so
					// println leaves an empty line after the block.
					while ((buf = fin.readLine()) != null) {
						String[] tok = buf.split("\t");
						if (tok.length != 3) {
							break;
						}
						// Peaks annotated as unknown are dropped.
						if (tok[2].contains("\"?\"")) {
							continue;
						}
						StringBuffer re = new StringBuffer("\"");

						// Keeps only the b/y entries of the quoted comma list, e.g.
						// "b3/0.2ppm,p-17/1.1ppm" becomes "b3/0.2ppm".
						for (String an : tok[2].substring(tok[2].indexOf('"') + 1, tok[2].lastIndexOf('"')).split(",")) {
							if (an.matches(byreq)) {
								re.append(an).append(',');
							}
						}
						// Holding only the opening quote means no b/y entry survived, so the peak
						// is dropped.
						if (re.length() == 1) {
							continue;
						}
						// Turns the trailing comma into the closing quote.
						re.setCharAt(re.length() - 1, '"');
						numPeak++;

						peaksLines.append(tok[0]).append('\t').append(tok[1]).append('\t').append(re).append("\r\n");
					}
					out.println("Num peaks: " + numPeak);
					out.println(peaksLines);
					continue;
				}
				out.println(buf);
			}
			fin.close();
			out.close();
		}
	}

	public static void zzmain(String[] args) throws Exception {
		// Row 0 counts the first library and row 1 the reversed one; 601 bins cover -30 to 30 in
		// steps of 0.1.
		int[][] dist = new int[2][601];
		BufferedReader fin = new BufferedReader(new FileReader("F:\\NIST_Lib\\Prosit\\human_hcd_tryp_best.msp"));
		String buf;
		while ((buf = fin.readLine()) != null) {
			if (buf.startsWith("Comment:")) {
				// Takes the text after the last '=' of the Comment line as the value.
				String proteotypicity = buf.substring(buf.lastIndexOf('=') + 1);
				// Shifts by 300 so negative values get an index, e.g. 1.25 gives 312.5, rounded to
				// 313, printed as 1.3; values above 30 go to the last bin.
				int bin = (int) Math.round(Double.parseDouble(proteotypicity) * 10 + 300);
				if (bin > 600)
					bin = 600;
				dist[0][bin]++;
			}
		}
		fin.close();
		fin = new BufferedReader(new FileReader("F:\\NIST_Lib\\Prosit\\human_hcd_tryp_best_intrev.msp"));
		while ((buf = fin.readLine()) != null) {
			if (buf.startsWith("Comment:")) {
				String proteotypicity = buf.substring(buf.lastIndexOf('=') + 1);
				int bin = (int) Math.round(Double.parseDouble(proteotypicity) * 10 + 300);
				if (bin > 600)
					bin = 600;
				dist[1][bin]++;
			}
		}
		fin.close();
		System.out.println("Value\tTarget\tDecoy");
		for (int i = 0; i < dist[0].length; i++) {
			System.out.println(((i - 300) / 10.0) + "\t" + dist[0][i] + "\t" + dist[1][i]);
		}
		System.out.println("BYE");
	}

	public static void getPrositDecoy(String source, String decoy1) throws Exception {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(decoy1)));
		BufferedReader fin = new BufferedReader(new FileReader(source));
		// Copies the header line unchanged.
		out.println(fin.readLine());
		String buf;
		while ((buf = fin.readLine()) != null) {
			// Only the first three comma fields are written back; any further ones are dropped.
			String[] tok = buf.split(",");
			String pept = tok[0];
			StringBuffer rev = new StringBuffer();
			rev.append(pept.charAt(0));
			// Keeps the first and last residues and reverses the ones between, e.g. PEPTIDEK
			// becomes PEDITPEK.
			for (int i = pept.length() - 2; i > 0; i--) {
				rev.append(pept.charAt(i));
			}
			rev.append(pept.charAt(pept.length() - 1));
			out.println(rev + "," + tok[1] + "," + tok[2]);
		}
		fin.close();
		out.close();
	}

}
