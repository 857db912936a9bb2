/*
 * Starts a native helper executable that connects back to a local listener, then carries messages
 * for many handlers over that one connection, using each message's context number as a slot index.
 * Callers register a handler with acquireSlot and send with transmit, while a daemon worker thread
 * reads incoming messages and passes each to the handler in the matching slot. If reading fails
 * and no shutdown was requested, the worker closes the old connection and process and spawns a new
 * helper, and every registered handler is told to reconnect. Changes to the slot table and writes
 * to the stream happen under the manager's monitor.
 */
package com.dormelio.browser.proxy;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Runs the native helper process and routes messages between it and the
 * registered slot handlers.
 */
public class ProxyManager implements Runnable
{
    /** Constant that indicates we should not stop/close the helper app */
    public static final int STOP_NONE = 0;
    
    /** Constant that indicates we should close the helper connection */
    public static final int STOP_CLOSE = 1;
    
    /** Constant that indicates we should kill the helper application */
    public static final int STOP_KILL = 2;
    
    File path = null;
    Endpoint ep = null;
    Process proc = null;
    DataInputStream istr = null;
    DataOutputStream ostr = null;
    /**
     * The index is the message context, and a null entry marks a free slot; handlers stay
     * registered across a respawn.
     */
    ProxyMsgHandler[] slots = null;
    Thread thread = null;
    /**
     * Volatile because shutdown sets it from a caller thread and the worker reads it after its
     * read loop ends, to decide whether to respawn.
     */
    volatile boolean shutdown = false;
    
    /**
     * Creates a new ProxyManager
     *
     * @param path File
     */
    public ProxyManager(File path)
    {
        this(path,32);
    }
    
    /**
     * Constructs a proxy manager with the provided number of slots
     */
    public ProxyManager(File path, int nSlots)
    {
        this.path = path;
        slots = new ProxyMsgHandler[nSlots];
        // The helper is spawned during construction; if that fails, ep stays null, isAvailable
        // returns false and no worker thread is started.
        spawn();
    }
    
    public boolean isAvailable()
    {
        return ep != null;
    }
    
    /**
     * Acquire a message slot for the provided context
     *
     * @param handler ProxyMsgHandler
     * @return short
     */
    public short acquireSlot(ProxyMsgHandler handler)
    {
        synchronized (this)
        {
            // The lowest free index is taken, so released slots are reused first; with the default
            // 32 slots, a 33rd live acquire throws after the monitor is released.
            for (short i = 0;i < slots.length;i++)
            {
                if (slots[i] == null)
                {
                    slots[i] = handler;
                    return i;
                }
            }
        }
        throw new RuntimeException("No more proxy slots available");
    }
    
    /**
     * Releases a slot previously acquired with acquireSlot
     * 
     * @param handler ProxyMsgHandler
     * @param slot short
     */
    public void releaseSlot(ProxyMsgHandler handler, short slot)
    {
        synchronized (this)
        {
            // The slot is cleared only if it still holds this handler, so a late release of a slot
            // already reused by another handler has no effect.
            if (slots[slot] == handler)
                slots[slot] = null;
        }
    }
    
    /**
     * Transmits a message to the Helper
     * 
     * @param msg Message
     */
    public void transmit(Message msg)
    {
        int slot = msg.getContext();
        
        if (ProxyDebug.PROXY_MSG.show())
            LogSupport.message(this,"transmit","XMIT: "+BrowserMsg.toString(msg));
        
        // The context is range-checked before it is used as an index; out-of-range messages are
        // logged and dropped.
        if (slot < 0 || slot >= slots.length)
        {
            LogSupport.message(this,"transmit","Bad slot "+slot+", failed to transmit message: "+BrowserMsg.toString(msg));
            return;
        }
        
        // ostr is null when spawning failed, so nothing can be sent.
        if (ostr == null)
        {
            LogSupport.message(this,"transmit","No stream, failed to transmit message: "+BrowserMsg.toString(msg));
            return;
        }
        
        synchronized (this)
        {
            // Messages whose slot has been released are dropped silently.
            if (slots[slot] != null)
            {
                try
                {
                    msg.writeMessage(ostr);
                    ostr.flush();
                }
                catch (IOException ioe)
                {
                    // Write errors are not reported to the caller; the worker thread is
                    // interrupted instead.
                    if (thread != null)
                        thread.interrupt();
                }
            }
        }
    }
    
