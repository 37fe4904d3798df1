package com.lanteza.wms.parsers.atom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a byte array of MP4 boxes into a tree: 32-bit size and type, size 1 for a 64-bit size,
 * size 0 for a box running to the end, uuid boxes with their 16-byte user type, and the children
 * of container boxes.
 */
public class AtomBytesToTree
{
	private static final String[] CONTAINER_TYPES = {"moov", "trak", "mdia", "minf", "stbl", "dinf", "edts", "udta", "mvex", "moof", "traf", "mfra"};

	public IAtom bytesToAtoms(byte[] buf)
	{
		Atom root = new Atom(null, null, buf, 0, 0);
		parseChildren(root, buf, 0, buf.length);
		return root;
	}

	private void parseChildren(Atom parent, byte[] buf, int start, int end)
	{
		int pos = start;
		while (pos + 8 <= end)
		{
			long size = AtomDetailParser.readUInt(buf, pos, 4);
			String type = new String(buf, pos+4, 4, StandardCharsets.ISO_8859_1);
			int headerLen = 8;
			if (size == 1)
			{
				if (pos + 16 > end)
					break;
				size = AtomDetailParser.readUInt(buf, pos+8, 8);
				headerLen = 16;
			}
			else if (size == 0)
				size = end - pos;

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
			int dataEnd = (int)(pos + size);
			Atom atom = new Atom(type, userType, buf, dataStart, dataEnd - dataStart);
			parent.children.add(atom);
			if (isContainer(type))
				parseChildren(atom, buf, dataStart, dataEnd);

			pos = dataEnd;
		}
	}

	private boolean isContainer(String type)
	{
		for (int i = 0; i < CONTAINER_TYPES.length; i++)
		{
			if (CONTAINER_TYPES[i].equals(type))
				return true;
		}
		return false;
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
