/*
 * Turns a byte array of MP4 boxes into a tree of Atom nodes that all point into the one shared
 * buffer. bytesToAtoms builds a typeless root and has parseChildren scan the whole array.
 * parseChildren reads each box header, records the payload range, and recurses only into moof and
 * traf. Parsing of a level stops at the first header that does not fit.
 */
package com.lanteza.wms.parsers.atom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a byte array of MP4 boxes, as the DVR fragments hold them, into a tree: 32-bit size and
 * type, uuid boxes with their 16-byte user type, and the children of the moof and traf boxes.
 */
public class AtomBytesToTree
{
	public IAtom bytesToAtoms(byte[] buf)
	{
		// The root's own range is empty, so its data is empty and only its children matter.
		Atom root = new Atom(null, null, buf, 0, 0);
		parseChildren(root, buf, 0, buf.length);
		return root;
	}

	private void parseChildren(Atom parent, byte[] buf, int start, int end)
	{
		int pos = start;
		// A header needs at least 8 bytes; fewer trailing bytes are ignored.
		while (pos + 8 <= end)
		{
			long size = AtomDetailParser.readUInt(buf, pos, 4);
			String type = new String(buf, pos+4, 4, StandardCharsets.ISO_8859_1);
			int headerLen = 8;
			// A size below 8 or one running past end stops this level, so sizes 0 and 1 also end
			// it.
			if (size < headerLen || pos + size > end)
				break;

			byte[] userType = null;
			if (type.equals("uuid"))
			{
				if (headerLen + 16 > size)
					break;
				userType = Arrays.copyOfRange(buf, pos+headerLen, pos+headerLen+16);
				headerLen += 16;
			}

			int dataStart = pos + headerLen;
			// A box at pos 100 with size 40 gives payload 108..140, and the next box starts at
			// 140.
			int dataEnd = (int)(pos + size);
			Atom atom = new Atom(type, userType, buf, dataStart, dataEnd - dataStart);
			parent.children.add(atom);
			if (type.equals("moof") || type.equals("traf"))
				parseChildren(atom, buf, dataStart, dataEnd);

			pos = dataEnd;
		}
	}

	static class Atom implements IAtom
	{
		private String type;
		private byte[] userType;
		private byte[] buf;
		private int offset;
		private int len;
		private List<IAtom> children = new ArrayList<IAtom>();

		Atom(String type, byte[] userType, byte[] buf, int offset, int len)
		{
			this.type = type;
			this.userType = userType;
			this.buf = buf;
			this.offset = offset;
			this.len = len;
		}

		public String getType()
		{
			return type;
		}

		public byte[] getData()
		{
			// Copies the payload on each call, so callers cannot change the shared buffer through
			// it.
			return Arrays.copyOfRange(buf, offset, offset+len);
		}

		public IAtom getAtom(String type)
		{
			for (IAtom atom : children)
			{
				if (atom.getType().equals(type))
					return atom;
			}
			return null;
		}

		public IAtom getAtom(String type, byte[] userType)
		{
			for (IAtom atom : children)
			{
				// The cast holds because parseChildren only ever adds Atom children.
				if (atom.getType().equals(type) && Arrays.equals(((Atom)atom).userType, userType))
					return atom;
			}
			return null;
		}

		public String toString()
		{
			return "[atom "+type+" len="+len+" children="+children.size()+"]";
		}
	}
}
