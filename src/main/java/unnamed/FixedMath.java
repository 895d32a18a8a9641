/*
 * Provides integer-only trigonometry, square roots and 2D geometry in fixed point, where 1024
 * stands for 1.0 and angles are whole degrees. Vectors are two-element int arrays and matrices are
 * four-element row-major arrays, and results go into an out array the caller supplies. sin, acos
 * and sqrt read lookup tables that the static initializer fills once. intersect keeps its
 * intermediate values in shared static arrays.
 */
package unnamed;

public final class FixedMath {

	/**
	 * Indexed by whole degrees 0 to 89 in sin and read through unsignedByte, so entries can exceed
	 * 127.
	 */
	public static final byte sinTable[];
	public static final int sqrtTable[];
	/**
	 * acos indexes it from 0, for a cosine of -1024, up to 90, for 1024, and returns the entry as
	 * the angle.
	 */
	public static final int acosTable[];
	/**
	 * sqrt indexes it with the input itself below 256, and otherwise with the input shifted right
	 * so the index lands in 64..255; entries are read unsigned.
	 */
	public static final byte scaleTable[];
	/**
	 * Working vectors used only inside intersect, holding the two segment directions and the
	 * offset between their starts; being static, every caller shares them.
	 */
	private static final int scratchA[] = new int[2];
	private static final int scratchB[] = new int[2];
	private static final int scratchC[] = new int[2];

	/**
	 * Limits a fixed-point value to -1024..1024 (-1.0..1.0), the range acos can turn into a table
	 * index; for example, 1500 becomes 1024.
	 */
	public static final int clamp(int value)
	{
		if (value < -1024)
			value = -1024;
		else
		if (value > 1024)
			value = 1024;
		return value;
	}

	// Sine of an angle in degrees, as 10-bit fixed point.
	public static final int sin(int angle)
	{
		int result = 0;
		boolean mirrored = false;
		boolean negative = false;
		// Uses sin(-x) = -sin(x): the angle is made positive and the sign is flipped at the end.
		if (angle < 0)
		{
			angle = -angle;
			negative = true;
		}
		// The angle is now in 0..359.
		if (angle >= 360)
			angle %= 360;
		// Angles in 181..359 map to 360 minus the angle with a sign flip; sin(-200) traces 200,
		// 160, 20, and its two flips cancel, so the result is positive.
		if (angle > 180)
		{
			angle = 360 - angle;
			mirrored = true;
		}
		// Folds 91..180 onto 0..89 by symmetry about 90 degrees.
		if (angle > 90 && angle <= 180)
			angle = 180 - angle;
		// Exactly 90 has no table entry and uses 256, which the final shift turns into 1024.
		if (angle < 90)
			result = unsignedByte(sinTable[angle]);
		else
			result = 256;
		if (mirrored)
			result *= -1;
		if (negative)
			result *= -1;
		// Table values are on a 0..256 scale, and shifting left by two moves them to the 0..1024
		// scale.
		return result << 2;
	}

	/**
	 * Uses cos(x) = sin(x + 90).
	 */
	public static final int cos(int angle)
	{
		return sin(angle + 90);
	}

	// Arc cosine in degrees of a 10-bit fixed point value.
	public static final int acos(int value)
	{
		// Maps the clamped range linearly onto indexes 0..90: 1024 gives 90, 0 gives 90 - (1024*90
		// >> 11) = 45, and -1024 gives 0.
		value = 90 - ((1024 - clamp(value)) * 90 >> 11);
		return acosTable[value];
	}

