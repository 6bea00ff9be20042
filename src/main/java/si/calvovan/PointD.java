/*
 * A mutable pair of double coordinates.
 */
package si.calvovan;

class PointD
{
	public PointD(double x, double y) { this.x = x; this.y = y; }

	public double x = 0, y = 0;
}
