/*
 * Holds one named signal reading as a double value with a long timestamp; all three fields are set
 * once in the constructor and only read back through getters.
 */
package pak.PMPiaggio;

public class CanDataObject {
	private String signalName;
	private double signalValue;
	private long timestamp;
	
	public CanDataObject (String signalName, double signalValue, long timestamp){
		this.signalName = signalName;
		this.signalValue = signalValue;
		this.timestamp = timestamp;
	}
	
	public String getSignalName (){
		return signalName;
	}
	
	public double getSignalValue (){
		return signalValue;
	}
	
	public long getTimestamp (){
		return timestamp;
	}
}
