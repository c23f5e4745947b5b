package calrato;

public class IsobaricTag {

	/**
	 * Index 0 is the tag's own mass, the rest are its reporter-ion m/z. Any other label gives
	 * null, which leaves every peak in place.
	 */
	public static double[] getReporterMasses(String label) {
		// Labels match case-sensitively, so "tmt" gives null. TMT gives 12 values and TMTpro 19:
		// the same first eleven reporters followed by seven more.
		if ("TMT".equals(label))
			return new double[] { 229.162932, 126.127726, 127.124761, 127.131081, 128.128116, 128.134436,
					129.131471, 129.137790, 130.134825, 130.141145, 131.138180, 131.144500 };
		if ("TMTpro".equals(label))
			return new double[] { 304.207146, 126.127726, 127.124761, 127.131081, 128.128116, 128.134436,
					129.131471, 129.137790, 130.134825, 130.141145, 131.138180, 131.144500, 132.141535,
					132.147855, 133.144890, 133.151210, 134.148245, 134.154565, 135.151600 };
		return null;
	}
}
