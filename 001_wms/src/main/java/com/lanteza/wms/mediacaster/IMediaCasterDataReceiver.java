/*
 * Callbacks for a receiver's network input: incoming MINA buffers, and its sessions opening and
 * closing.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer buffer);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);
}
