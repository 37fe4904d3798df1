/*
 * Runs one ICY/HTTP pull over MINA. sessionOpened puts a per-session header buffer on the session
 * and writes the request. messageReceived collects bytes in that buffer until the blank line that
 * ends the response header, then removes the attribute so later chunks go straight to the
 * receiver. Whether that attribute is present is what separates the header phase from the body
 * phase, and setPath must be called before the session opens for the request to carry the path.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * MINA handler of one ICY/HTTP audio connection: sends the GET with Icy-MetaData on open, follows
 * a 3xx answer through the listener's doRedirect (and closes, so the receiver reconnects to the
 * new address), and hands every other response byte, header block included, to the receiver.
 */
public class ShoutCastSessionHandler extends IoHandlerAdapter
{
	/**
	 * Session attribute key of the ByteArrayOutputStream that gathers response bytes until the
	 * header block ends; it is present only during the header phase.
	 */
	private static final String HEADER_BUFFER = "ShoutCastSessionHandler.headerBuffer";

	private IMediaCasterDataReceiver dataReceiver = null;
	private IShoutCastMetaDataListener metaDataListener = null;
	private String path = "/";

	public ShoutCastSessionHandler(IMediaCasterDataReceiver dataReceiver, IShoutCastMetaDataListener metaDataListener)
	{
		this.dataReceiver = dataReceiver;
		this.metaDataListener = metaDataListener;
	}

	/**
	 * sessionOpened reads this once to build the GET line, so a later change does not affect a
	 * session that is already open.
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	public void sessionOpened(IoSession session)
	{
		// The buffer is created before the request is written, so the first response chunk always
		// finds it.
		session.setAttribute(HEADER_BUFFER, new ByteArrayOutputStream());
		dataReceiver.sessionOpened(session);

		InetSocketAddress address = (InetSocketAddress)session.getRemoteAddress();
		// Icy-MetaData: 1 asks an ICY server to interleave stream metadata, and Connection: close
		// makes the end of the response the end of the socket.
		String request = "GET "+path+" HTTP/1.0\r\n"
			+"Host: "+address.getHostString()+":"+address.getPort()+"\r\n"
			+"User-Agent: WMS/1.0\r\n"
			+"Accept: */*\r\n"
			+"Icy-MetaData: 1\r\n"
			+"Connection: close\r\n"
			+"\r\n";
		byte[] bytes = request.getBytes();
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		buffer.put(bytes);
		// flip sets the limit to the bytes written and the position to zero, so write sends the
		// whole request.
		buffer.flip();
		session.write(buffer);
	}

	public void messageReceived(IoSession session, Object message)
	{
		ByteBuffer buffer = (ByteBuffer)message;
		ByteArrayOutputStream headerBuffer = (ByteArrayOutputStream)session.getAttribute(HEADER_BUFFER);
		// With no buffer the header was already found, and body bytes pass through untouched.
		if (headerBuffer == null)
		{
			dataReceiver.onData(buffer);
			return;
		}

		// the header block is held back until complete, to look for a redirect first
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		headerBuffer.write(data, 0, data.length);
		byte[] received = headerBuffer.toByteArray();
		// Each chunk triggers a rescan of every byte gathered so far; -1 means the terminator has
		// not arrived yet.
		int headerEnd = findHeaderEnd(received);
		if (headerEnd < 0)
			return;

		// The attribute is removed before the header is judged, so later chunks skip scanning
		// whether or not a redirect follows.
		session.removeAttribute(HEADER_BUFFER);
		String header = new String(received, 0, headerEnd);
		String[] lines = header.split("\r?\n");
		// For example, "ICY 302 Found" or "HTTP/1.0 301 Moved" has a second token starting with 3;
		// a 3xx with no Location line falls through to onData.
		String[] status = lines[0].trim().split(" ");
		if (status.length > 1 && status[1].startsWith("3"))
		{
			for(int i=1;i<lines.length;i++)
			{
				// Header names are matched case-insensitively; substring(9) drops "location:" and
				// trim removes the space after it.
				if (lines[i].toLowerCase().startsWith("location:"))
				{
					metaDataListener.doRedirect(lines[i].substring(9).trim());
					session.close();
					return;
				}
			}
		}
		// The receiver gets the header bytes and any body bytes that arrived in the same chunk.
		dataReceiver.onData(ByteBuffer.wrap(received));
	}

	/**
	 * Accepts either LF LF or CRLF CRLF as the terminator. "ICY 200 OK\r\n\r\n" is 14 bytes, so
	 * CRLF CRLF matches at i=10 and the method returns 14.
	 */
	private static int findHeaderEnd(byte[] data)
	{
		for(int i=0;i+1<data.length;i++)
		{
			if (data[i] == '\n' && data[i+1] == '\n')
				return i+2;
			if (i+3 < data.length && data[i] == '\r' && data[i+1] == '\n' && data[i+2] == '\r' && data[i+3] == '\n')
				return i+4;
		}
		return -1;
	}

	public void sessionClosed(IoSession session)
	{
		dataReceiver.sessionClosed(session);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(ShoutCastSessionHandler.class).error("ShoutCastSessionHandler.exceptionCaught: "+cause.toString());
		// Closing after logging lets MINA deliver sessionClosed, which passes the close on to the
		// receiver.
		session.close();
	}
}
