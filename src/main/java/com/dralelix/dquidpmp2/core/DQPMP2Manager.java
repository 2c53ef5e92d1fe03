/*
 * Built once, on the first getInstance call, which also starts the SDK. The constructor gives the
 * SDK its context before registering as its listener and loading the two modules. Of the SDK's
 * callbacks, only discovery and errors reach the listeners; discovery errors go through
 * onErrorOccurred.
 */
package com.dralelix.dquidpmp2.core;

import android.content.Context;

import com.dralelix.dquidpmp2.interfaces.DQPMP2ManagerListener;
import com.dralelix.dquidpmp2.sdkmodules.PMP2Discoverer;
import com.dralelix.dquidpmp2.sdkmodules.PMP2HardwareModule;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQManager;
import com.dralelix.sdk.core.DQManagerListener;
import com.dralelix.sdk.core.DQNullContextException;
import com.dralelix.sdk.core.DQObject;
import com.dralelix.sdk.core.DQProperty;
import com.dralelix.sdk.core.DQRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the PMP2 library. On first use it starts the SDK with the application context
 * (and gives it to SharedUtils), loads PMP2Discoverer and PMP2HardwareModule, and listens to the
 * SDK: every object the SDK discovers becomes a PMP2 handed to the listeners.
 */
public class DQPMP2Manager implements DQManagerListener
{
    private static final String TAG = "DQPMP2Manager";

    /**
     * Copy-on-write: each dispatch loop iterates a snapshot, so a listener added during a callback
     * is not called in that round.
     */
    private final List<DQPMP2ManagerListener> mListeners = new CopyOnWriteArrayList<>();

    private static class DQPMP2ManagerHelper
    {
        private static final DQPMP2Manager INSTANCE = new DQPMP2Manager();
    }

    public static DQPMP2Manager getInstance()
    {
        return DQPMP2ManagerHelper.INSTANCE;
    }

    private DQPMP2Manager()
    {
        // startSdk must come first, since it sets the context that SharedUtils and the SDK use.
        startSdk();
        DQManager.MAIN_INSTANCE.setListener(this);
        DQManager.MAIN_INSTANCE.loadModule(PMP2Discoverer.class);
        DQManager.MAIN_INSTANCE.loadModule(PMP2HardwareModule.class);
    }

    /**
     * Gives the SDK and SharedUtils the running application's context.
     */
    private static void startSdk()
    {
        Context context = null;
        try
        {
            // Reads the running Application through ActivityThread.currentApplication by
            // reflection; context stays null if this fails.
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            DQPMP2Log.error(TAG, e.getMessage());
        }
        // Stored even when null, so later callers must check it, as importDbc and
        // saveConfiguration do.
        SharedUtils.getInstance().setContext(context);
        try
        {
            DQManager.MAIN_INSTANCE.init(context);
        }
        catch (DQNullContextException e)
        {
            // Only logged; construction goes on regardless.
            DQPMP2Log.error(TAG, "No application context");
        }
    }

    public void addListener(DQPMP2ManagerListener listener)
    {
        // Ignores null and any listener already added.
        if (listener != null && !mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    /**
     * Reads a CAN DBC raw resource; its signals become the PMP2's CAN properties.
     */
    public void importDbc(int rawResId)
    {
        Context context = SharedUtils.getInstance().getContext();
        if (context == null)
        {
            DQPMP2Log.error(TAG, "importDbc: no context");
            return;
        }
        try
        {
            // These signals add to those of earlier imports and take effect at the next
            // saveConfiguration.
            ConfigurationManager.getInstance().importDbc(ConfigurationManager.readRaw(context, rawResId));
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException covers a missing resource (Resources.NotFoundException) and a
            // message id too long for parseLong.
            DQPMP2Log.error(TAG, "importDbc: " + e.getMessage());
        }
    }

    public void startSearchingPMP2()
    {
        // Found objects come back through onNewObjectDiscovered.
        DQManager.MAIN_INSTANCE.startDiscovery();
    }

    public void stopSearchingPMP2()
    {
        DQManager.MAIN_INSTANCE.stopDiscovery();
    }

    // DQManagerListener

    @Override
    public void onNewObjectDiscovered(DQObject object)
    {
        // One PMP2 per discovery, shared by every listener.
        PMP2 pmp2 = new PMP2(object);
        for (DQPMP2ManagerListener listener : mListeners)
        {
            listener.onNewPMP2Discovered(pmp2);
        }
    }

    @Override
    public void onDiscoveryError(DQError error)
    {
        // Discovery errors reach listeners the same way as other errors.
        onErrorOccurred(error);
    }

    @Override
    public void onErrorOccurred(DQError error)
    {
        for (DQPMP2ManagerListener listener : mListeners)
        {
            listener.onErrorOccurred(error);
        }
    }

    /**
     * The manager ignores per-object callbacks.
     */
    @Override
    public void onObjectPropertiesUpdated(DQObject object)
    {
    }

    @Override
    public void onObjectConnected(DQObject object)
    {
    }

    @Override
    public void onObjectDisconnected(DQObject object)
    {
    }

    @Override
    public void onDataReceived(DQObject object, Map<DQProperty, List<DQData>> data)
    {
    }

    @Override
    public void onRequestACKed(DQObject object, DQRequest request)
    {
    }
}
