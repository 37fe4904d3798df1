package com.lanteza.wms.parsers.atom;

/**
 * One MP4 box of a parsed tree. The root returned by AtomBytesToTree has no type of its own and
 * holds the top-level boxes as children.
 */
public interface IAtom
{
	/**
	 * Null for the root. The four characters are read as ISO-8859-1, so every byte maps to one
	 * char.
	 */
	public String getType();

	/**
	 * The payload after the box header (and after the 16-byte user type of a uuid box).
	 */
	public byte[] getData();

	/**
	 * First child of the given type, or null.
	 */
	public IAtom getAtom(String type);

	/**
	 * First child of the given type whose 16-byte user type matches, or null.
	 */
	public IAtom getAtom(String type, byte[] userType);
}
