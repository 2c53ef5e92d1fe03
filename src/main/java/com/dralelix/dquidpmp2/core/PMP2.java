/*
 * Wraps a DQObject for one PMP2 unit, exposing connection, property subscription and BTRouter
 * commands, and fans unit callbacks out to weakly held PMP2Listener instances. connect() lazily
 * starts two HandlerThreads: the PMP thread runs connect, subscribe and the 15-second connection
 * timeout, and the callback thread delivers some listener notifications. When the DQObject reports
 * a connection, a BTRouterParser and a BTRouterCommandDispatcher are created. Data arriving on the
 * read property is appended to the parser, whose events and replies come back here, while bytes
 * from the dispatcher are written to the write property. Writes, subscriptions and BTRouter
 * commands succeed only while the DQObject is connected, and commands also need a dispatcher built
 * by an established connection.
 */
package com.dralelix.dquidpmp2.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dralelix.dquidpmp2.R;
import com.dralelix.dquidpmp2.btrouter.BTRouterParser;
import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommandDispatcher;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BTRouterEvent;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.interfaces.BTRouterCommandDispatcherListener;
import com.dralelix.dquidpmp2.interfaces.BTRouterParserListener;
import com.dralelix.dquidpmp2.interfaces.PMP2Listener;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQObject;
import com.dralelix.sdk.core.DQObjectListener;
import com.dralelix.sdk.core.DQProperty;
import com.dralelix.sdk.core.DQRequestType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PMP2 implements DQObjectListener, BTRouterParserListener, BTRouterCommandDispatcherListener {

    private static final String TAG = "PMP2";
    private String mName;
    private String mSerial;
    private HashMap<String, DQProperty> mProperties;
    private DQObject mObject;
    private Handler mPmpHandler;
    private HandlerThread mPmpHandlerThread;
    private Handler mCallbackHandler;
    private HandlerThread mCallbackHandlerThread;
    private boolean mIsConnecting = false;
    /**
     * Milliseconds before a pending connect() is reported as failed.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    /**
     * Timeout and failure path: it calls onConnectionFailed on every live listener directly on the
     * PMP thread, then clears mIsConnecting so connect() can be tried again. connect() schedules
     * it, onConnectionEstablished cancels it and onConnectionFailed runs it at once.
     */
    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            for (WeakReference<PMP2Listener> listenerRef : mListeners) {
                PMP2Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onConnectionFailed();
                }
            }
            mIsConnecting = false;
        }
    };

    /**
     * Weak references, so registering does not keep a listener alive; cleared entries stay in the
     * list and are skipped at each notification.
     */
    private ArrayList<WeakReference<PMP2Listener>> mListeners = new ArrayList<>();
    //BTRouter
    private BTRouterParser mParser;
    private BTRouterCommandDispatcher mCommandDispatcher;
    /**
     * Reply timeout handed to the dispatcher when onConnectionEstablished creates it; 5000 ms
     * unless changed.
     */
    private int mCommunicationTimeout;
    /**
     * Names and rate of the last subscription, kept so unsubscribeFromProperties can resubscribe
     * the remaining names at the same rate.
     */
    private Collection<String> mSubscribedProperties;
    private int mRate;

    PMP2(DQObject object) {
        this.mObject = object;
        mName = object.getName();
        mSerial = object.getObjectId();
        // Needs mObject assigned first, because getPublicProperties reads the property map through
        // it.
        mProperties = getPublicProperties(object);
        mCommunicationTimeout = 5000;
    }

    public void addListener(PMP2Listener listener) {
        mListeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes only the first entry whose referent is this exact listener; identity is compared,
     * not equals.
     */
    public void removeListener(PMP2Listener listener) {
        for (WeakReference<PMP2Listener> listenerRef : mListeners) {
            PMP2Listener freeListener = listenerRef.get();
            if (freeListener != null && freeListener == listener) {
                mListeners.remove(listenerRef);
                break;
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getSerial() {
        return mSerial;
    }

    public Map<String, DQProperty> getProperties() {
        return mProperties;
    }

    //connection

    public boolean connect() {
        // Refuses the call while a connect is pending or already done; mIsConnecting stays true
        // after a successful connection until onDisconnection or the timeout runnable clears it.
        if (mObject == null || mIsConnecting || mObject.isConnected()) {
            return false;
        }
        // The threads must exist before the timeout and connect runnables are posted; they are
        // created once and reused on later connects.
        initiliazeThreads();
        mObject.setListener(this);
        // The timeout is armed before the connect runnable is queued, so the 15000 ms count starts
        // here, not when mObject.connect() runs.
        mPmpHandler.postDelayed(mConnectionRunnable, CONNECTION_TIMEOUT);
        // The result only says whether the connect was queued; the outcome arrives later through
        // onConnectionEstablished or onConnectionFailed.
        return postPMPRunnable(new Runnable() {
            @Override
            public void run() {
                mIsConnecting = true;
                mObject.connect();

            }
        });
    }

    public boolean disconnect() {
        if (mObject != null && mObject.isConnected()) {
            return postPMPRunnable(new Runnable() {
                @Override
                public void run() {
                    mObject.disconnect();
                    mIsConnecting = false;
                }
            });
        } else {
            return false;
        }
    }

    public boolean isConnected() {
        return mObject != null && mObject.isConnected();
    }

    //set/get
    public void setCommunicationTimout(int timeout) {
        // Kept for the dispatcher built on the next connection and also pushed to a dispatcher
        // that already exists.
        mCommunicationTimeout = timeout;
        if (mCommandDispatcher != null) {
            mCommandDispatcher.setCommunicationTimeout(timeout);
        }
    }

    public boolean setLanguage(int language) {
        if (mObject != null && mObject.isConnected()) {
            // The cast keeps only the low eight bits, so 257 is written as 1.
            DQData languageData = new DQData(new byte[]{(byte) language});
            return mObject.write(languageData, SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_language_property), false);
        } else {
            return false;
        }
    }

    public boolean subscribeToProperties(Collection<String> propertiesName, int rate) {
        if (mObject == null || !mObject.isConnected()) {
            return false;
        }

        // The caller's collection object itself is kept; later unsubscribes leave it unchanged.
        mSubscribedProperties = propertiesName;
        mRate = rate;
        return mObject.fastSubscribeToProperties(propertiesName, rate, false);
    }

    public boolean unsubscribeFromProperties(Collection<String> properties) {
        if (mObject == null || !mObject.isConnected()) {
            return false;
        }

        // newProperties is a copy, so the unsubscribe below still sends every subscribed name. The
        // result is false if nothing was ever subscribed here.
        Collection<String> newProperties = mSubscribedProperties == null ? null : new ArrayList<>(mSubscribedProperties);
        if (newProperties == null) {
            return false;
        }

        // Names that are not currently subscribed are ignored. Example: with {A, B, C} subscribed,
        // removing {B} unsubscribes A, B and C, then subscribes A and C again at mRate.
        for (String property : properties) {
            newProperties.remove(property);
        }

        if (!unsubscribeFromAllProperties()) {
            return false;
        } else {
            this.mSubscribedProperties = newProperties;
            return subscribeToProperties(this.mSubscribedProperties, mRate);
        }
    }

    public boolean subscribeToAllProperties(int rate) {
        // Uses the filtered public names, so the internal transport, language and custom-data
        // properties are never subscribed; the key set view of mProperties itself becomes
        // mSubscribedProperties.
        return subscribeToProperties(getProperties().keySet(), rate);
    }

    public boolean unsubscribeFromAllProperties() {
        return mObject != null && mObject.isConnected() && mSubscribedProperties != null && mObject.fastUnsubscribeFromProperties(mSubscribedProperties, false);
    }

    //BTRouter Methods
    public boolean readSwVersion() {
        // Each BTRouter method below only pairs a command code with its integer arguments;
        // encoding, sending and reply tracking are left to BTRouterCommandDispatcher.
        return sendCommandToBTRouter(0xFF06);
    }

    public boolean setBluetoothMode(int mode) {
        return sendCommandToBTRouter(0xFE00, Collections.singletonList(mode));
    }

    public boolean inquiry() {
        return sendCommandToBTRouter(0xFE01);
    }

    public boolean abortInquiry() {
        return sendCommandToBTRouter(0xFE02);
    }

    public boolean associateWithDevice(int deviceOffset, int linkKey0, int linkKey1, int connectionType) {
        return sendCommandToBTRouter(0xFE03, Arrays.asList(deviceOffset, linkKey0, linkKey1, connectionType));
    }

    public boolean readAssociatedDevicesTableRow(int row) {
        return sendCommandToBTRouter(0xFE04, Collections.singletonList(row));
    }

    public boolean modifyAssociatedDeviceWithTableRow(int row, int newAutoConnection, int newConnectionType, int newVolume, int newSource) {
        return sendCommandToBTRouter(0xFE05, Arrays.asList(row, newAutoConnection, newConnectionType, newVolume, newSource));
    }

    public boolean deleteAssociatedDeviceWithTableRow(int row) {
        return sendCommandToBTRouter(0xFE06, Collections.singletonList(row));
    }

    public boolean deleteAllAssociatedDevice() {
        return sendCommandToBTRouter(0xFE07);
    }

    public boolean selectDriver(int driver) {
        return sendCommandToBTRouter(0xFE08, Collections.singletonList(driver));
    }

    public boolean getDevicesList(int row) {
        return sendCommandToBTRouter(0xFE0A, Collections.singletonList(row));
    }

    public boolean readBluetoothInformation() {
        return sendCommandToBTRouter(0xFE0B);
    }

    public boolean setBluetoothName(String btName) {
        // The name is sent NUL-terminated; the terminator is appended only when missing, and
        // getBytes uses the platform default charset.
        if (!btName.endsWith("\0")) {
            btName += "\0";
        }
        return sendCommandToBTRouter(0xFE0C, btName.getBytes());
    }

    public boolean getDeviceConnectedProfiles(int deviceOffset) {
        return sendCommandToBTRouter(0xFE0D, Collections.singletonList(deviceOffset));
    }

    public boolean abortAssociation() {
        return sendCommandToBTRouter(0xFE0E);
    }

    public boolean activateIntercom(int intercomOnOff) {
        return sendCommandToBTRouter(0xFD05, Collections.singletonList(intercomOnOff));
    }

    public boolean muteNavigator(int onOff) {
        return sendCommandToBTRouter(0xFB00, Collections.singletonList(onOff));
    }

    public boolean shuffleOnOff(int onOff) {
        return sendCommandToBTRouter(0xF909, Collections.singletonList(onOff));
    }

    public boolean setPMP2CustomCanMessage(int canId, int length, byte[] data) {
        // A CAN payload holds at most eight bytes; data must hold at least length bytes, or the
        // copy loop throws ArrayIndexOutOfBoundsException.
        if (length <= 0 || length > 8) return false;
        if (data == null) return false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(13);
        // The CAN id is stored least significant byte first.
        byte[] canIdBytes = new byte[4];
        canIdBytes[3] = (byte) (canId >> 24);
        canIdBytes[2] = (byte) (canId >> 16);
        canIdBytes[1] = (byte) (canId >> 8);
        canIdBytes[0] = (byte) canId;
        // The catch is required because OutputStream.write(byte[]) declares IOException.
        try {
            buffer.write(canIdBytes);
        } catch (IOException e) {
            DQPMP2Log.error(TAG, e.getMessage());
        }
        buffer.write(length);
        // Always writes eight data bytes, padding unused slots with 0xFF, for a 13-byte frame.
        // Example: canId 0x123, length 2 and data AA BB give 23 01 00 00 02 AA BB FF FF FF FF FF
        // FF.
        for (int i = 0; i < 8; i++) {
            if (i < length) {
                buffer.write(data[i]);
            } else {
                buffer.write(0xFF);
            }
        }
        // The frame is built before the connection check, so a call made while disconnected still
        // does that work and then returns false.
        if (mObject != null && mObject.isConnected()) {
            DQData customCanData = new DQData(buffer.toByteArray());
            return mObject.write(customCanData, SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_customcandata_property), false);
        } else {
            return false;
        }
    }

    public boolean setPMP2CustomMessage(byte[] data, int length) {
        if (length <= 0) return false;
        if (data == null) return false;
        // Accepts length from 1 to 128; length is only validated, and the whole data array is
        // written whatever its value.
        if (length - 1 > 127) return false;

        if (mObject != null && mObject.isConnected()) {
            DQData customMessageData = new DQData(data);
            return mObject.write(customMessageData, SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_customdata_out_property), false);
        } else {
            return false;
        }
    }

    //internal methods
    DQObject getObject() {
        return mObject;
    }

    /**
     * Copies every property except the six internal ones used for BTRouter transport, language and
     * custom data, which callers reach only through dedicated methods. If SharedUtils has no
     * Context, the lookups return null, equals never matches and all properties are kept.
     */
    private HashMap<String, DQProperty> getPublicProperties(DQObject object) {
        HashMap<String, DQProperty> publicProperties = new HashMap<>();
        int numberSignal = 0;
        for (String pName : mObject.getPropertiesByName().keySet()) {
            if (!pName.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_write_property))
                    && !pName.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_read_property))
                    && !pName.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_language_property))
                    && !pName.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_customcandata_property))
                    && !pName.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_customdata_in_property))
                    && !pName.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_customdata_out_property))) {
                publicProperties.put(pName, object.getPropertiesByName().get(pName));
            } else {
                Log.i(TAG, "DONOTHING");
            }
        }
        Log.i(TAG, "NumberSignal: " + numberSignal);
        return publicProperties;
    }

    //internal
    private void initiliazeThreads() {
        // Each thread is named after the serial and created only once per instance.
        if (mCallbackHandlerThread == null) {
            mCallbackHandlerThread = new HandlerThread("com.dralelix.dquidpmp2.core.PMP2.mCallbackHandlerThread." + mSerial);
            mCallbackHandlerThread.start();
            mCallbackHandler = new Handler(mCallbackHandlerThread.getLooper());
        }
        if (mPmpHandlerThread == null) {
            mPmpHandlerThread = new HandlerThread("com.dralelix.dquidpmp2.core.PMP2.mPmpHandlerThread." + mSerial);
            mPmpHandlerThread.start();
            mPmpHandler = new Handler(mPmpHandlerThread.getLooper());
        }
    }

    //listener

    @Override
    public void onConnectionEstablished() {
        // Cancels the pending timeout so that a successful connect is not also reported as failed.
        mPmpHandler.removeCallbacks(mConnectionRunnable);
        // New parser and dispatcher instances on every connection, so nothing held by the previous
        // ones is reused.
        mParser = new BTRouterParser(this);
        mCommandDispatcher = new BTRouterCommandDispatcher(this, mCommunicationTimeout);
        // The read-property subscription is what routes BTRouter bytes into onDataReceived and on
        // to the parser.
        subscribeToConfigCharacteristic();
        for (WeakReference<PMP2Listener> listenerRef : mListeners) {
            final PMP2Listener listener = listenerRef.get();
            if (listener != null) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnection();
                    }
                });
            }
        }
    }

    public DQObject getmObject() {
        return mObject;
    }

    @Override
    public void onConnectionFailed(DQError dqError) {
        // Reuses the timeout runnable as the failure notice: the scheduled run is removed and one
        // is queued at once on the PMP thread.
        mPmpHandler.removeCallbacks(mConnectionRunnable);
        mPmpHandler.post(mConnectionRunnable);
    }

    @Override
    public void onDisconnection() {
        // The next onConnectionEstablished builds a new parser; until then, read-property data is
        // not parsed.
        mParser.destroy();
        mParser = null;
        mIsConnecting = false;
        // Unlike the connection and data notifications, disconnection and error callbacks reach
        // listeners on the calling thread, not the callback thread.
        for (WeakReference<PMP2Listener> listenerRef : mListeners) {
            PMP2Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onDisconnection();
            }
        }

    }

    @Override
    public void onErrorOccurred(DQError dqError) {
        for (WeakReference<PMP2Listener> listenerRef : mListeners) {
            PMP2Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onErrorOccurred(dqError.getMessage());
            }
        }
    }

    @Override
    public void onDataReceived(Map<DQProperty, List<DQData>> updatesForTheUser) {
        List<DQData> readPropertyData;
        for (Map.Entry<DQProperty, List<DQData>> entry : updatesForTheUser.entrySet()) {
            DQProperty property = entry.getKey();
            // Only the read property carries BTRouter traffic; its chunks are appended to the
            // parser in list order.
            if (property.getName().equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_read_property))
                    && mParser != null) {
                readPropertyData = entry.getValue();
                for (DQData data : readPropertyData) {
                    mParser.appendData(data.getRawValue());
                }
                // Removed so that listeners receive only the other properties.
                updatesForTheUser.remove(property);
                // the map was modified, so iteration must stop here
                break;
            }
        }
        // If the read property was the only update, listeners are not called; otherwise the same
        // map instance is posted to every listener on the callback thread.
        if (updatesForTheUser.size() > 0) {
            for (WeakReference<PMP2Listener> listenerRef : mListeners) {
                final PMP2Listener listener = listenerRef.get();
                if (listener != null) {
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataReceived(updatesForTheUser);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPropertiesUpdated() {

    }

    private void subscribeToConfigCharacteristic() {
        // Posted to the PMP thread like the connect, so it runs after any runnable already queued
        // there.
        mPmpHandler.post(new Runnable() {
            @Override
            public void run() {
                mObject.subscribe(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_read_property), false);
            }
        });
    }

    private boolean postPMPRunnable(Runnable runnable) {
        // False until connect() has created the threads, or when the handler rejects the post.
        return mPmpHandler != null && mPmpHandler.post(runnable);

    }

    /**
     * All three overloads return false without sending when the object is disconnected or before
     * the first connection has created the dispatcher; null arguments are also refused.
     */
    private boolean sendCommandToBTRouter(int command) {
        return !(mObject == null || !mObject.isConnected()) && mCommandDispatcher != null && mCommandDispatcher.sendCommandToBTRouter(command);
    }

    private boolean sendCommandToBTRouter(int command, Collection<Integer> args) {
        return !(mObject == null || !mObject.isConnected()) && mCommandDispatcher != null && args != null && mCommandDispatcher.sendCommandToBTRouter(command, args);
    }

    private boolean sendCommandToBTRouter(int command, byte[] extraData) {
        return !(mObject == null || !mObject.isConnected()) && mCommandDispatcher != null && extraData != null && mCommandDispatcher.sendCommandToBTRouter(command, extraData);
    }

    @Override
    public boolean onEventReceived(BTRouterEvent event) {
        if (event == null) {
            return false;
        }
        // The command id chooses which PMP2Listener method, named in each case, is looked up and
        // called by reflection with the event cast to its concrete class; an unknown id returns
        // false.
        int commandId = event.getCommandId();
        switch (commandId) {
            case 0:
                // Listeners are called synchronously on the thread that delivers the event, not
                // through the callback handler.
                return invokeMethodOnListeners(getMethodToInvoke("onBluetoothStatus", BluetoothStatus.class), (BluetoothStatus) event);
            case 0x7E00:
                return invokeMethodOnListeners(getMethodToInvoke("onInquiryEntry", InquiryEntry.class), (InquiryEntry) event);
            case 0x7E01:
                return invokeMethodOnListeners(getMethodToInvoke("onInquiryEnd", InquiryEnd.class), (InquiryEnd) event);
            case 0x7E02:
                return invokeMethodOnListeners(getMethodToInvoke("onDeviceConnected", DeviceConnected.class), (DeviceConnected) event);
            case 0x7E03:
                return invokeMethodOnListeners(getMethodToInvoke("onDeviceDisconnected", DeviceDisconnected.class), (DeviceDisconnected) event);
            case 0x7E04:
                return invokeMethodOnListeners(getMethodToInvoke("onDeviceAssociationEnd", DeviceAssociationEnd.class), (DeviceAssociationEnd) event);
        }

        return false;
    }

    @Override
    public boolean onCommandReplyReceived(final BTRouterCommandReply commandReply) {
        // The dispatcher receives the reply before listeners are notified; the result is always
        // true.
        if (mCommandDispatcher != null) {
            mCommandDispatcher.receivedCommandReply(commandReply);
        }
        for (WeakReference<PMP2Listener> listenerRef : mListeners) {
            // The reference is read now, but the null check happens inside the posted runnable.
            final PMP2Listener listener = listenerRef.get();
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCommandReplyMessageReceived(commandReply);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Write and command acknowledgements from the DQObject are not used here; BTRouter replies
     * arrive through the parser instead.
     */
    @Override
    public void onCommandRequestACKed(DQRequestType dqRequestType, Collection<? extends DQProperty> collection) {

    }

    @Override
    public void onCommandRequestACKError(DQRequestType dqRequestType, Collection<? extends DQProperty> collection, DQError dqError) {

    }

    @Override
    public void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> map) {
    }

    @Override
    public void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> map, DQError dqError) {
    }

    @Override
    public void onCommandDispatcherNeedsToSendDQDataToUnit(DQData data) {
        // Outgoing BTRouter bytes go out on the write property; while disconnected, they are
        // dropped without any notice.
        if (mObject != null && mObject.isConnected()) {
            mObject.write(data, SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_write_property), false);
        }
    }

    @Override
    public void onTimeoutFiredForCommand(final BTRouterCommand command) {
        // Passes dispatcher reply timeouts on to listeners through the callback thread.
        for (WeakReference<PMP2Listener> listenerRef : mListeners) {
            final PMP2Listener listener = listenerRef.get();
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onReplyTimeoutFiredForCommand(command);
                    }
                }
            });
        }
    }

    //reflection utils
    private Method getMethodToInvoke(String methodName, Class<?>... messageTypes) {
        // Logs the error and returns null when PMP2Listener has no public method with this name
        // and these parameter types.
        Method listenerMethod = null;
        try {
            listenerMethod = PMP2Listener.class.getMethod(methodName, messageTypes);
        } catch (NoSuchMethodException e) {
            DQPMP2Log.error(TAG, e.getMessage());
        }
        return listenerMethod;
    }

    private boolean invokeMethodOnListeners(Method method, Object... args) {
        // Stops at the first listener whose invocation fails and returns false, so later listeners
        // miss this event; cleared references are skipped.
        for (WeakReference<PMP2Listener> listenerRef : mListeners) {
            PMP2Listener l = listenerRef.get();
            if (l != null) {
                try {
                    method.invoke(l, args);
                } catch (IllegalAccessException e) {
                    DQPMP2Log.error(TAG, e.getMessage());
                    return false;
                } catch (InvocationTargetException e) {
                    DQPMP2Log.error(TAG, e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }
}
