/*
 * Serializable feedback record about one object: its type, id, a mode and a value, stamped with
 * the creation time. toString(long) writes it as six fields joined by "~#~" (user id, type, mode,
 * id, value, current date). fromString reads such a line back and puts the user id and date text
 * into transient fields, which serialization leaves out.
 */
package de.elbelio.tourenplaner.client.data;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class FeedbackInfo implements Serializable
{
	private final String objecttype;
	private final long id;
	private final String mode;
	private final String value;
	private final long time;

	public transient long submitterId = -1;
	public transient String submittedTime = null;

	public static final long serialVersionUID = 1l;

	public FeedbackInfo(String objecttype, String mode, long id, String value)
	{
		this.objecttype = objecttype;
		this.id = id;
		this.mode = mode;
		this.value = value;
		this.time = System.currentTimeMillis();
	}


	public String getObjecttype()
	{
		return objecttype;
	}

	public long getId()
	{
		return id;
	}

	public String getMode()
	{
		return mode;
	}

	public String getValue()
	{
		return value;
	}

	public long getTime()
	{
		return time;
	}

	public String toString(long userid)
	{
		StringBuffer sbOut = new StringBuffer();

		sbOut.append(userid);
		sbOut.append("~#~");

		sbOut.append(objecttype);
		sbOut.append("~#~");

		sbOut.append(mode);
		sbOut.append("~#~");

		sbOut.append(id);
		sbOut.append("~#~");

		sbOut.append(value);
		sbOut.append("~#~");

		// This is the time of formatting, not the stored creation time.
		sbOut.append(GregorianCalendar.getInstance().getTime());

		return sbOut.toString();
	}

	public static FeedbackInfo fromString(String sZeile)
	{
		// Limit -1 keeps trailing empty tokens, so "7~#~t~#~m~#~3~#~~#~d" still yields six tokens
		// with an empty value.
		String[] tok = sZeile.split("~#~", -1);

		String sSubmitter = tok[0];

		FeedbackInfo rc = new FeedbackInfo(tok[1],tok[2],Long.parseLong(tok[3]),
									       tok[4]);
		rc.submitterId = Long.parseLong(sSubmitter);
		rc.submittedTime = tok[5];

		return rc;
	}
}
