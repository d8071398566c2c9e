/*
 * Builds the two halves of a card-reader connection from one AccessoryParameters object: a
 * CommunicationModule that carries the link, and an Accessory that wraps such a module. Mock
 * variants are constructed directly. Every real family is loaded by class name through reflection,
 * so its library only has to be on the classpath when that family is requested. Any reflective
 * failure, whether a missing class, a missing public constructor or an exception inside it, is
 * logged with its cause and rethrown as an IllegalArgumentException carrying only a message.
 * createAccessory takes a module, which createCommunicationModule can produce from the same
 * parameters.
 */
package io.mpos.accessory;

import android.content.Context;

import io.mpos.mock.accessory.MockPaymentAccessory;
import io.mpos.mock.defaults.MockAccessoryCommunicationModule;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.helper.Log;

import java.lang.reflect.Constructor;

public class AccessoryFactory {

    /**
     * Read on every call: the accessory family picks the classes, the connection type picks the
     * module, and the locale is copied onto each accessory.
     */
    private final AccessoryParameters parameters;

    public AccessoryFactory(AccessoryParameters parameters) {

        this.parameters = parameters;
    }

    /**
     * Dispatches on the family only; any family without a case here falls out of the switch and
     * the method returns null, unlike createCommunicationModule.
     */
    public Accessory createAccessory(CommunicationModule communicationModule) {
        Accessory result = null;
        // A null family makes the enum switch throw NullPointerException before any case runs.
        switch (this.parameters.getAccessoryFamily()) {
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create accessory for type UNKNOWN");
            case MOCK:
                // The mock is built directly with the given module and needs no optional library.
                result = new MockPaymentAccessory(communicationModule);
                // Every branch that creates an accessory sets the parameters' locale right after
                // construction.
                result.setLocale(this.parameters.getLocale());
                break;
            case MIURA_MPI:
                try {
                    // getConstructor finds only a public constructor whose single parameter type
                    // is exactly CommunicationModule; the created object must also be an Accessory
                    // or the cast fails inside the try.
                    Class<?> cls = Class.forName("io.mpos.accessories.miura.MiuraPaymentAccessory");
                    Constructor<?> ctor = cls.getConstructor(CommunicationModule.class);
                    result = (Accessory) ctor.newInstance(communicationModule);
                    result.setLocale(this.parameters.getLocale());
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a MiuraPaymentAccessory instance.", e);
                    throw new IllegalArgumentException("Can't create a MiuraPaymentAccessory instance. Did you add io.mpos.accessories.miura package to your classpath?");
                }
                break;
            case VERIFONE_E105:
                try {
                    Class<?> cls = Class.forName("io.mpos.accessories.verifone.VerifoneE105PaymentAccessory");
                    Constructor<?> ctor = cls.getConstructor(CommunicationModule.class);
                    result = (Accessory) ctor.newInstance(communicationModule);
                    result.setLocale(this.parameters.getLocale());
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a VerifoneE105PaymentAccessory instance. Did you add the mpos.accessories.verifone-e105 library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a VerifoneE105PaymentAccessory instance. Did you add the mpos.accessories.verifone-e105 library to your classpath?");
                }
                break;
            case BBPOS_WISEPAD:
            // Both BBPOS families share one accessory class; they differ only in the communication
            // module chosen below.
            case BBPOS_CHIPPER:
                try {
                    Class<?> cls = Class.forName("io.mpos.accessories.bbpos.BbposPaymentAccessory");
                    Constructor<?> ctor = cls.getConstructor(CommunicationModule.class);
                    result = (Accessory) ctor.newInstance(communicationModule);
                    result.setLocale(this.parameters.getLocale());
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a BbposPaymentAccessory instance. Did you add the mpos.accessories.bbpos library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a BbposPaymentAccessory instance. Did you add the mpos.accessories.bbpos library to your classpath?");
                }
                break;
            case SEWOO:
                try {
                    Class<?> cls = Class.forName("io.mpos.accessories.sewoo.SewooAccessory");
                    Constructor<?> ctor = cls.getConstructor(CommunicationModule.class);
                    result = (Accessory) ctor.newInstance(communicationModule);
                    result.setLocale(this.parameters.getLocale());
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a SewooAccessory instance. Have you added the mpos.accessories.sewoo lib to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a SewooAccessory instance. Have you added the mpos.accessories.sewoo lib to your classpath?");
                }
                break;
        }
        return result;
    }

