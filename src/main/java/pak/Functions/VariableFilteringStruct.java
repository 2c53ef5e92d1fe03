/*
 * Plain holder of filtered vehicle readings, one public double per quantity, with no behaviour of
 * its own; callers read and write the fields directly.
 */
package pak.Functions;

public class VariableFilteringStruct {
	public double rpm_filter;
	public double torque_filter;
	public double potenza_filter;
	public double speed_filter;
	public double gravity_filter;
	public double gravity_filter2;
	public double acc_filter;
	public double acc_filter2;
	public double slip_filter;
	//wheels speed raw
	public double frontspeed_filter;
	public double rearspeed_filter;
	//wheels speed raw2
	public double frontspeed_filter2;
	public double farfalla_filter;
	public double thrust_filter;
	public double water_temp_filter;
	public double fuelConsumption_kml_filter;
	public double speedmedia;
	public double rollio_max;

}
