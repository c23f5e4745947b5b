/*
 * Static helpers that reduce a peptide string to its letters and square-root normalize peak
 * intensities.
 */
package calrato;

import java.util.ArrayList;

public class Utils {
	public static String getPeptideSequence(String peptide){
		int dot = 0, len = peptide.length();
		// "K.PEP+79.966TIDE.R" drops its flanking residues and gives "PEPTIDE".
		if (peptide.charAt(1) == '.' && peptide.charAt(len - 2) == '.') dot = 2;
		len-=dot;
		StringBuffer sequence = new StringBuffer();
		for (int i = dot; i < len; i++) {
			if (Character.isLetter(peptide.charAt(i)))
				sequence.append(peptide.charAt(i));
		}
		return sequence.toString();
	}
	public static float[][] sqrtNormalize(ArrayList<RawPeak> spec){
		float[][] normPeaks = new float[spec.size()][2];
		double sum=0;
		for(int i=0; i<spec.size(); i++) sum+=spec.get(i).it;
		// Intensities 9 and 16 give 3/5 and 4/5, whose squares sum to 1.
		sum=Math.sqrt(sum);
		for(int i=0; i<spec.size(); i++){
			normPeaks[i][0]=(float)spec.get(i).mz;
			normPeaks[i][1]=(float)(Math.sqrt(spec.get(i).it)/sum);
		}
		return normPeaks;
	}
}