    /**
     * Unlike createAccessory this never returns null: each path either assigns a newly created
     * module or throws IllegalArgumentException.
     */
    public CommunicationModule createCommunicationModule(Context androidPlatformContext) {
        CommunicationModule result = null;
        // Dispatches first on family, so UNKNOWN and MOCK are settled before the connection type
        // is read; every other family goes on to the connection type.
        switch (this.parameters.getAccessoryFamily()) {
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create communication module for accessory family mode UNKNOWN");
            case MOCK:
                // The mock module is given only the parameters; the Android context is not used on
                // this path.
                result = new MockAccessoryCommunicationModule(this.parameters);
                break;
            default:
                // Second level: the connection type selects the transport and the family refines
                // it, e.g. BBPOS_CHIPPER over AUDIO_JACK gives ChipperCommunicationModule,
                // MIURA_MPI over TCP gives TcpCommunicationModule, and BBPOS_WISEPAD over TCP
                // throws.
                switch (this.parameters.getAccessoryConnectionType()) {
                    case UNKNOWN:
                        throw new IllegalArgumentException("Cannot create communication module for connection type UNKNOWN");
                    case EXTERNAL_ACCESSORY:
                        // Only SEWOO and BBPOS_WISEPAD get their own external module; any other
                        // family, such as MIURA_MPI or VERIFONE_E105, falls to the generic
                        // Bluetooth ExternalCommunicationModule.
                        if (parameters.getAccessoryFamily() == AccessoryFamily.SEWOO) {
                            try {
                                Class<?> cls = Class.forName("io.mpos.accessories.sewoo.comlinks.SewooCommunicationModule");
                                // Module constructors on the external and audio paths must be
                                // public and take exactly (Context, AccessoryParameters), in that
                                // order.
                                Constructor<?> ctor = cls.getConstructor(Context.class, AccessoryParameters.class);
                                result = (CommunicationModule) ctor.newInstance(androidPlatformContext, this.parameters);
                            } catch (Exception e) {
                                Log.e("CommunicationModuleHelper", "Can't create a SewooCommunicationModule instance. Have you added the mpos.accessories.sewoo lib to your classpath?", e);
                                throw new IllegalArgumentException("Can't create a SewooCommunicationModule instance. Have you added the mpos.accessories.sewoo lib to your classpath?");
                            }
                        } else if (parameters.getAccessoryFamily() == AccessoryFamily.BBPOS_WISEPAD) {
                            try {
                                Class<?> cls = Class.forName("io.mpos.accessories.bbpos.comlinks.WisePadCommunicationModule");
                                Constructor<?> ctor = cls.getConstructor(Context.class, AccessoryParameters.class);
                                result = (CommunicationModule) ctor.newInstance(androidPlatformContext, this.parameters);
                            } catch (Exception e) {
                                Log.e("CommunicationModuleHelper", "Can't create a WisePadCommunicationModule instance. Have you added the mpos.accessories.bbpos lib to your classpath?", e);
                                throw new IllegalArgumentException("Can't create a WisePadCommunicationModule instance. Have you added the mpos.accessories.bbpos lib to your classpath?");
                            }
                        } else {
                            try {
                                // The generic module lives in a separate comlinks library and is
                                // loaded the same way as the family-specific ones.
                                Class<?> cls = Class.forName("io.mpos.comlinks.bluetooth.ExternalCommunicationModule");
                                Constructor<?> ctor = cls.getConstructor(Context.class, AccessoryParameters.class);
                                result = (CommunicationModule) ctor.newInstance(androidPlatformContext, this.parameters);
                            } catch (Exception e) {
                                Log.e("CommunicationModuleHelper", "Can't create an ExternalCommunicationModule instance. Have you added the mpos.comlinks.bluetooth lib to your classpath?", e);
                                throw new IllegalArgumentException("Can't create an ExternalCommunicationModule instance. Have you added the mpos.comlinks.bluetooth lib to your classpath?");
                            }
                        }
                        break;
                    case AUDIO_JACK:
                        // Only BBPOS_CHIPPER gets its own audio-jack module; every other family,
                        // including MIURA_MPI or SEWOO, is given the Verifone E105 module.
                        if (parameters.getAccessoryFamily() == AccessoryFamily.BBPOS_CHIPPER) {
                            try {
                                Class<?> cls = Class.forName("io.mpos.accessories.bbpos.comlinks.ChipperCommunicationModule");
                                Constructor<?> ctor = cls.getConstructor(Context.class, AccessoryParameters.class);
                                result = (CommunicationModule) ctor.newInstance(androidPlatformContext, this.parameters);
                            } catch (Exception e) {
                                Log.e("CommunicationModuleHelper", "Can't create an BbposCommunicationModule instance. Have you added the mpos.accessories.bbpos lib to your classpath?", e);
                                throw new IllegalArgumentException("Can't create an BbposCommunicationModule instance. Have you added the mpos.accessories.bbpos lib to your classpath?");
                            }
                        } else {
                            try {
                                Class<?> cls = Class.forName("io.mpos.comlinks.verifoneE105.VerifoneE105CommunicationModule");
                                Constructor<?> ctor = cls.getConstructor(Context.class, AccessoryParameters.class);
                                result = (CommunicationModule) ctor.newInstance(androidPlatformContext, this.parameters);
                            } catch (Exception e) {
                                Log.e("CommunicationModuleHelper", "Can't create an VerifoneE105CommunicationModule instance. Have you added the mpos.comlinks.verifone-e105 lib to your classpath?", e);
                                throw new IllegalArgumentException("Can't create an VerifoneE105CommunicationModule instance. Have you added the mpos.comlinks.verifone-e105 lib to your classpath?");
                            }
                        }
                        break;
                    case TCP:
                        // TCP is supported for MIURA_MPI alone; every other family over TCP is
                        // rejected before any class is loaded.
                        if (this.parameters.getAccessoryFamily() == AccessoryFamily.MIURA_MPI) {
                            try {
                                Class<?> cls = Class.forName("io.mpos.comlinks.tcp.TcpCommunicationModule");
                                // The TCP module's public constructor takes only the parameters,
                                // so androidPlatformContext goes unused on this path.
                                Constructor<?> ctor = cls.getConstructor(AccessoryParameters.class);
                                result = (CommunicationModule) ctor.newInstance(this.parameters);
                            } catch (Exception e) {
                                Log.e("CommunicationModuleHelper", "Can't create an TcpCommunicationModule instance. Have you added the mpos.comlinks.tcp lib to your classpath?", e);
                                throw new IllegalArgumentException("Can't create an TcpCommunicationModule instance. Have you added the mpos.comlinks.tcp lib to your classpath?");
                            }
                        } else {
                            throw new IllegalArgumentException("No implementation that allows to create accessory" + this.parameters.getAccessoryFamily() + "using connection type:" + this.parameters.getAccessoryConnectionType());
                        }
                        break;
                    // Any connection type without a case above, whatever the family, ends here
                    // with an exception.
                    default:
                        throw new IllegalArgumentException("No implementation that allows to create accessory for connection type:" + this.parameters.getAccessoryConnectionType());
                }
                break;

        }
        return result;
    }


}
