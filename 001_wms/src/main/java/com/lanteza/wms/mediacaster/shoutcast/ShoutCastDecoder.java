/*
 * addData routes each incoming byte by state. Header bytes come first, until a blank line ends the
 * header. After that, when a metadata interval is set, the stream alternates between runs of
 * metaInt audio bytes, a one-byte length, and that length times 16 bytes of metadata. Audio bytes
 * collect in a growing buffer that findFrames scans after each call; it sends complete frames and
 * keeps any tail for the next call. All state lives in the instance, so one decoder follows one
 * response, and reset returns it to the header stage.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes the response of an ICY/HTTP audio server: the header block (to onHeaderData), the
 * metadata blocks that follow every icy-metaint audio bytes (to onMetaData), and the audio itself
 * cut into MP3 frames or ADTS AAC frames (AAC when the content type names aac).
 */
public class ShoutCastDecoder
{
	/**
	 * Indexed by the two version bits, then the two rate bits. Row 1 is the reserved version,
	 * which mp3FrameSize rejects.
	 */
	private static final int[][] MP3_SAMPLERATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
	/**
	 * Kilobits per second. mp3FrameSize chooses the row from version and layer, and the four
	 * bitrate bits choose the column.
	 */
	private static final int[][] MP3_BITRATES = {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},		// MPEG-1 layer I
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},		// MPEG-1 layer II
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},		// MPEG-1 layer III
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},		// MPEG-2/2.5 layer I
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};			// MPEG-2/2.5 layer II and III
	/**
	 * Empty array passed as the last onFrameMP3 argument for every frame.
	 */
	private static final byte[] NO_SIA = new byte[0];

	private IShoutCastMetaDataListener listener = null;
	private IShoutCastFrameReceiver frameReceiver = null;

	private ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
	/**
	 * While false, addData sends bytes to addHeaderData.
	 */
	private boolean headerDone = false;
	private boolean isAAC = false;
	/**
	 * Audio bytes between metadata blocks, taken from icy-metaint; 0 or less means the whole body
	 * is audio.
	 */
	private int metaInt = 0;
	/**
	 * Audio bytes left before the next metadata length byte.
	 */
	private int audioBytesToMeta = 0;
	/**
	 * -1 while reading audio; otherwise the byte length of the metadata block being collected.
	 */
	private int metaLength = -1;
	private ByteArrayOutputStream metaBuffer = new ByteArrayOutputStream();

	/**
	 * Audio not yet cut into frames. It starts at 8192 bytes and grows as needed; audioLen is its
	 * filled length.
	 */
	private byte[] audio = new byte[8192];
	private int audioLen = 0;
	/**
	 * AAC header last sent as codec config.
	 */
	private AACFrame lastAACConfig = null;

	public ShoutCastDecoder(IShoutCastMetaDataListener listener, IShoutCastFrameReceiver frameReceiver)
	{
		this.listener = listener;
		this.frameReceiver = frameReceiver;
	}

	/**
	 * Clears every parsing state, including buffered audio, so the next addData starts at the
	 * header; the grown audio array is kept.
	 */
	public void reset()
	{
		headerBuffer.reset();
		headerDone = false;
		isAAC = false;
		metaInt = 0;
		audioBytesToMeta = 0;
		metaLength = -1;
		metaBuffer.reset();
		audioLen = 0;
		lastAACConfig = null;
	}

	public void addData(byte[] data, int offset, int len)
	{
		int pos = offset;
		int end = offset+len;
		while(pos < end)
		{
			// addHeaderData returns the position just after the header, so body bytes in the same
			// call continue through the loop.
			if (!headerDone)
				pos = addHeaderData(data, pos, end);
			else if (metaInt <= 0)
			{
				// No metadata interval: everything left in this call is audio.
				addAudio(data, pos, end-pos);
				pos = end;
			}
			else if (metaLength >= 0)
			{
				// A metadata block may span calls, so only the missing bytes are taken; the block
				// is parsed once it is full.
				int count = Math.min(metaLength-metaBuffer.size(), end-pos);
				metaBuffer.write(data, pos, count);
				pos += count;
				if (metaBuffer.size() >= metaLength)
					endMetaData();
			}
			else if (audioBytesToMeta == 0)
			{
				// The length byte counts 16-byte units, so 2 means a 32-byte block. 0 means no
				// block, and endMetaData restarts the audio count at once.
				metaLength = (data[pos++] & 0xff)*16;
				if (metaLength == 0)
					endMetaData();
			}
			else
			{
				// Audio run up to the next length byte; a call may end mid-run, and the remainder
				// stays in audioBytesToMeta.
				int count = Math.min(audioBytesToMeta, end-pos);
				addAudio(data, pos, count);
				audioBytesToMeta -= count;
				pos += count;
			}
		}
		// Frames are cut only after every byte of the call has been routed, so audio split by a
		// metadata block is joined first.
		if (findFrames())
			frameReceiver.onTrim();
	}

	private int addHeaderData(byte[] data, int pos, int end)
	{
		while(pos < end && !headerDone)
		{
			headerBuffer.write(data[pos++]);
			byte[] header = headerBuffer.toByteArray();
			int n = header.length;
			// Either CRLF CRLF or a bare LF LF ends the header; the blank line is part of the
			// decoded text.
			if ((n >= 4 && header[n-4] == '\r' && header[n-3] == '\n' && header[n-2] == '\r' && header[n-1] == '\n') || (n >= 2 && header[n-2] == '\n' && header[n-1] == '\n'))
			{
				headerDone = true;
				onHeader(decodeText(header, 0, n));
			}
		}
		return pos;
	}

	/**
	 * Status line ("ICY 200 OK" or "HTTP/1.x 200 OK") gives "status"; header names are lower-cased.
	 */
	private void onHeader(String text)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Splitting on LF with an optional CR handles both terminators; the first line is the
		// status line.
		String[] lines = text.split("\r?\n");
		// "ICY 200 OK" gives status "200"; a one-word first line gives no status.
		String[] status = lines[0].trim().split(" ");
		if (status.length > 1)
			map.put("status", status[1]);
		for(int i=1;i<lines.length;i++)
		{
			int colon = lines[i].indexOf(':');
			// colon > 0 skips lines with no name. The value keeps any later colons, so "x: a:b"
			// maps x to "a:b".
			if (colon > 0)
				map.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon+1).trim());
		}

		try
		{
			// A missing or non-numeric icy-metaint gives 0, which sends the whole body to the
			// audio buffer.
			metaInt = map.containsKey("icy-metaint") ? Integer.parseInt(map.get("icy-metaint")) : 0;
		}
		catch(NumberFormatException e)
		{
			metaInt = 0;
		}
		// The first metadata length byte comes after metaInt audio bytes.
		audioBytesToMeta = metaInt;
		String contentType = map.get("content-type");
		// A content type containing aac in any letter case selects ADTS framing; every other type
		// is cut as MP3.
		isAAC = contentType != null && contentType.toLowerCase().indexOf("aac") >= 0;
		frameReceiver.onHeaderData(map);
	}

	/**
	 * A block of key='value'; pairs ("StreamTitle='Artist - Title';StreamUrl='';"), zero padded.
	 */
	private void endMetaData()
	{
		// State is reset before parsing, so the next audio run starts even when the block yields
		// no pairs.
		byte[] block = metaBuffer.toByteArray();
		metaBuffer.reset();
		metaLength = -1;
		audioBytesToMeta = metaInt;

		int n = block.length;
		// Trailing zero padding is dropped; an all-zero block sends nothing.
		while(n > 0 && block[n-1] == 0)
			n--;
		if (n == 0)
			return;

		Map<String, String> map = new LinkedHashMap<String, String>();
		String text = decodeText(block, 0, n);
		int pos = 0;
		while(pos < text.length())
		{
			// Each key runs from pos to =' and each value from there to the next ';. With
			// StreamTitle='A - B';StreamUrl=''; the map gets StreamTitle = "A - B" and StreamUrl =
			// "".
			int eq = text.indexOf("='", pos);
			if (eq < 0)
				break;
			int valueEnd = text.indexOf("';", eq+2);
			// With no closing '; the last value runs to the end of the text, minus a final quote
			// if present.
			if (valueEnd < 0)
				valueEnd = text.endsWith("'") ? text.length()-1 : text.length();
			// Math.max keeps the range valid when valueEnd falls before the value start; text
			// ending in =' gives an empty value.
			map.put(text.substring(pos, eq).trim(), text.substring(eq+2, Math.max(valueEnd, eq+2)));
			// Steps over the '; separator; once past the end of the text, the loop stops.
			pos = valueEnd+2;
		}
		if (!map.isEmpty())
			frameReceiver.onMetaData(map);
	}

	private String decodeText(byte[] data, int offset, int len)
	{
		try
		{
			// On any failure, such as an unknown or null encoding name, the platform default
			// charset is used instead.
			return new String(data, offset, len, listener.getCharacterEncoding());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error("ShoutCastDecoder.decodeText: "+e.toString());
			return new String(data, offset, len);
		}
	}

	private void addAudio(byte[] data, int offset, int len)
	{
		if (audioLen+len > audio.length)
		{
			// Grows to the larger of double the current size and the size needed, so one large
			// chunk fits in a single step.
			byte[] grown = new byte[Math.max(audio.length*2, audioLen+len)];
			System.arraycopy(audio, 0, grown, 0, audioLen);
			audio = grown;
		}
		System.arraycopy(data, offset, audio, audioLen, len);
		audioLen += len;
	}

	/**
	 * Sends every complete frame in the audio buffer whose next frame also starts with a sync
	 * word (so a false sync inside audio data is skipped); keeps the rest. Returns whether a
	 * frame was sent.
	 */
	private boolean findFrames()
	{
		boolean sent = false;
		int pos = 0;
		// 7 bytes cover an ADTS header and are more than the 4-byte MP3 header needs.
		while(pos+7 <= audioLen)
		{
			int frameSize = isAAC ? aacFrameSize(audio, pos) : mp3FrameSize(audio, pos);
			// No valid header at pos: move on one byte and resync.
			if (frameSize <= 0)
			{
				pos++;
				continue;
			}
			// The frame plus the next frame's two sync bytes must be buffered; otherwise wait for
			// more data.
			if (pos+frameSize+2 > audioLen)
				break;
			if ((audio[pos+frameSize] & 0xff) != 0xff || (audio[pos+frameSize+1] & 0xe0) != 0xe0)
			{
				pos++;
				continue;
			}
			byte[] frame = new byte[frameSize];
			System.arraycopy(audio, pos, frame, 0, frameSize);
			if (isAAC)
				sendAAC(frame);
			else
				sendMP3(frame);
			sent = true;
			pos += frameSize;
		}
		// Bytes before pos, whether sent frames or skipped bytes, are discarded; the rest moves to
		// the front.
		System.arraycopy(audio, pos, audio, 0, audioLen-pos);
		audioLen -= pos;
		return sent;
	}

	private static int aacFrameSize(byte[] buf, int pos)
	{
		// ADTS: 12-bit sync, layer bits 00; the size includes the header
		if ((buf[pos] & 0xff) != 0xff || (buf[pos+1] & 0xf6) != 0xf0)
			return -1;
		// Rejects a header with no sample rate, or a size no larger than the 7-byte header, so the
		// scan never steps by zero.
		AACFrame frame = AACUtils.decodeFrameHeader(buf, pos);
		return (frame == null || frame.getSampleRate() == 0 || frame.getSize() <= 7) ? -1 : frame.getSize();
	}

	private void sendAAC(byte[] frameData)
	{
		AACFrame frame = AACUtils.decodeFrameHeader(frameData, 0);
		// On the first frame, or when profile, rate index or channel index changes, the config is
		// sent before the frame; both calls get the same bytes.
		if (lastAACConfig == null || lastAACConfig.getProfileObjectType() != frame.getProfileObjectType() || lastAACConfig.getRateIndex() != frame.getRateIndex() || lastAACConfig.getChannelIndex() != frame.getChannelIndex())
		{
			lastAACConfig = frame;
			frameReceiver.onCodecConfigAAC(frame, frameData, 0);
		}
		frameReceiver.onFrameAAC(frame, frameData, 0);
	}

	private static int mp3Version(byte[] buf, int pos)
	{
		return (buf[pos+1] >> 3) & 0x03;		// 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
	}

	private static int mp3Layer(byte[] buf, int pos)
	{
		return 4-((buf[pos+1] >> 1) & 0x03);	// 1, 2 or 3; 4 is reserved
	}

	private static int mp3SampleRate(byte[] buf, int pos)
	{
		// Rate index 3 is reserved and gives 0, which mp3FrameSize rejects.
		int rateIndex = (buf[pos+2] >> 2) & 0x03;
		return rateIndex == 3 ? 0 : MP3_SAMPLERATES[mp3Version(buf, pos)][rateIndex];
	}

	private static int mp3SamplesPerFrame(byte[] buf, int pos)
	{
		int layer = mp3Layer(buf, pos);
		if (layer == 1)
			return 384;
		// MPEG-2 and 2.5 layer III use 576 samples; MPEG-1 layer III and all layer II use 1152.
		return (layer == 3 && mp3Version(buf, pos) != 3) ? 576 : 1152;
	}

	private static int mp3FrameSize(byte[] buf, int pos)
	{
		if ((buf[pos] & 0xff) != 0xff || (buf[pos+1] & 0xe0) != 0xe0)
			return -1;
		int version = mp3Version(buf, pos);
		int layer = mp3Layer(buf, pos);
		int bitrateIndex = (buf[pos+2] >> 4) & 0x0f;
		int sampleRate = mp3SampleRate(buf, pos);
		// Reserved version or layer, bitrate index 0 or 15, or a reserved rate all mean no frame.
		if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRate == 0)
			return -1;

		int table = version == 3 ? layer-1 : (layer == 1 ? 3 : 4);
		int bitrate = MP3_BITRATES[table][bitrateIndex]*1000;
		int padding = (buf[pos+2] >> 1) & 0x01;
		if (layer == 1)
			return (12*bitrate/sampleRate+padding)*4;
		// Example: MPEG-1 layer III at 128 kbit/s and 44100 Hz without padding gives 1152/8 = 144,
		// then 144*128000/44100 = 417 bytes after integer division.
		return (mp3SamplesPerFrame(buf, pos)/8)*bitrate/sampleRate+padding;
	}

	/**
	 * The FLV audio tag header is one byte: format (2 = MP3, 14 = MP3 8 kHz), rate code, 16 bit,
	 * mono or stereo.
	 */
	private void sendMP3(byte[] frameData)
	{
		int sampleRate = mp3SampleRate(frameData, 0);
		// Channel mode 3 is mono; the other three modes count as two channels.
		int channels = ((frameData[3] >> 6) & 0x03) == 3 ? 1 : 2;
		int format = sampleRate == 8000 ? 14 : 2;
		// 44100, 48000 and 32000 Hz all map to code 3; 22050, 24000 and 16000 Hz map to 2; 11025
		// and 12000 Hz map to 1; 8000 Hz maps to 0.
		int rateCode = sampleRate >= 32000 ? 3 : (sampleRate >= 16000 ? 2 : (sampleRate >= 11025 ? 1 : 0));
		// 0x02 is the 16-bit flag and the low bit marks stereo; 44100 Hz stereo gives
		// (2<<4)|(3<<2)|2|1 = 0x2F.
		byte[] header = new byte[]{(byte)((format << 4) | (rateCode << 2) | 0x02 | (channels == 2 ? 1 : 0))};
		frameReceiver.onFrameMP3(sampleRate, mp3SamplesPerFrame(frameData, 0), channels, frameData, header, NO_SIA);
	}
}
