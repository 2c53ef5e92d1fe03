package pak.PMPiaggio;

/**
 * One K-line (KWP) local identifier reading: the RLI as hex text, its value and when it arrived.
 */
public class KRLIDataObject {
	private String signalName;
	private double signalValue;
	private long timestamp;

	public KRLIDataObject (String signalName, double signalValue, long timestamp){
		this.signalName = signalName;
		this.signalValue = signalValue;
		this.timestamp = timestamp;
	}

	public double getSignalValue (){
		return signalValue;
	}

	public long getTimestamp (){
		return timestamp;
	}
}
