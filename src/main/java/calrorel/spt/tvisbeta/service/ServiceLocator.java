/*
 * Keeps one ServiceLocator, created on the first getInstance call, which creates one ApiClientImpl
 * on the first getService call and returns it afterwards.
 */
package calrorel.spt.tvisbeta.service;

import calrorel.spt.tvisbeta.client.ApiClientImpl;

public class ServiceLocator {
    private static ServiceLocator instance = null;
    private ApiClientImpl apiClient = null;

    public static ServiceLocator getInstance() {
        return instance != null ? instance : (instance = new ServiceLocator());
    }

    public ApiClientImpl getService() {
        return apiClient != null ? apiClient : (apiClient = new ApiClientImpl());
    }
}
