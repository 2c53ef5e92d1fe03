/*
 * Returns the great-circle distance between two points given in degrees, in the unit of the
 * radius, so 6371 yields kilometres.
 */
package pak.Utils;

public class DistanceCalculator {

	private double Radius;

	public DistanceCalculator(double Radius){
		this.Radius = Radius;
	}

	// Haversine great-circle distance, in the unit of Radius
	public double CalculationByDistance(float lat1, float lon1, float lat2, float lon2) {
	double dLat = Math.toRadians((double) lat2-lat1);
	double dLon = Math.toRadians((double) lon2-lon1);
	double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	   Math.sin(dLon/2) * Math.sin(dLon/2);
	// c is the central angle in radians.
	double c = 2 * Math.asin(Math.sqrt(a));

	return Radius * c;
	}
}
