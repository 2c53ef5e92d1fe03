/*
 * Sends queued router commands one at a time, waiting for a reply or a timeout before sending the
 * next. The send methods put commands on an unbounded queue. A single worker thread, started by
 * the constructor, takes each one, hands its packet to the listener for transmission, then waits
 * on mSemaphore. receivedCommandReply must be called for each incoming reply to end that wait. If
 * no reply comes within mCommunicationTimeout milliseconds, the listener is told the command timed
 * out.
 */
package com.dralelix.dquidpmp2.btrouter.command;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.interfaces.BTRouterCommandDispatcherListener;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.DQData;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BTRouterCommandDispatcher
{
    
    
    /**
     * Milliseconds, read by the worker at each wait, so a change applies from the next command
     * sent.
     */
    private int mCommunicationTimeout;
    private BTRouterCommandDispatcherListener mListener;
    
    private volatile boolean runThread = true;
    private final BlockingQueue<BTRouterCommand> mRequestBlockingQueue;
    /**
     * Emptied before each send, so each wait blocks until receivedCommandReply releases one or the
     * timeout expires.
     */
    private volatile Semaphore mSemaphore = new Semaphore(0);
    
    private static final String TAG = "BTRouterCommandDispatch";
    
    public BTRouterCommandDispatcher(
            BTRouterCommandDispatcherListener listener,
            int communicationTimeout)
    {
        mListener = listener;
        mCommunicationTimeout = communicationTimeout;
        
        mRequestBlockingQueue = new LinkedBlockingQueue<BTRouterCommand>();
        
        ExecutorService threadExecutor = Executors.newSingleThreadExecutor();
        
        threadExecutor.submit(new Runnable() {
            
            @Override
            public void run()
            {
                
                while ( runThread )
                {
                    sendNextRequest();
                }
            }
        });
    }
    
    public int getCommunicationTimeout()
    {
        return mCommunicationTimeout;
    }
    
    public void setCommunicationTimeout(int communicationTimeout)
    {
        this.mCommunicationTimeout = communicationTimeout;
    }
    
    public boolean sendCommandToBTRouter(int command)
    {
        return addCommandToQueue(new BTRouterCommand(command));
    }
    
    public boolean sendCommandToBTRouter(int command, Collection<Integer> args)
    {
        return addCommandToQueue(new BTRouterCommand(command, args));
    }
    
    public boolean sendCommandToBTRouter(int command, byte[] args)
    {
        return addCommandToQueue(new BTRouterCommand(command, args));
    }
    
    /**
     * Any reply ends the current wait, whatever its command id; the reply object itself is not
     * examined.
     */
    public void receivedCommandReply(BTRouterCommandReply reply)
    {
        mSemaphore.release();
    }
    
    /**
     * Returns false only if interrupted while queueing; the queue has no capacity limit, so put
     * never waits for space.
     */
    private boolean addCommandToQueue(BTRouterCommand command)
    {
        try
        {
            if ( command != null )
            {
                mRequestBlockingQueue.put(command);
                return true;
            }
        }
        catch ( InterruptedException e )
        {
            DQPMP2Log.error(TAG, e.getMessage());
        }
        return false;
    }
    
    private void sendNextRequest()
    {
        BTRouterCommand command;
        try
        {
            // Blocks until a command is queued; after an interrupt the worker loop simply calls
            // this again.
            command = mRequestBlockingQueue.take();
        }
        catch ( InterruptedException e1 )
        {
            DQPMP2Log.error(TAG, e1.getMessage());
            return;
        }
        
        // Permits of replies that came before this send (late or unasked) must not end its wait.
        mSemaphore.drainPermits();
        if ( ( mListener != null ) && ( command != null ))
        {
            mListener.onCommandDispatcherNeedsToSendDQDataToUnit( new DQData( command.getPacket() ));
        }
        
        boolean acquired;
        try
        {
            // A zero or negative timeout returns at once, so the command times out unless a reply
            // arrived between the send and this call.
            acquired = mSemaphore.tryAcquire(mCommunicationTimeout, TimeUnit.MILLISECONDS);
        }
        catch ( InterruptedException e )
        {
            DQPMP2Log.error(TAG, e.getMessage());
            return;
        }
        
        // After a timeout the worker moves on to the next command; the timed-out command is not
        // queued again.
        if ( !acquired )
        {
            // Call Timeout on command.
            if ( ( mListener != null ) &&
                    ( command != null ) )
            {
                mListener.onTimeoutFiredForCommand(command);
            }
        }
        
    }
}
