/*
 * Holds the localized strings for the multicore field editors. The static initializer calls
 * NLS.initializeMessages, which fills each public static String field from the key of the same
 * name in the bundle named by BUNDLE_NAME. The fields are read only through the class and are
 * never instantiated.
 */
package com.fenvavio.advproject.custom.multicore.fieldeditors;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.fenvavio.advproject.custom.multicore.fieldeditors.messages"; //$NON-NLS-1$
    public static String MulticoreFieldEditor_0;
    public static String MulticoreFieldEditor_1;
    public static String MulticoreFieldEditor_2;
    public static String MulticoreFieldEditor_3;
    public static String MulticoreFieldEditor_4;
    public static String MulticoreFieldEditor_5;
    public static String MulticoreFieldEditor_6;
    public static String MulticoreFieldEditor_7;
    public static String MulticoreFieldEditor_8;
    public static String MulticoreFieldEditor_9;
    public static String MulticoreFieldEditor_10;
    public static String MulticoreFieldEditor_11;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor keeps the class from being instantiated, since its values live only
     * in static fields.
     */
    private Messages() {
    }
}
