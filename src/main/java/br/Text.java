package br;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/** THE OPEN BOOK: ITS CHARACTERS AND THE READING POSITION ************************************************************** */
public class Text
{
	private String myId = null;
	private char[] myChars = new char[0];
	private int myPosition = 0;

	/**
	 * loads the book the id names ("J" + resource in the jar, "R" + record store), null clears;
	 * a book that can't be read throws
	 */
	public void init(String id)
	{
		// State is reset before loading, so a failed load leaves an empty book under the new id.
		myChars = new char[0];
		myPosition = 0;
		myId = id;
		if (id == null) { return; }

		String name = id.substring(1);
		try
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (id.charAt(0) == 'J')
			{
				InputStream is = getClass().getResourceAsStream(name);
				if (is == null) { throw new IOException("not found"); }
				byte[] buffer = new byte[1024];
				// read gives -1 at the end; a zero-length read also stops the copy.
				for (int n = is.read(buffer); n > 0; n = is.read(buffer)) { data.write(buffer, 0, n); }
				is.close();
			}
			else
			{
				RecordStore rs = RecordStore.openRecordStore(name, false);
				// Record ids 1 to getNumRecords are joined before decoding, so a character split
				// across records decodes whole.
				for (int i = 1; i <= rs.getNumRecords(); ++i) { data.write(rs.getRecord(i)); }
				rs.closeRecordStore();
			}
			myChars = new String(data.toByteArray(), "UTF-8").toCharArray();
		}
		catch (Exception ex)
		{
			// Any failure, including a missing resource, becomes a RuntimeException naming the
			// book.
			throw new RuntimeException(name + ": " + ex);
		}
	}

	public String getId()
	{
		return myId;
	}

	public int getPosition()
	{
		return myPosition;
	}

	public void setPosition(int position)
	{
		myPosition = position;
	}

	public int getCharCount()
	{
		return myChars.length;
	}

	public char charAt(int index)
	{
		return myChars[index];
	}
}
