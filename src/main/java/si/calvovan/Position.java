/*
 * Groups a provider string, a PointD location and an accuracy value into one public-field holder.
 */
package si.calvovan;

class Position {

	public Position(String Provider, PointD Location, double Accuracy) {
		provider = Provider; location = Location; accuracy = Accuracy;
	}
	public String provider;
	public PointD location;
	public double accuracy;
}
