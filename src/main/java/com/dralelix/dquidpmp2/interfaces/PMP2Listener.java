/*
 * Implemented by the app for one PMP2. Connection changes come first, then vehicle values keyed by
 * property, then one method per BT-router reply and one per event class that
 * BTRouterEvent.createEventFromPacket builds.
 */
package com.dralelix.dquidpmp2.interfaces;

import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQProperty;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of one PMP2: its connection, the vehicle values and the BT-router replies and events.
 * PMP2 looks the event methods up by name.
 */
public interface PMP2Listener
{
    void onConnection();

    void onConnectionFailed();

    void onDisconnection();

    /**
     * Takes text, unlike the manager's listener, which passes an Error.
     */
    void onErrorOccurred(String error);

    void onDataReceived(Map<DQProperty, List<DQData>> map);

    void onCommandReplyMessageReceived(BTRouterCommandReply commandReply);

    /**
     * The command the dispatcher gave up on with no reply.
     */
    void onReplyTimeoutFiredForCommand(BTRouterCommand command);

    /**
     * Each event method is named "on" plus the event class's name and takes that class as its
     * parameter; keep this pairing when adding one.
     */
    void onBluetoothStatus(BluetoothStatus data);

    void onInquiryEntry(InquiryEntry data);

    void onInquiryEnd(InquiryEnd data);

    void onDeviceConnected(DeviceConnected deviceConnected);

    void onDeviceDisconnected(DeviceDisconnected deviceDisconnected);

    void onDeviceAssociationEnd(DeviceAssociationEnd deviceAssociationEnd);
}