	// Integer square root: table estimate, refined by Newton steps for large inputs.
	public static final int sqrt(int value)
	{
		boolean skipRefine = false;
		int root = 0;
		boolean singleStep = false;
		// Values of 65536 and above take a table estimate scaled up by a power of two, then Newton
		// steps; smaller values use the table alone.
		if (value >= 65536)
		{
			if (value >= 0x1000000)
			{
				if (value >= 0x10000000)
				{
					if (value >= 0x40000000)
						root = unsignedByte(scaleTable[value >> 24]) << 8;
					else
						root = unsignedByte(scaleTable[value >> 22]) << 7;
				} else
				if (value >= 0x4000000)
					root = unsignedByte(scaleTable[value >> 20]) << 6;
				else
					root = unsignedByte(scaleTable[value >> 18]) << 5;
			} else
			{
				if (value >= 0x100000)
				{
					if (value >= 0x400000)
						root = unsignedByte(scaleTable[value >> 16]) << 4;
					else
						root = unsignedByte(scaleTable[value >> 14]) << 3;
				} else
				if (value >= 0x40000)
					root = unsignedByte(scaleTable[value >> 12]) << 2;
				else
					root = unsignedByte(scaleTable[value >> 10]) << 1;
				// Inputs below 0x1000000 start close enough for one Newton step, and larger ones
				// take two; for example, 70000 reads entry 70000 >> 10 = 68 and doubles it.
				singleStep = true;
			}
		} else
		{
			// Expects a non-negative value. Below 256 the table entry shifted right by four is the
			// whole answer.
			if (value < 256)
				return unsignedByte(scaleTable[value]) >> 4;
			// For 256..65535 the shifted table estimate plus one is used without refinement.
			if (value >= 4096)
			{
				if (value >= 16384)
					root = (unsignedByte(scaleTable[value >> 8]) >> 0) + 1;
				else
					root = (unsignedByte(scaleTable[value >> 6]) >> 1) + 1;
			} else
			if (value >= 1024)
				root = (unsignedByte(scaleTable[value >> 4]) >> 2) + 1;
			else
				root = (unsignedByte(scaleTable[value >> 2]) >> 3) + 1;
			skipRefine = true;
		}
		// Each Newton step sets root to (root + 1 + value / root) >> 1; the shift binds after the
		// additions.
		if (!skipRefine)
			if (singleStep)
				root = root + 1 + value / root >> 1;
			else
			{
				root = root + 1 + value / root >> 1;
				root = root + 1 + value / root >> 1;
			}
		// The estimates above add one before halving or shifting, so they may land one above the
		// floor root; this lowers them back.
		if (root * root > value)
			root--;
		return root;
	}

	/**
	 * Solves a*x*x + b*x + c = 0 and writes both roots in fixed point. It returns false and leaves
	 * roots untouched when the discriminant is negative. a must be non-zero, or the division
	 * throws ArithmeticException.
	 */
	public static final boolean solveQuadratic(int roots[], int a, int b, int c)
	{
		boolean flag = false;
		// Shifting each coefficient right by five before multiplying keeps the products in int
		// range and scales the discriminant by 1/1024, which sqrt followed by << 5 undoes.
		int discriminant = (b >> 5) * (b >> 5) - 4 * ((a >> 5) * (c >> 5));
		if (discriminant >= 0)
		{
			flag = true;
			discriminant = sqrt(discriminant) << 5;
			// For a=1024, b=0, c=-1024: the discriminant is 0 - 4*(32*-32) = 4096, its sqrt is 64,
			// shifted to 2048, and the roots are (2048 << 10) / 2048 = 1024 and -1024, i.e. +1 and
			// -1.
			roots[0] = (-b + discriminant << 10) / (a << 1);
			roots[1] = (-b - discriminant << 10) / (a << 1);
		}
		return flag;
	}

	public static final void setZero(int v[])
	{
		v[0] = v[1] = 0;
	}

	public static final void set(int v[], int x, int y)
	{
		v[0] = x;
		v[1] = y;
	}

	public static final void copy(int dst[], int src[])
	{
		dst[0] = src[0];
		dst[1] = src[1];
	}

	public static final void add(int out[], int v[], int w[])
	{
		out[0] = v[0] + w[0];
		out[1] = v[1] + w[1];
	}

	public static final void subtract(int out[], int v[], int w[])
	{
		out[0] = v[0] - w[0];
		out[1] = v[1] - w[1];
	}

	/**
	 * factor is in fixed point, so 512 halves each component: (2048*512) >> 10 = 1024.
	 */
	public static final void scale(int out[], int v[], int factor)
	{
		out[0] = v[0] * factor >> 10;
		out[1] = v[1] * factor >> 10;
	}

	/**
	 * A zero divisor throws ArithmeticException. Components must stay below 2097152 in magnitude
	 * for the shift by ten to fit in an int.
	 */
	public static final void divide(int out[], int v[], int divisor)
	{
		out[0] = (v[0] << 10) / divisor;
		out[1] = (v[1] << 10) / divisor;
	}

	/**
	 * Scales v to length 1024; a zero-length vector yields (0, 0) instead of a division by zero.
	 */
	public static final void normalize(int out[], int v[])
	{
		int len = length(v);
		if (len != 0)
			divide(out, v, len);
		else
			out[1] = out[0] = 0;
	}

	/**
	 * Applies the standard rotation matrix for angle degrees. A zero angle returns at once without
	 * writing out.
	 */
	public static final void rotate(int out[], int v[], int angle)
	{
		if (angle == 0)
			return;
		int s = sin(angle);
		int c = cos(angle);
		// Saves v[0] in the spent angle variable before out[0] is written, so out may be the same
		// array as v.
		angle = v[0];
		out[0] = (angle * c >> 10) - (v[1] * s >> 10);
		out[1] = (angle * s >> 10) + (v[1] * c >> 10);
	}

