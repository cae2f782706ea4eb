package com.pelmelin.core.utils;

import com.pelmelin.core.fragments.BaseFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches optional modules by class name so that core has no compile-time dependency on them.
 */
public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    /** nl.galtatia.nfclocation.NFCLocationManager class name */
    public static final String CLASS_NFC_LOCATION_MANAGER = "nl.galtatia.nfclocation.NFCLocationManager";

    /** com.google.gson.Gson class name */
    public static final String CLASS_GSON = "com.google.gson.Gson";

    public static final String CLASS_CERT_UTIL = "nl.galtatia.cert.CertUtil";
    public static final String METHOD_CERT_UTIL_GET_TRUSTED_CERT_STORE_FROM_MASTER_LIST = "getTrustedCertStoreFromMasterList";

    public static final String CLASS_TRUSTED_CERT_STORE = "nl.galtatia.cert.TrustedCertStore";

    public static final String CLASS_SESSION_FACTORY_STATUS_LISTENER = "nl.galtatia.iddoc.connector.SessionFactoryStatusListener";

    public static final String CLASS_MRZ_FRAGMENT_HELPER = "com.pelmelin.mrz.fragments.MRZFragmentHelper";
    public static final String METHOD_MRZ_FRAGMENT_HELPER_GET_FRAGMENT_CLASS = "getFragmentClass";

    public static final String CLASS_NFC_FRAGMENT_HELPER = "com.pelmelin.nfc.fragments.NFCFragmentHelper";
    public static final String METHOD_NFC_FRAGMENT_HELPER_GET_FRAGMENT_CLASS = "getFragmentClass";

    public static final String CLASS_MRZ_ANIMATION_TOPIC = "com.pelmelin.mrz.components.MRZAnimationTopic";
    public static final String METHOD_MRZ_ANIMATION_TOPIC_GET_INSTANCE = "getInstance";

    /**
     * Get class by passed name using reflection.
     *
     * @param className Passed class name.
     * @param errorEnabled Error logs state.
     * @return Class if the class name is correct; null otherwise.
     */
    public static Class<?> getClassByName(String className, boolean errorEnabled) {
        // Stays null when the name is null or the class cannot be loaded.
        Class<?> clazz = null;

        if (className != null) {
            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                if (errorEnabled) {
                    LogUtils.e(TAG, "Could not get class \"" + className + "\" by reflection: " + e.getMessage());
                }
            }
        }

        return clazz;
    }

    /**
     * Get the {@link BaseFragment} subclass for the passed MRZ fragment from {@code MRZFragmentHelper}.
     * @param fragment MRZFragment value.
     * @return BaseFragment subclass.
     */
    public static Class<? extends BaseFragment> getFragmentClass(MRZFragment fragment){
        try {
            // The raw Class result is unchecked-cast; a null result means the helper could not be
            // reached.
            return invokeStaticMethod(
                    CLASS_MRZ_FRAGMENT_HELPER,
                    METHOD_MRZ_FRAGMENT_HELPER_GET_FRAGMENT_CLASS,
                    Class.class,
                    new Class[]{fragment.getClass()},
                    new Object[]{fragment},
                    true
            );
        } catch (InvocationTargetException ex) {
            // Only the message is kept; the underlying cause is not attached.
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * Invoke static reflective method with passed parameters.
     *
     * @param className Name of the class.
     * @param methodName Name of the method.
     * @param returnType Return type.
     * @param parameterTypes Parameter types.
     * @param params Passed params.
     * @param errorEnabled Error logs state.
     * @param <T> Return type, which needs to be cast.
     * @return Return value of the reflective method.
     * @throws InvocationTargetException if underlying method throws an exception.
     */
    public static <T> T invokeStaticMethod(String className,
                                           String methodName,
                                           Class<T> returnType,
                                           Class<?>[] parameterTypes,
                                           Object[] params,
                                           boolean errorEnabled) throws InvocationTargetException {
        try {
            Class<?> clazz = Class.forName(className);
            // getDeclaredMethod needs exactly matching parameter types, so callers pass the enum's
            // runtime class.
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);

            // A null receiver works only for static methods.
            Object result = method.invoke(null, params);
            // A result of the wrong type, or null, gives null instead of a ClassCastException.
            if (returnType.isInstance(result)) {
                return returnType.cast(result);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            if (errorEnabled) {
                LogUtils.e(TAG, "Could not invoke method \"" + className + "." + methodName + "\" by reflection: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Get the {@link BaseFragment} subclass for the passed NFC fragment from {@code NFCFragmentHelper}.
     * @param fragment NFCFragment value.
     * @return BaseFragment subclass.
     */
    public static Class<? extends BaseFragment> getFragmentClass(NFCFragment fragment){
        try {
            // Same contract as the MRZ variant, using the NFC helper class.
            return invokeStaticMethod(
                    CLASS_NFC_FRAGMENT_HELPER,
                    METHOD_NFC_FRAGMENT_HELPER_GET_FRAGMENT_CLASS,
                    Class.class,
                    new Class[]{fragment.getClass()},
                    new Object[]{fragment},
                    true
            );
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * Fragments that can be looked up from the MRZ module.
     */
    public enum MRZFragment{
        DOCUMENT_SELECTION,
        MRZ_ANIMATION,
        MRZ_HELP,
        MRZ,
        MRZ_MANUAL_INPUT,
        MRZ_RESULT
    }

    /**
     * Fragments that can be looked up from the NFC module.
     */
    public enum NFCFragment{
        NFC,
        NFC_MANUAL_INPUT,
        NFC_RESULT
    }

}
