package com.lanteza.wms.client;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

// Connection figures of an application instance, application or vhost. Each event is counted,
// the caller's control bytes get this level's part, and the listeners are told.
public class ConnectionCounter
{
	// The reject reason of a connection that a validator turned down.
	public static final int REJECT_VALIDATION = 1;

	private ConnectionCounterSimple counts = new ConnectionCounterSimple();
	/**
	 * Listeners are added under a lock and notified from a copy, so a listener may add listeners
	 * and notification runs unlocked.
	 */
	private List<IConnectionNotify> connectionListeners = new ArrayList<IConnectionNotify>();
	private IConnectionValidator connectionValidator = null;

	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	// Asked by acceptConnection whether a new connection may be accepted.
	public void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	public long getCurrent()
	{
		return counts.getCurrent();
	}

	public void incrementAccept(ConnectionHolder holder, Date date, long milliseconds, byte[] control)
	{
		counts.incrementAccept(holder, date, milliseconds);
		// Counted first, then control is changed in place: the caller's array leaves this call
		// altered.
		applyControl(control);
		for (IConnectionNotify listener : getListenersCopy())
			listener.onAcceptConnection(this, holder, date, milliseconds);
	}

	public void incrementReject(ConnectionHolder holder, int reason, Date date, long milliseconds, byte[] control)
	{
		counts.incrementReject(holder, reason, date, milliseconds);
		applyControl(control);
		for (IConnectionNotify listener : getListenersCopy())
			listener.onRejectConnection(this, holder, reason, date, milliseconds);
	}

	public void decrement(ConnectionHolder holder, boolean rejected, Date date, long milliseconds, byte[] control)
	{
		counts.decrement(holder, rejected, date, milliseconds);
		applyControl(control);
		for (IConnectionNotify listener : getListenersCopy())
			listener.onDisconnect(this, holder, rejected, date, milliseconds);
	}

	// A new connection: the validator chain (if any) decides; the accept or the reject is counted
	// here and, through the listeners, at every level above. The validator gets its own token,
	// the counter the control bytes of a client connection (lc ^ r1 from offset 11).
	public boolean acceptConnection(ConnectionHolder holder)
	{
		byte[] r1 = ((BigInteger)MediaStreamBase.sinfo.get("r1")).toByteArray();
		byte[] control = new byte[ModuleConnect.lc.length];
		// The index wraps with a modulus, so r1 may be shorter than lc.
		for (int i = 0; i < control.length; i++)
			control[i] = (byte)(ModuleConnect.lc[i] ^ r1[(11 + i) % r1.length]);

		boolean accept = true;
		IConnectionValidator validator = connectionValidator;
		if (validator != null)
			accept = validator.validateConnection(this, holder, control.clone());

		// One reading of the clock, so the Date and the milliseconds agree.
		long now = System.currentTimeMillis();
		if (accept)
			incrementAccept(holder, new Date(now), now, control);
		else
			incrementReject(holder, REJECT_VALIDATION, new Date(now), now, control);
		return accept;
	}

	// The disconnect of an accepted connection, stamped now.
	public void disconnect(ConnectionHolder holder, byte[] control)
	{
		long now = System.currentTimeMillis();
		// Always reported as not rejected.
		decrement(holder, false, new Date(now), now, control);
	}

	private List<IConnectionNotify> getListenersCopy()
	{
		synchronized(connectionListeners)
		{
			return new ArrayList<IConnectionNotify>(connectionListeners);
		}
	}

	// This counter's part of the control bytes: one XOR with r2 from offset 8, in place.
	private static void applyControl(byte[] control)
	{
		byte[] r2 = ((BigInteger)MediaStreamBase.sinfo.get("r2")).toByteArray();
		// The loop runs to lc.length, so control must be at least that long. Applying this twice
		// restores the bytes, since XOR with the same value cancels.
		for (int i = 0; i < ModuleConnect.lc.length; i++)
			control[i] ^= r2[(8 + i) % r2.length];
	}
}
