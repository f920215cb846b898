package com.jalvoto.disastertracking;

/**
 * 
 * This is auto generate class for permission
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
	}
}
