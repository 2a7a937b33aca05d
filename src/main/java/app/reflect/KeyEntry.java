/*
 * A value of name, value and HttpContent.Payload kind, compared and hashed on all three fields so
 * that equal entries collide in hash-based collections.
 */
package app.reflect;

public class KeyEntry
{
	private final String name;
	private final String value;
	private final HttpContent.Payload kind;

	public KeyEntry(String name, String value, HttpContent.Payload kind)
	{
		this.name = name;
		this.value = value;
		this.kind = kind;
	}

	/**
	 * Returns the name passed first to the constructor.
	 */
	public String getUrl()
	{
		return name;
	}

	public String getBody()
	{
		return value;
	}

	public HttpContent.Payload getPayload()
	{
		return kind;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Requires the exact class, so an instance of a subclass never equals a KeyEntry.
		if (o == null || KeyEntry.class != o.getClass()) return false;

		KeyEntry keyEntry = (KeyEntry) o;

		if (name != null ? !name.equals(keyEntry.name) : keyEntry.name != null) return false;
		// The kind is compared by identity, not with equals.
		if (kind != keyEntry.kind) return false;
		return !(value != null ? !value.equals(keyEntry.value) : keyEntry.value != null);

	}

	@Override
	public int hashCode()
	{
		// A null field contributes 0, so an entry whose fields are all null hashes to 0.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + (kind != null ? kind.hashCode() : 0);
		return result;
	}
}
