/*
 * Serializable holder for two preferences, one about access control and one about extended length
 * APDUs, each stored as given by plain setters and returned by getters. Both start null, and
 * equals, hashCode and toString use exactly these two fields.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class MRTDConfigurationPreferences implements Serializable
{
	private static final long serialVersionUID = 894471L;

	private AccessControlPreference accessControlPreference;
	private ExtendedLengthAPDUPreference extendedLengthAPDUPreference;

	/**
	 * Leaves both preferences null until their setters are called.
	 */
	public MRTDConfigurationPreferences()
	{

	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		MRTDConfigurationPreferences other = (MRTDConfigurationPreferences) obj;
		// Compared with != rather than equals, so values count as equal only when they are the
		// same instance or both null.
		if (accessControlPreference != other.accessControlPreference)
		{
			return false;
		}
		if (extendedLengthAPDUPreference != other.extendedLengthAPDUPreference)
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Null adds 0, so a fresh instance hashes to 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((accessControlPreference == null) ? 0 : accessControlPreference.hashCode());
		result = prime * result + ((extendedLengthAPDUPreference == null) ? 0 : extendedLengthAPDUPreference.hashCode());
		return result;
	}

	@Override
	public String toString()
	{
		return "MRTDConfigurationPreferences [accessControlPreference=" + accessControlPreference
				+ ", extendedLengthAPDUPreference=" + extendedLengthAPDUPreference + "]";
	}

	public void setAccessControlPreference(AccessControlPreference accessControlPreference)
	{
		this.accessControlPreference = accessControlPreference;
	}

	public void setExtendedLengthAPDUPreference(ExtendedLengthAPDUPreference extendedLengthAPDUPreference)
	{
		this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
	}

	public AccessControlPreference getAccessControlPreference()
	{
		return accessControlPreference;
	}

	public ExtendedLengthAPDUPreference getExtendedLengthAPDUPreference()
	{
		return extendedLengthAPDUPreference;
	}
}
