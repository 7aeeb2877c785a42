package com.solvarex.sportsrep.accounts;

public class Account
{
	public static final String	WEIBO		=	"Weibo";
	public static final String	TWITTER		=	"Twitter";
	public static final String	FACEBOOK	=	"Facebook";
	public static final String	GOOGLE		=	"Google";
	public static final String	EMAIL		=	"MR";
	
	/* Persistent parameters */
	public String id;
	public String provider;
	public String uid;
	public String firstName;
	public String lastName;
	public String email;
	public String password;
	public boolean newsletter;
	public boolean digest;

	/* Transient parameters */
	public String	errorMessage;
	public byte[]	profileData;
	public int[]	tags;
	public int[]	filter;
	public int		nbRead;
	public int		nbShare;
	public int		nbRate;
	public int		status;
	
	@Override
	public Object clone()
	{
		Account clone = new Account();
		
		clone.id			= id;
		clone.provider		= provider;
		clone.uid			= uid;
		clone.firstName		= firstName;
		clone.lastName		= lastName;
		clone.email			= email;
		clone.password		= password;
		clone.newsletter	= newsletter;
		clone.digest		= digest;
		
		return clone;
	}

	/**
	* Compare function.
	* 
	* @param	obj		Object to compare to.
	*/
	@Override
	public boolean equals(Object obj)
	{
		boolean equal = false;
		
		if(obj instanceof Account)
		{
			Account account = (Account)obj;
			
			equal = equals(id, account.id) &&
					equals(provider, account.provider) &&
					equals(uid, account.uid) &&
					equals(firstName, account.firstName) &&
					equals(lastName, account.lastName) &&
					equals(email, account.email) &&
					equals(password, account.password) &&
					equals(newsletter, account.newsletter) &&
					equals(digest, account.digest);
		}
		
		return equal;
	}

	/**
	* Hash function consistent with equals.
	*/
	@Override
	public int hashCode()
	{
		int hash = 17;
		
		hash = 31 * hash + hashOf(id);
		hash = 31 * hash + hashOf(provider);
		hash = 31 * hash + hashOf(uid);
		hash = 31 * hash + hashOf(firstName);
		hash = 31 * hash + hashOf(lastName);
		hash = 31 * hash + hashOf(email);
		hash = 31 * hash + hashOf(password);
		hash = 31 * hash + (newsletter ? 1 : 0);
		hash = 31 * hash + (digest ? 1 : 0);
		
		return hash;
	}

	private static int hashOf(String str)
	{
		return str != null ? str.hashCode() : 0;
	}

	/**
	* Compare two strings.
	*
	* @param	str1	first string.
	* @param	str2	second string.
	*
	* @return  true	if strings are equal (two nulls are equal).
	*/
	private static boolean equals(String str1, String str2)
	{
		return str1 != null ? str1.equals(str2) : str2 == null;
	}

	/**
	* Compare two booleans.
	*
	* @param	bool1	first boolean.
	* @param	bool2	second boolean.
	*
	* @return  true	if booleans are equal.
	*/
	private static boolean equals(boolean bool1, boolean bool2)
	{
		return bool1 == bool2;
	}
}
