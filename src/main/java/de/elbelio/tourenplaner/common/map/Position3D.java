package de.elbelio.tourenplaner.common.map;

import com.google.gson.annotations.Expose;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * z is kept beside the inherited x and y. Serialization stores it only to a tenth.
 */
public class Position3D extends Point2D.Double implements Serializable {

	@Expose(serialize = false, deserialize = false) double z;

	public static final long serialVersionUID  = 1;

	/**
	 * Create a new copy-Constructor
	 *
	 * @param src instance to copy.
	 */
	public Position3D(Position3D src) {
		this.x = src.getX();
		this.y = src.getY();
		this.z = src.getZ();
	}

	/**
	 * Plain Point2D values carry no height, so 0 is returned.
	 */
	public static double zFromPoint2D(Point2D point2D) {
		if (point2D instanceof Position3D)
			return ((Position3D) point2D).getZ();
		return 0.0;
	}

	public Position3D(double x, double y) {
		super(x, y);
		z = 0.0;
	}

	public Position3D(Point2D.Double src) {
		this.x = src.getX();
		this.y = src.getY();
		z = 0.0;
	}

	/**
	 * Creates a new instance of Position3D
	 *
	 * @param s coordinate-string with "," as delimiter.
	 */
	public Position3D(String s) {
		this(s, ",");
	}

	private String removeParenthesis(String s) {

		if (s.startsWith("(")) s = s.substring(1);
		if (s.endsWith(")")) s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Creates a new instance of Position3D
	 *
	 * @param s         coordinate-string
	 * @param delimiter delimiter used in <I>s</I>.
	 */
	public Position3D(String s, String delimiter) {
		// One enclosing pair of parentheses is removed first, as in "(8.5,47.2,1200)". At least
		// two tokens are required, otherwise nextToken throws. With only two tokens, z stays 0.
		x = y = 0.0;
		s = removeParenthesis(s);
		StringTokenizer tok2 = new StringTokenizer(s, delimiter);
		x = java.lang.Double.parseDouble(tok2.nextToken());
		y = java.lang.Double.parseDouble(tok2.nextToken());
		if (tok2.hasMoreTokens()) z = java.lang.Double.parseDouble(tok2.nextToken());

		// TODO: decouple   (just check if it actually happens)
		if (Math.abs(z - 2280.38) < 0.01) z = 0.0;
	}

	/**
	 * Creates a new instance of Position3D
	 *
	 * @param x X-Coordinate
	 * @param y Y-Coordinate
	 * @param z Hight
	 */
	public Position3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// todo: make private if not necessary
	public double getZ() {
		// NaN reads as 0 here, while isIdentical and the string methods use the raw field.
		if (java.lang.Double.isNaN(z)) return 0;
		return this.z;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public boolean tryAltitudeCorrection() {
		if (z < -500) { // align -2097.12, 2348.48, -1317.12 etc to positive altitudes
			// 6553.6 is 65536 tenths, one full short wrap at the serialized scale. For example,
			// -2097.1 becomes 4456.5.
			this.z = 6553.6 + z;
			return true;
		}
		else return false;
	}


	@Override
	public String toString() {
		return fixedWithString();
	}

	/**
	 * Method to return the coordinates as rounded coordinates.
	 *
	 * @return rounded coordinates.
	 */
	public String getRoundedCoordinates() {
		return String.format("(%.8f, %.8f)", x, y);
	}


	/**
	 * Convert this pos to fixed string format "(% 020.015f,% 019.015f,%+.02f)".
	 *
	 * @return converted string
	 */
	public String fixedWithString() {
		// Locale.US keeps the decimal point independent of the default locale.
		return String.format(Locale.US, "(% 020.015f,% 019.015f,%+.02f)", x, y, z);
	}

	/**
	 * Method to return the hight as rounded String
	 *
	 * @return rounded hight
	 */
	public String getRoundedAltitude() {
		return String.format("% .1f", this.z);
	}

	/**
	 * Convert this position to a simple google-earth coordinate <CODE>x,y,z</CODE>
	 */
	public String toGECoordinate() {
		StringBuffer sbRes = new StringBuffer();
		sbRes.append(this.x);
		sbRes.append(",");
		sbRes.append(this.y);
		sbRes.append(",");
		sbRes.append(this.z);
		return sbRes.toString();
	}


	/**
	 * Lossy: x and y shrink to float and z to whole tenths in a short. For example, 1234.56 is
	 * written as 12345 and read back as 1234.5. Heights above 3276.7 wrap to negative values.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeFloat((float) x);
		out.writeFloat((float) y);
		out.writeShort((short) (int) (z * 10));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		x = in.readFloat();
		y = in.readFloat();
		z = in.readShort() / 10d;
	}

	/**
	 * <p>same-function to decide that this object needs not to be saved to server.
	 *
	 * @param other the object to compare.
	 * @return true if the objects are the same.
	 */
	public boolean isIdentical(Position3D other) {
		if (x != other.x) return false;
		if (y != other.y) return false;
		if (z != other.z) return false;
		return true;
	}

	/**
	 * Sets the coordinates to digits behind comma.
	 *
	 * @param digits behind comma.
	 */
	public void roundToDigits(int digits) {
		double factor = Math.pow(10, digits);
		// Adds 0.5 before truncating: 8.456 with 2 digits gives 846.1, then 846, then 8.46. z is
		// untouched.
		x = (int) ((x * factor) + 0.5) / factor;
		y = (int) ((y * factor) + 0.5) / factor;
	}

	/**
	 * Adds the coordinates of the offset.
	 */
	public void addOffset(double offsetx, double offsety) {
		this.x += offsetx;
		this.y += offsety;
	}
}