	// Multiplies the 2x2 matrix (row-major) by the vector.
	public static final void transform(int out[], int matrix[], int v[])
	{
		// Saves x before out[0] is written, so out may be the same array as v.
		int x = v[0];
		out[0] = (matrix[0] * x >> 10) + (matrix[1] * v[1] >> 10);
		out[1] = (matrix[2] * x >> 10) + (matrix[3] * v[1] >> 10);
	}

	/**
	 * Shifts each component right by five before squaring to keep the squares in int range, then
	 * restores the scale. For example, (3072, 4096) gives 96*96 + 128*128 = 25600, whose sqrt is
	 * 160, for a length of 5120.
	 */
	public static final int length(int v[])
	{
		int x2 = (v[0] >> 5) * (v[0] >> 5);
		int y2 = (v[1] >> 5) * (v[1] >> 5);
		return sqrt(x2 + y2) << 5;
	}

	public static final int dot(int v[], int w[])
	{
		return (v[0] * w[0] >> 10) + (v[1] * w[1] >> 10);
	}

	/**
	 * Writes the vector of length 1024 that points at angle degrees.
	 */
	public static final void fromAngle(int out[], int angle)
	{
		out[0] = cos(angle);
		out[1] = sin(angle);
	}

	// Signed angle in degrees from v to w; large vectors are scaled down temporarily.
	public static final int angleBetween(int v[], int w[])
	{
		boolean scaledV = false;
		boolean scaledW = false;
		// Components above 0x7d000 are shifted down by ten in place so the shift by ten in divide,
		// reached through angle and normalize, stays in int range. Both components shrink alike,
		// so the direction is kept up to rounding.
		if (Math.abs(v[0]) > 0x7d000 || Math.abs(v[1]) > 0x7d000)
		{
			v[0] >>= 10;
			v[1] >>= 10;
			scaledV = true;
		}
		if (Math.abs(w[0]) > 0x7d000 || Math.abs(w[1]) > 0x7d000)
		{
			w[0] >>= 10;
			w[1] >>= 10;
			scaledW = true;
		}
		// Takes the difference of the two absolute angles and wraps it by 360; v at 350 and w at
		// 10 give -340 + 360 = 20.
		int i = angle(v);
		i = angle(w) - i;
		if (i <= -180)
			i += 360;
		else
		if (i >= 180)
			i -= 360;
		// Shifts the caller's arrays back, since they were changed in place.
		if (scaledV)
		{
			v[0] <<= 10;
			v[1] <<= 10;
		}
		if (scaledW)
		{
			w[0] <<= 10;
			w[1] <<= 10;
		}
		return i;
	}

	/**
	 * Measures from the positive x axis: acos of the unit x component gives the unsigned angle,
	 * and a negative y turns it into 360 minus that. The i != 0 test keeps a zero angle at 0
	 * rather than 360.
	 */
	public static final int angle(int v[])
	{
		int unit[] = new int[2];
		normalize(unit, v);
		int i = acos(unit[0]);
		if (v[1] < 0 && i != 0)
			i = 360 - i;
		return i;
	}

	/**
	 * out receives parameters, not a point: out[0] is how far along start1 to end1 and out[1] how
	 * far along start2 to end2, with 1024 meaning the end point. Returns false and leaves out
	 * unchanged when the directions are parallel.
	 */
	public static final boolean intersect(int out[], int start1[], int end1[], int start2[], int end2[])
	{
		boolean flag = false;
		scratchA[0] = end1[0] - start1[0];
		scratchA[1] = end1[1] - start1[1];
		scratchB[0] = end2[0] - start2[0];
		scratchB[1] = end2[1] - start2[1];
		int i = (scratchA[0] * scratchB[1] >> 10) - (scratchA[1] * scratchB[0] >> 10);
		if (i != 0)
		{
			scratchC[0] = start2[0] - start1[0];
			scratchC[1] = start2[1] - start1[1];
			// Fixed-point reciprocal of the cross product: 0x100000 is 1024*1024, so i = 2048
			// (2.0) gives j = 512 (0.5).
			int j = 0x100000 / i;
			out[0] = ((scratchC[0] * scratchB[1] >> 10) - (scratchC[1] * scratchB[0] >> 10)) * j >> 10;
			out[1] = ((scratchC[0] * scratchA[1] >> 10) - (scratchC[1] * scratchA[0] >> 10)) * j >> 10;
			flag = true;
		}
		return flag;
	}

	public static final void setMatrix(int matrix[], int m00, int m01, int m10, int m11)
	{
		matrix[0] = m00;
		matrix[1] = m01;
		matrix[2] = m10;
		matrix[3] = m11;
	}

