/*
 * A mutable rectangle of doubles stored as left, bottom, right and top, with copy, set and offset
 * helpers; nothing enforces an order between the edges.
 */
package si.calvovan;

class RectD
{
	public RectD()
	{
	}
	public RectD(RectD rect)
	{
		set(rect);
	}
	public RectD(double left, double bottom, double right, double top)
	{
		set(left, bottom, right, top);
	}

	public void set(double left, double bottom, double right, double top)
	{
		l = left; b = bottom; r = right; t = top;
	}
	public void set(RectD rect)
	{
		l = rect.l; b = rect.b; r = rect.r; t = rect.t;
	}
	// parse four comma separated values starting at index from
	public void set(String s, int from)
	{
		// Fields are used only when at least from+4 exist, otherwise the rectangle is unchanged;
		// for example, "a,1,2,3,4" with from 1 gives l=1, b=2, r=3, t=4, and a non-numeric field
		// throws NumberFormatException.
		String[] sa = s.split(",");
		if (sa.length >= from + 4)
		{
			l = Double.parseDouble(sa[from + 0]);
			b = Double.parseDouble(sa[from + 1]);
			r = Double.parseDouble(sa[from + 2]);
			t = Double.parseDouble(sa[from + 3]);
		}
	}

	public void offset(double dx, double dy)
	{
		// Moves all four edges by the same amount, so width and height stay the same.
		l += dx; b += dy; r += dx; t += dy;
	}

	public double l, b, r, t;
}
