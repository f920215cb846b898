/*
 * Creates one ServiceLocator on the first getInstance call, and with it one ApiClientImpl that
 * every later getService call returns.
 */
package com.jalvoto.disastertracking.service;

import com.jalvoto.disastertracking.apiclient.ApiClientImpl;

/**
 * Access point for the tracking ApiClientImpl returned by getService.
 */
public class ServiceLocator {
	private static ServiceLocator instance = null;
	private ApiClientImpl apiClient = new ApiClientImpl();

	public static ServiceLocator getInstance() {
		if (instance == null) {
			instance = new ServiceLocator();
		}
		return instance;
	}

	public ApiClientImpl getService() {
		return apiClient;
	}
}