	/**
	 * z component of (p - origin) x (q - origin) in fixed point. It is zero when the three points
	 * are collinear, and its sign tells which side of origin-to-p the point q lies on.
	 */
	public static final int cross(int origin[], int p[], int q[])
	{
		return ((p[0] - origin[0]) * (q[1] - origin[1]) >> 10) - ((q[0] - origin[0]) * (p[1] - origin[1]) >> 10);
	}

	/**
	 * Counts how often the closed polygon of count vertices winds around point. An edge passing
	 * point's height upward with point on its left adds one, and a downward edge with point on its
	 * right subtracts one.
	 */
	public static final int windingNumber(int point[], int polygon[][], int count)
	{
		int j = 0;
		for (int k = 0; k < count; k++)
		{
			// Wraps the last vertex back to the first to close the polygon.
			int l = k + 1 >= count ? 0 : k + 1;
			// The half-open test (<= below, > above) counts a vertex at exactly point's height for
			// only one of its two edges.
			if (polygon[k][1] <= point[1])
			{
				if (polygon[l][1] > point[1] && cross(polygon[k], polygon[l], point) >= 0)
					j++;
			} else
			if (polygon[l][1] <= point[1] && cross(polygon[k], polygon[l], point) <= 0)
				j--;
		}

		return j;
	}

	/**
	 * Reads a byte as 0..255 (for example, -128 becomes 128), so byte tables can hold values up to
	 * 255.
	 */
	public static final int unsignedByte(byte value)
	{
		int i = value;
		if (i < 0)
			i += 256;
		return i;
	}

	public FixedMath()
	{
	}

	/**
	 * Fills the lookup tables once, when the class loads.
	 */
	static 
	{
		sinTable = (new byte[] {
			0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 
			44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 
			87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 
			-128, -125, -121, -117, -113, -110, -106, -102, -99, -95, 
			-92, -89, -85, -82, -79, -75, -72, -69, -66, -63, 
			-60, -58, -55, -52, -49, -47, -44, -42, -39, -37, 
			-35, -33, -30, -28, -26, -24, -23, -21, -19, -18, 
			-16, -14, -13, -12, -10, -9, -8, -7, -6, -5, 
			-4, -4, -3, -2, -2, -1, -1, -1, -1, -1
		});
		sqrtTable = (new int[] {
			0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 
			11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 
			23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 
			36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 
			53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 
			90
		});
		acosTable = (new int[] {
			180, 167, 162, 158, 155, 152, 150, 147, 145, 143, 
			141, 139, 137, 135, 133, 131, 130, 128, 126, 125, 
			123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 
			109, 108, 106, 105, 104, 102, 101, 100, 98, 97, 
			96, 95, 93, 92, 91, 89, 88, 87, 86, 84, 
			83, 82, 81, 79, 78, 77, 75, 74, 73, 71, 
			70, 69, 67, 66, 65, 63, 62, 60, 59, 57, 
			56, 54, 53, 51, 49, 48, 46, 44, 42, 40, 
			38, 36, 34, 32, 29, 27, 24, 21, 17, 12, 
			0
		});
		scaleTable = (new byte[] {
			0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 
			50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 
			71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 
			87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 
			101, 102, 103, 104, 106, 107, 108, 109, 110, 112, 
			113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 
			123, 124, 125, 126, -128, -128, -127, -126, -125, -124, 
			-123, -122, -121, -120, -119, -118, -117, -116, -115, -114, 
			-113, -112, -112, -111, -110, -109, -108, -107, -106, -106, 
			-105, -104, -103, -102, -101, -101, -100, -99, -98, -97, 
			-96, -96, -95, -94, -93, -93, -92, -91, -90, -89, 
			-89, -88, -87, -86, -86, -85, -84, -83, -83, -82, 
			-81, -80, -80, -79, -78, -78, -77, -76, -75, -75, 
			-74, -73, -73, -72, -71, -71, -70, -69, -69, -68, 
			-67, -67, -66, -65, -64, -64, -63, -63, -62, -61, 
			-61, -60, -59, -59, -58, -57, -57, -56, -55, -55, 
			-54, -53, -53, -52, -52, -51, -50, -50, -49, -48, 
			-48, -47, -47, -46, -45, -45, -44, -44, -43, -42, 
			-42, -41, -41, -40, -39, -39, -38, -38, -37, -37, 
			-36, -35, -35, -34, -34, -33, -32, -32, -31, -31, 
			-30, -30, -29, -29, -28, -27, -27, -26, -26, -25, 
			-25, -24, -24, -23, -22, -22, -21, -21, -20, -20, 
			-19, -19, -18, -18, -17, -16, -16, -15, -15, -14, 
			-14, -13, -13, -12, -12, -11, -11, -10, -10, -9, 
			-9, -8, -8, -7, -7, -6, -6, -5, -5, -4, 
			-4, -3, -3, -2, -2, -1
		});
	}
}
