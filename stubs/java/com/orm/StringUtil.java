package com.orm;

import com.orm.util.NamingHelper;

/** Stand-in for Sugar 1.3's StringUtil: hands on to Sugar 1.5's naming. */
public class StringUtil {
	public static String toSQLName(String name) {
		return NamingHelper.toSQLNameDefault(name);
	}
}
