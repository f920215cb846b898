package calrorel.spt.tvisbeta.utils;

/**
 * Lets strict mode be turned on through one call.
 */
public interface IStrictMode {


    /* ----------------------------------- Instance Methods ---------------------------------- */

    /**
     * Enables strict mode for the application.
     */
    void enableStrictMode();
}
