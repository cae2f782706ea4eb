package nl.galtatia.iddoc.connector;

public final class R
{
	private R() {}
}