    public boolean shutdown(int method)
    {
        // The flag is set before anything is stopped, so the worker's resulting read failure does
        // not trigger a respawn. STOP_NONE and any other value only set the flag and return false.
        shutdown = true;
        Endpoint stopEndpoint = ep;
        Process stopProc = proc;
        switch (method) {
            case STOP_CLOSE:
                if (stopEndpoint != null)
                {
                    ep = null;
                    stopEndpoint.closeForce();
                    return true;
                }
                return false;
            case STOP_KILL:
                if (stopProc != null)
                {
                    proc = null;
                    stopProc.destroy();
                    return true;
                }
                return false;
        }
        return false;
    }
    
    public void shutdown() { shutdown(STOP_KILL); }
    
    private void spawn()
    {
        EndpointListener listener = null;
        try
        {
            listener = new EndpointListener("direct",0);
            int port = listener.getLocalPort();            
            listener.setSoTimeout(30000);
            // This string is only logged; the process is started from cmdArray below.
            String command = path.getAbsolutePath()+" -port "+port;
            
            boolean nativeDebug = ProxyDebug.NATIVE.show();
            if (nativeDebug)
                command += " -debug";
            
            if (ProxyDebug.HELPER.show())
                LogSupport.message(this,"spawn","Spawning new helper instance: '"+command+"'");
            
            // pass arguments separately so a path containing spaces stays intact
            String[] cmdArray = nativeDebug
                ? new String[] { path.getAbsolutePath(), "-port", String.valueOf(port), "-debug" }
                : new String[] { path.getAbsolutePath(), "-port", String.valueOf(port) };
            proc = Runtime.getRuntime().exec(cmdArray);
            
            // discard the helper's output
            ProcessUtils.ignoreProcessOutput(proc);
            
            ep = listener.accept();
            istr = new DataInputStream(ep.getInputStream());
            ostr = new DataOutputStream(ep.getOutputStream());
            // The listener is closed once the single helper connection is accepted.
            listener.closeForce();
            
            // The set removes duplicates, so a handler holding several slots gets onReconnect
            // once; on the first spawn from the constructor the table is empty and no handler is
            // called.
            HashSet reconnectSet = new HashSet();
            for (int i = 0;i < slots.length;i++)
            {
                if (slots[i] != null)
                    reconnectSet.add(slots[i]);
            }
            Iterator i = reconnectSet.iterator();
            while (i.hasNext())
            {
                ProxyMsgHandler handler = (ProxyMsgHandler)i.next();
                handler.onReconnect();
            }
            
            // The worker runs this object's run method; as a daemon it does not keep the JVM
            // alive.
            thread = new WorkerThread(this,"ProxyManager msg listener",6);
            thread.setDaemon(true);
            thread.start();
        }
        catch (IOException ex)
        {
            LogSupport.message(this,"spawn","Failed to spawn helper instance: "+Debug.getStackTrace(ex));
            // On failure, everything partly set up is torn down and the streams are nulled, so
            // transmit refuses to send and isAvailable returns false. No worker is started, so no
            // further respawn is attempted.
            if (proc != null)
                proc.destroy();
            if (listener != null)
                listener.closeForce();
            ep = null;
            istr = null;
            ostr = null;
        }
    }
    
    public void run()
    {
        try
        {
            Message msg;
            // A constructor result is never null, so the loop ends only through an exception
            // thrown while reading.
            while ((msg = new Message(istr)) != null)
            {
                if (ProxyDebug.PROXY_MSG.show())
                   LogSupport.message(this,"run","RECV: "+BrowserMsg.toString(msg));
                
                int slot = msg.getContext();
                if (slot < 0 || slot >= slots.length)
                {
                    LogSupport.message(this,"run","No context for message: "+BrowserMsg.toString(msg));
                    continue;
                }
                
                ProxyMsgHandler handler = slots[slot];
                // The handler runs on the worker thread, outside the monitor; messages for empty
                // slots are dropped.
                if (handler != null)
                    handler.onMessage(msg);
            }
        }
        catch (Throwable t)
        { // thread failure
            // Any Throwable ends the read loop and falls through to the respawn check.
            if (ProxyDebug.PROXY_MSG.show())
               LogSupport.message(this,"run","An exception occured with message "+t.getMessage());
        }
        // The respawn runs on the old worker thread, which starts a new worker in spawn and then
        // returns.
        if (!shutdown)
        {
            //release the failed connection and helper before the new one
            if (ep != null)
                ep.closeForce();
            if (proc != null)
                proc.destroy();
            spawn();
        }
    }
}
