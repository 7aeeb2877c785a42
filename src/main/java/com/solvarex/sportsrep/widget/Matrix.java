package com.solvarex.sportsrep.widget;

/**
 * Simple 3D transformation matrix for 3D coordinates.
 * @category Utils
 */
class Matrix
{
	/**
	 * Rows of a 3x4 affine matrix: three linear coefficients, then the translation (t) term, which
	 * apply() multiplies by an implicit 1.
	 */
	private float m_xx, m_xy, m_xz, m_xt;
	private float m_yx, m_yy, m_yz, m_yt;
	private float m_zx, m_zy, m_zz, m_zt;

	/**
	 * Default constructor.
	 */
	public Matrix()
	{
		// Starts as the identity, so apply() leaves points unchanged until a transform is added.
		m_xx = m_yy = m_zz = 1.0F;
		m_xy = m_xz = m_xt =
		m_yx = m_yz = m_yt =
		m_zx = m_zy = m_zt = 0.0F;
	}

	/**
	 * Scales the whole matrix.
	 * @param factor scaling factor.
	 */
	public void scale(float factor)
	{
		// The translation column is scaled too, so this scales the output of all earlier
		// transforms. translate(1, 0, 0) then scale(2) maps the origin to (2, 0, 0).
		m_xx *= factor; m_xy *= factor; m_xz *= factor; m_xt *= factor;
		m_yx *= factor; m_yy *= factor; m_yz *= factor; m_yt *= factor;
		m_zx *= factor; m_zy *= factor; m_zz *= factor; m_zt *= factor;
	}

	/**
	 * Translates the coordinates.
	 * @param x x component of the translation vector.
	 * @param y y component of the translation vector.
	 * @param z z component of the translation vector.
	 */
	public void translate(float x, float y, float z)
	{
		// Only the translation column changes, so the shift applies after earlier transforms.
		m_xt += x;
		m_yt += y;
		m_zt += z;
	}

	/**
	 * Rotates around the x-axis by an angle (measured in radians).
	 * @param angle angle value.
	 */
	public void rotateX(float angle)
	{
		float ca = (float)Math.cos(angle);
		float sa = (float)Math.sin(angle);
		// All new rows are computed before any field is written, because each one needs the old
		// values of both rows. The rotation also acts on the translation column. From identity,
		// rotateX(PI/2) maps (0, 1, 0) to (0, 0, -1).
		float Nyx = m_yx * ca + m_zx * sa;
		float Nyy = m_yy * ca + m_zy * sa;
		float Nyz = m_yz * ca + m_zz * sa;
		float Nyt = m_yt * ca + m_zt * sa;
		float Nzx = m_zx * ca - m_yx * sa;
		float Nzy = m_zy * ca - m_yy * sa;
		float Nzz = m_zz * ca - m_yz * sa;
		float Nzt = m_zt * ca - m_yt * sa;
		m_yx = Nyx; m_yy = Nyy; m_yz = Nyz; m_yt = Nyt;
		m_zx = Nzx; m_zy = Nzy; m_zz = Nzz; m_zt = Nzt;
	}

	/**
	 * Rotates around the y-axis by an angle (measured in radians).
	 * @param angle angle value.
	 */
	public void rotateY(float angle)
	{
		float ca = (float)Math.cos(angle);
		float sa = (float)Math.sin(angle);
		// From identity, rotateY(PI/2) maps (1, 0, 0) to (0, 0, 1).
		float Nxx = m_xx * ca - m_zx * sa;
		float Nxy = m_xy * ca - m_zy * sa;
		float Nxz = m_xz * ca - m_zz * sa;
		float Nxt = m_xt * ca - m_zt * sa;
		float Nzx = m_zx * ca + m_xx * sa;
		float Nzy = m_zy * ca + m_xy * sa;
		float Nzz = m_zz * ca + m_xz * sa;
		float Nzt = m_zt * ca + m_xt * sa;
		m_xx = Nxx; m_xy = Nxy; m_xz = Nxz; m_xt = Nxt;
		m_zx = Nzx; m_zy = Nzy; m_zz = Nzz; m_zt = Nzt;
	}

	/**
	 * Rotates around the z-axis by an angle (measured in radians).
	 * @param angle angle value.
	 */
	public void rotateZ(float angle)
	{
		float ca = (float)Math.cos(angle);
		float sa = (float)Math.sin(angle);
		// From identity, rotateZ(PI/2) maps (1, 0, 0) to (0, 1, 0).
		float Nxx = m_xx * ca - m_yx * sa;
		float Nxy = m_xy * ca - m_yy * sa;
		float Nxz = m_xz * ca - m_yz * sa;
		float Nxt = m_xt * ca - m_yt * sa;
		float Nyx = m_yx * ca + m_xx * sa;
		float Nyy = m_yy * ca + m_xy * sa;
		float Nyz = m_yz * ca + m_xz * sa;
		float Nyt = m_yt * ca + m_xt * sa;
		m_xx = Nxx; m_xy = Nxy; m_xz = Nxz; m_xt = Nxt;
		m_yx = Nyx; m_yy = Nyy; m_yz = Nyz; m_yt = Nyt;
	}

	/**
	 * Apply matrix transformation to the point.
	 * @param point input/output 3D point array.
	 */
	public void apply(float[] point)
	{
		// The array needs at least three elements. Inputs are copied out first because the results
		// overwrite them in place.
		float x = point[0];
		float y = point[1];
		float z = point[2];
		point[0] = m_xx * x + m_xy * y + m_xz * z + m_xt;
		point[1] = m_yx * x + m_yy * y + m_yz * z + m_yt;
		point[2] = m_zx * x + m_zy * y + m_zz * z + m_zt;
	}

}
