/*
 * Represents one server-side object made of one or more DQUnits and routes work between the
 * application, those units and their driver modules. Units and their properties are registered
 * into a set and a name-keyed map. Read, subscribe, write and related calls look properties up by
 * name, group them by owning unit and hand each group to that unit's driverModule. Unit callbacks
 * flow the other way: status changes drive the object-level connected flag and bring sibling units
 * into the same state, while data, acknowledgements and errors go to DQManager.MAIN_INSTANCE and
 * to the listener on a private handler thread. connect() and disconnect() act only once a name is
 * set, and they start timers that onDQUnitStatusChanged stops.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DQObject
{
	private static final String TAG = "DQObject";
	// ========== DQObject internal data ==========
	// The _id fetched from the DraleLix server
	private String objectId;
	// The DQUnits linked to this DQObject
	HashSet<DQUnit> dralelixUnits = new HashSet<DQUnit>();
	// The properties linked to this DQObject
	private HashMap<String, DQProperty> propertiesByName = new HashMap<String, DQProperty>();
	// ========== DQObject attributes ==========
	// The object name
	private String name;
	String createdBy;
	// A DraleLixObjectPicture
	private DQObjectPicture picture;
	// The object "visibility" attribute
	private String visibility;
	/**
	 * Object-level state, changed only in onDQUnitStatusChanged: it becomes true when any unit
	 * reports connected and false once every unit is disconnected; connect() and disconnect() read
	 * it but never set it.
	 */
	boolean connected = false;
	private double lat = 0;
	private double lon = 0;
	// Handler used to execute the listener function in a different thread
	private HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQObject.mHandlerThread");;
	/**
	 * Bound to mHandlerThread's looper in the constructor; every listener callback is posted here,
	 * so it runs on that thread in posting order rather than on the thread that delivered the unit
	 * event.
	 */
	private Handler mCallbackHandler;
	/**
	 * Holds the connect and disconnect timers that connect() and disconnect() start and that
	 * onDQUnitStatusChanged stops when the object state flips.
	 */
	private DQObjectTimersHandler timers;
	
	/**
	 * Listener notified of received data, request acknowledgements and errors.
	 */
	DQObjectListener listener;
	
	public String getCreatedBy()
	{
		return createdBy;
	}
	
	void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
	}
	
	public DQObjectPicture getPicture()
	{
		return picture;
	}
	
	void setPicture(DQObjectPicture picture)
	{
		this.picture = picture;
	}
	
	public String getVisibility()
	{
		return visibility;
	}
	
	void setVisibility(String visibility)
	{
		this.visibility = visibility;
	}
	
	// Builder
	private DQObject()
	{
		// The thread must be started before getLooper(), which returns null for a thread that is
		// not alive and otherwise waits until the looper exists; the Handler needs a non-null
		// looper.
		mHandlerThread.start();
		mCallbackHandler = new Handler(mHandlerThread.getLooper());
		timers = new DQObjectTimersHandler(this);
	}
	
	public String getName()
	{
		return name;
	}
	
	void setName(String name)
	{
		this.name = name;
	}
	
	public double getLat()
	{
		return lat;
	}
	
	void setLat(double lat)
	{
		this.lat = lat;
	}
	
	public double getLon()
	{
		return lon;
	}
	
	void setLon(double lon)
	{
		this.lon = lon;
	}
	
	/**
	 * Runs the private constructor first, so the callback thread, handler and timers exist before
	 * the id is stored.
	 */
	DQObject(String objectId)
	{
		this();
		this.objectId = objectId;
	}
	
	/**
	 * @return The id fetched from the DraleLix server.
	 */
	public String getObjectId()
	{
		return objectId;
	}
	
	/**
	 * @return Whether the name field has been set.
	 */
	boolean isReady()
	{
		// connect() and disconnect() refuse to act until this returns true.
		return name != null;
	}
	
	/**
	 * Registers the DQUnit and adds the given properties, keyed by name.
	 * 
	 * @param dqUnit
	 *            DQUnit reference
	 * @param newProperties
	 *            Properties of the DQUnit
	 */
	void registerNewProperties(DQUnit dqUnit, List<DQProperty> newProperties)
	{
		// Locks on this, the same monitor held by the synchronized methods, so the unit set and
		// property map change atomically with respect to status handling, connect() and
		// disconnect().
		synchronized (this)
		{
			// HashSet will prevent duplicates
			dralelixUnits.add(dqUnit);
			for (DQProperty newProperty : newProperties)
			{
				// put replaces any property of the same name, so names are unique across all units
				// of the object: if two units both expose "temp", reads and writes reach the one
				// registered last.
				propertiesByName.put(newProperty.getName(), newProperty);
			} 
		}
		
	}
	
	/**
	 * Removes the DQUnit and clears all the properties of this DQObject.
	 * 
	 * @param dralelixUnit
	 *            DQUnit to remove
	 */
	synchronized void removeAllProperties(DQUnit dralelixUnit)
	{
		// Only the given unit leaves the set, but clear() empties the whole map, so properties of
		// units that stay registered are gone until they are registered again.
		dralelixUnits.remove(dralelixUnit);
		propertiesByName.clear();
	}
	
	/**
	 * Called when the connected attribute of a DQUnit changes.
	 * 
	 * @param dqUnit
	 *            Callback parameter (method was called by this DQUnit)
	 */
	void onDQUnitStatusChanged(DQUnit dqUnit)
	{
		synchronized (this)
		{
			DQLog.i(TAG, "onDQUnitStatusChanged - unit serial: {}", dqUnit.serial);
			for (DQUnit unit : dralelixUnits)
			{
				DQLog.i(TAG, "Object has unit with serial {}", unit.serial);
			}
			// Units are compared by serial (DQUnit.equals), so a notification from another DQUnit
			// instance with the same serial is accepted.
			if (dralelixUnits.contains(dqUnit))
			{
				// True as soon as any one unit is connected; with units A and B both down, A
				// connecting gives true while B is still down. An empty unit set gives false.
				boolean nowConnected = !isEveryUnitDisonnected();
				// This is a DQUnit of this DQObject: if the object state
				// changed, bring all its units to the same state
				if (!connected && nowConnected)
				{
					// First unit up: mark the object connected, cancel the pending connect timer
					// and ask every unit to connect; units already connected make DQUnit.connect()
					// return false, which is only logged.
					connected = true;
					timers.stopConnectTimer();
					connectToAllDraleLixUnits();
				}
				else if (connected && !nowConnected)
				{
					// Last unit down: mark the object disconnected, cancel the disconnect timer
					// and call disconnect on every unit; units already down return false and are
					// only logged.
					connected = false;
					timers.stopDisconnectTimer();
					disconnectFromAllDraleLixUnits();
				}
				else
				{
					// Reached whenever the object state does not flip, for example when a second
					// unit connects while the object is already connected.
					DQLog.d(TAG, "DQObject already disconnected, onObjectDisconnection() will not be fired");
				}
			}
			else
			{
				DQLog.w(TAG, "DQObject {} ({}) received a notification for a dqUnit ({}) it doesn't own",
						objectId, name, dqUnit.serial);
			}
		}
	}
	
	void onPropertiesReceivedData(final Map<DQProperty, List<DQData>> propertiesUpdate)
	{
		for (DQProperty property : propertiesUpdate.keySet())
		{
			DQLog.d(TAG, "Received new values for DQProperty {}:", property.getName());
			for (DQData data : propertiesUpdate.get(property))
			{
				DQLog.d(TAG, data.getStringValue());
			}
		}
		// The manager is called synchronously on the delivering thread and the listener only
		// afterwards through the handler, so the manager sees the data first.
		DQManager.MAIN_INSTANCE.onDataReceived(this, propertiesUpdate);
		if (listener != null)
		{
			mCallbackHandler .post( new Runnable() {

				@Override
				public void run()
				{
					listener.onDataReceived(propertiesUpdate);
				}
			});
		}
	}
	
	void onRequestACKed(final DQRequest request)
	{
		// Same order as for data: the manager first, synchronously, then the listener via the
		// handler.
		DQManager.MAIN_INSTANCE.onRequestACKed(this, request);
		if (listener != null)
		{
		mCallbackHandler .post( new Runnable() {
				@Override
				public void run()
				{
					// Only WRITE is treated as a DQWriteRequest; every other request type is cast
					// to DQCommandRequest and reported with its properties.
					if (request.getRequestType() == DQRequestType.WRITE)
					{
						listener.onWriteRequestACKed(((DQWriteRequest) request).getPropertiesAndDatas());
					}
					else
					{
						listener.onCommandRequestACKed(request.getRequestType(), ((DQCommandRequest) request).getProperties());
					}
				}
			});
		}
		}
	
	void onRequestACKError(final DQRequest request, final DQError error)
	{
		// Unlike acknowledgements, ACK errors go to the listener only; DQManager is not called
		// here.
		if (listener != null)
		{
			mCallbackHandler .post( new Runnable() {
				@Override
				public void run()
				{
					if (request.getRequestType() == DQRequestType.WRITE)
					{
						listener.onWriteRequestACKError(((DQWriteRequest) request).getPropertiesAndDatas(), error);
					}
					else
					{
						listener.onCommandRequestACKError(request.getRequestType(), ((DQCommandRequest) request).getProperties(), error);
					}
				}
			});
		}
	}
	
	void onDQUnitError(DQUnit dralelixUnit, final DQError error)
	{
		// Errors from units outside the set are logged and dropped without reaching the listener.
		if (dralelixUnits.contains(dralelixUnit))
		{
			if (listener != null)
			{
				mCallbackHandler .post( new Runnable() {
					@Override
					public void run()
					{
						listener.onErrorOccurred(error);
					}
				});
			}
		}
		else
		{
			DQLog.w(TAG, "DQObject received an error notification (Error: {}) for a dqUnit () it doesn't own",
					error.description, dralelixUnit.serial);
		}
	}
	
	/*
	 * ============================================================ User
	 * interaction
	 * ==================================================================
	 */
	public HashMap<String, DQProperty> getPropertiesByName()
	{
		// Returns the map field itself, so changes made through it alter what read, write and
		// subscribe can find.
		return propertiesByName;
	}
	
	/**
	 * Set the callback for the DQObject. It is called when new data are
	 * available or errors occurred.
	 * 
	 * @param listener
	 *            DQObjectListener implementation
	 */
	public void setListener(DQObjectListener listener)
	{
		// Checked at each event; with no listener, data and acknowledgements still reach DQManager
		// but nothing is posted.
		this.listener = listener;
	}
	
	public synchronized boolean connect()
	{
		DQLog.d(TAG, "DQObject ({}) calling connect() on all its DQUnits", objectId);
		// success stays false when not ready or already connected; otherwise it takes
		// connectToAllDraleLixUnits(), which returns true whatever each unit answers, so it is
		// true exactly when a connect was attempted.
		boolean success = false;
		if (isReady())
		{
			if (!connected)
			{
				success |= connectToAllDraleLixUnits();
			}
			else
			{
				DQLog.i(TAG, "DQObject ({}) already connected", objectId);
			}
		}
		else
		{
			DQLog.i(TAG, "DQObject ({}) not ready, cannot call connect()", objectId);
		}
		if (success && !connected)
		{
			// Units report later through onDQUnitStatusChanged, so connected is still false here
			// and the timer runs until the first unit reports connected.
			timers.startConnectTimer();
		}
		return success;
	}
	
	public synchronized boolean disconnect()
	{
		DQLog.d(TAG, "DQObject ({}) calling disconnect() on all its DQUnits", objectId);
		boolean success = false;
		if (isReady())
		{
			if (connected)
			{
				success |= disconnectFromAllDraleLixUnits();
			}
			else
			{
				DQLog.i(TAG, "DQObject ({}) already disconnected", objectId);
			}
		}
		else
		{
			DQLog.i(TAG, "DQObject ({}) not ready, cannot call disconnect()", objectId);
		}
		if (success && connected)
		{
			// Mirror of connect(): the disconnect timer runs until the last unit reports down.
			timers.startDisconnectTimer();
		}
		return success;
	}
	
	/**
	 * This method is to be called by the application. It returns the state
	 * of the object (connected|disconnected) to the application.
	 * 
	 * @return Connection state
	 */
	public boolean isConnected()
	{
		return connected;
	}
	
	private DQProperty getReadableDQProperty(String propertyName)
	{
		// Shared by read, subscribe and unsubscribe, so unsubscribing also needs a readable
		// property; each failing case logs and returns null.
		if (propertyName == null)
		{
			DQLog.w(TAG, "Trying to make a read request with null propertyName");
			return null;
		}
		if (propertyName.length() == 0)
		{
			DQLog.w(TAG, "Trying to make a read request with empty propertyName");
			return null;
		}
		DQProperty property = propertiesByName.get(propertyName);
		if (property == null)
		{
			DQLog.w(TAG, "DQProperty {} not found", propertyName);
			return null;
		}
		if (!property.isReadable())
		{
			DQLog.w(TAG, "Cannot read DQProperty {}: it is not readable", propertyName);
			return null;
		}
		return property;
	}
	
	private Map<DQUnit, Collection<DQProperty>> getUnitsToPropertiesMap(Collection<String> propertiesNames)
	{
		if (propertiesNames == null)
		{
			DQLog.w(TAG, "Trying to make a multiple read request with null propertiesNames");
			return null;
		}
		if (propertiesNames.size() == 0)
		{
			DQLog.w(TAG, "Trying to make a multiple read request with empty propertiesNames");
			return null;
		}
		// Sort the properties by DQUnit
		Map<DQUnit, Collection<DQProperty>> units = new HashMap<DQUnit, Collection<DQProperty>>();
		// Groups names by owning unit: names t, h, p with t and h on unit U1 and p on U2 give
		// {U1:[t,h], U2:[p]}, so the caller makes two driver calls.
		for (String name : propertiesNames)
		{
			DQProperty property = getPropertiesByName().get(name);
			if (property == null)
			{
				// One unknown name makes the whole request return null, so nothing is sent for the
				// other names; readability and writability are not checked here.
				return null;
			}
			if (!units.containsKey(property.getDralelixUnit()))
			{
				units.put(property.getDralelixUnit(), new ArrayList<DQProperty>());
			}
			units.get(property.getDralelixUnit()).add(property);
		}
		return units;
	}
	
	public boolean read(String propertyName, boolean acknowledgeRequest)
	{
		DQProperty property = getReadableDQProperty(propertyName);
		if (property == null)
		{
			return false;
		}
		// The driver module of the property's own unit does the work and its boolean is returned
		// unchanged.
		return property.getDralelixUnit().driverModule.readProperty(property.getDralelixUnit(), property, acknowledgeRequest);
	}
	
	public boolean readProperties(Collection<String> propertiesNames, boolean acknowledgeRequest)
	{
		boolean success = false;
		Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames);
		if (units == null)
		{
			return false;
		}
		// Units come in HashMap order, so no sending order is fixed; success is true if at least
		// one unit's driver accepted its group, even when others refused.
		for (DQUnit unit : units.keySet())
		{
			success |= unit.driverModule.readProperties(unit, units.get(unit), acknowledgeRequest);
		}
		return success;
	}
	
	public boolean subscribe(String propertyName, boolean acknowledgeRequest)
	{
		DQProperty property = getReadableDQProperty(propertyName);
		if (property == null)
		{
			return false;
		}
		return property.getDralelixUnit().driverModule.subscribeToProperty(property.getDralelixUnit(), property,
				acknowledgeRequest);
	}
	
	public boolean subscribeToProperties(Collection<String> propertiesNames, boolean acknowledgeRequest)
	{
		boolean success = false;
		Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames);
		if (units == null)
		{
			return false;
		}
		for (DQUnit unit : units.keySet())
		{
			success |= unit.driverModule.subscribeToProperties(unit, units.get(unit), acknowledgeRequest);
		}
		return success;
	}
	
	public boolean unsubscribe(String propertyName, boolean acknowledgeRequest)
	{
		DQProperty property = getReadableDQProperty(propertyName);
		if (property == null)
		{
			return false;
		}
		return property.getDralelixUnit().driverModule.unsubscribeFromProperty(property.getDralelixUnit(), property,
				acknowledgeRequest);
	}
	
	public boolean unsubscribeFromProperties(Collection<String> propertiesNames, boolean acknowledgeRequest)
	{
		boolean success = false;
		Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames);
		if (units == null)
		{
			return false;
		}
		for (DQUnit unit : units.keySet())
		{
			success |= unit.driverModule.unsubscribeFromProperties(unit, units.get(unit), acknowledgeRequest);
		}
		return success;
	}
	
	public boolean fastSubscribeToProperties(Collection<String> propertiesNames, int frequency,
			boolean acknowledgeRequest)
	{
		boolean success = false;
		Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames);
		if (units == null)
		{
			return false;
		}
		for (DQUnit unit : units.keySet())
		{
			// frequency is passed unchanged to every unit's driver, which decides its meaning and
			// range.
			success |= unit.driverModule.fastSubscribeToProperties(unit, units.get(unit), frequency, acknowledgeRequest);
		}
		return success;
	}
	
	public boolean fastUnsubscribeFromProperties(Collection<String> propertiesNames, boolean acknowledgeRequest)
	{
		boolean success = false;
		Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames);
		if (units == null)
		{
			return false;
		}
		for (DQUnit unit : units.keySet())
		{
			success |= unit.driverModule.fastUnsubscribeFromProperties(unit, units.get(unit), acknowledgeRequest);
		}
		return success;
	}
	
	public boolean write(DQData value, String propertyName, boolean acknowledgeRequest)
	{
		if (value == null)
		{
			DQLog.w(TAG, "Cannot write a null DQData");
			return false;
		}
		// Same gates as getReadableDQProperty, but requiring isWritable() instead of isReadable().
		if (propertyName == null || propertyName.length() == 0)
		{
			DQLog.e(TAG, "Trying to writo to null or empty property: {}", propertyName);
			return false;
		}
		DQProperty property = propertiesByName.get(propertyName);
		if (property == null)
		{
			DQLog.w(TAG, "DQProperty {} not found", propertyName);
			return false;
		}
		if (!property.isWritable())
		{
			DQLog.w(TAG, "Cannot write on DQProperty {}: it is not writable", propertyName);
			return false;
		}
		// writeToProperty receives the property and value but not the unit.
		return property.getDralelixUnit().driverModule.writeToProperty(property, value, acknowledgeRequest);
	}
	
	public boolean writeToProperties(Map<String, DQData> properties, boolean acknowledgeRequest)
	{
		boolean success = false;
		if (properties == null)
		{
			DQLog.w(TAG, "Cannot write a null set of properties");
			return false;
		}
		// Keys are property names; grouping by unit only orders the writes, because each property
		// is still written by its own writeToProperty call with its value fetched back by name.
		Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(properties.keySet());
		if (units == null)
		{
			return false;
		}
		for (DQUnit unit : units.keySet())
		{
			for (DQProperty property : units.get(unit))
			{
				success |= unit.driverModule.writeToProperty(property, properties.get(property.getName()),
						acknowledgeRequest);
			}
		}
		return success;
	}
	
	/*
	 * ============================================================ Internal
	 * methods ==================================================================
	 */
	@Override
	public boolean equals(Object o)
	{
		// Equality is by name only, not objectId; two objects with no name yet are equal.
		if (o instanceof DQObject)
		{
			return name == null ? ((DQObject) o).name == null : name.equals(((DQObject) o).name);
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// By name, as equals
		return name != null ? name.hashCode() : 0;
	}
	
	private boolean isEveryUnitConnected()
	{
		for (DQUnit unit : dralelixUnits)
		{
			if (!unit.connected)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * With no units this returns true.
	 */
	private boolean isEveryUnitDisonnected()
	{
		for (DQUnit unit : dralelixUnits)
		{
			if (unit.connected)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false for a null or already connected unit without calling connect(); otherwise
	 * returns true whatever unit.connect() reports.
	 */
	private Boolean connectToUnit(DQUnit unit)
	{
		if (unit == null || unit.connected)
		{
			return false;
		}
		unit.connect();
		return true;
	}
	
	private Boolean disconnectFromUnit(DQUnit unit)
	{
		if (unit == null || !unit.connected)
		{
			return false;
		}
		unit.disconnect();
		return true;
	}
	
	private boolean connectToAllDraleLixUnits()
	{
		// Every unit is asked, including ones already connected; a refusal is only logged and the
		// method returns true regardless, so callers cannot tell whether any unit accepted.
		for (DQUnit unit : dralelixUnits)
		{
			if (unit != null)
			{
				if (!unit.connect())
				{
					DQLog.w(TAG, "Connect request to unit {} failed", unit.serial);
				}
			}
			else
			{
				// A null entry in the set is logged at wtf level and skipped.
				DQLog.wtf(TAG, "DQObject (Name: {}, id:{}) has a reference to a null DQUnit!", name, objectId);
			}
		}
		return true;
	}
	
	private boolean disconnectFromAllDraleLixUnits()
	{
		// Same contract as connectToAllDraleLixUnits, applied to disconnection.
		for (DQUnit unit : dralelixUnits)
		{
			if (unit != null)
			{
				if (!unit.disconnect())
				{
					DQLog.w(TAG, "Disconnect request to unit {} failed", unit.serial);
				}
			}
			else
			{
				DQLog.wtf(TAG, "DQObject (Name: {}, id:{}) has a reference to a null DQUnit!", name, objectId);
			}
		}
		return true;
	}
}
