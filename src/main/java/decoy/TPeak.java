/*
 * One spectrum peak with mass, intensity and either a raw annotation or a parsed b/y ion type and
 * ppm error; peaks order by intensity, highest first.
 */
package decoy;

public class TPeak implements Comparable<TPeak> {
	double mass;
	double intensity;
	String type;
	double ppm;

	String annotation;

	public TPeak(double mass, double intensity, String annotation) {
		this.mass = mass;
		this.intensity = intensity;
		this.annotation = annotation;

		// Takes the first b/y entry of the quoted list, e.g. "b3^2/1.5ppm,y2/0.3ppm" gives type
		// b3^2 and ppm 1.5; with no match type stays null and ppm 0.
		for (String an : annotation.substring(annotation.indexOf('"') + 1, annotation.lastIndexOf('"')).split(",")) {
			if (an.matches(byreq)) {
				type = an.substring(0, an.indexOf('/'));
				ppm = Double.parseDouble(an.substring(an.indexOf('/') + 1, an.lastIndexOf("ppm")));
				break;
			}
		}
	}

	public TPeak(double mass, double intensity, String type, double ppm) {
		this.mass = mass;
		this.intensity = intensity;
		this.type = type;
		this.ppm = ppm;
	}

	static String byreq = "^[by][1-9][0-9]*(\\^[2-9])?/.*";

	/**
	 * True for b1 or y1 at any charge; false for a peak with no b/y annotation.
	 */
	public boolean isLengthOneIon() {
		if (type != null && (type.equals("b1") || type.equals("y1") || type.startsWith("b1^") || type.startsWith("y1^"))) {
			return true;
		}
		return false;
	}

	public double getPPMShiftMass(double eppm) {
		// Shifts by eppm parts per million of mass, e.g. mass 500 and eppm 2 give 500.001.
		return mass + eppm * mass / 1000000;
	}

	public double getDaShiftMass(double eda) {
		return mass + eda;
	}

	@Override
	public int compareTo(TPeak o) {
		// Reversed so sorting puts the most intense peak first.
		if (intensity < o.intensity) {
			return 1;
		} else if (intensity > o.intensity) {
			return -1;
		} else {
			return 0;
		}
	}

}
